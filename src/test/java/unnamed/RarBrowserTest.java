package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Data: example.rar is test/contents/example.rar of the npm package unrar-promise@3.1.0; test.rar
 * is test/test.rar of the npm package unrar-js@0.2.3; ppmd.rar is the testdir\test.txt entry cut
 * from libarchive 3.6.2's test_read_format_rar_compress_best.rar; v20.rar was written bit by bit
 * for RAR 2.0 (LZ, two audio channels, then a solid entry), CRCs as Debian's unar gives them.
 * readEntry checks each CRC against the header.
 */
public class RarBrowserTest {

    static String read(String rar, String name) throws Exception {
        InputStream in = RarBrowserTest.class.getResourceAsStream(rar);
        byte[] data = new byte[in.available()];
        in.read(data);
        RarBrowser browser = new RarBrowser(new ArchiveBrowser(null, "") {
            public void closeArchive() {
            }

            public byte[] readEntry(String entry) {
                return null;
            }

            protected void onLoaded(Vector items) {
            }

            protected boolean extract(ArchiveEntry entry, String baseDir) {
                return true;
            }
        }, rar, data);
        browser.addEntries(browser.pending);
        return new String(browser.readEntry(name), "ISO-8859-1");
    }

    @Test
    public void storedEntry() throws Exception {
        assertEquals("foobar", read("example.rar", "example/foo/bar.txt"));
    }

    @Test
    public void rar20Entry() throws Exception {
        assertEquals("abracadabra, abracadabra! abra! abbra", read("v20.rar", "v20.bin").substring(0, 37));
    }

    @Test
    public void solidEntryNeedsTheOneBefore() throws Exception {
        assertEquals("second ", read("v20.rar", "two.txt").substring(0, 7));
    }

    @Test
    public void ppmdEntryWithinTheMemorySetting() throws Exception {
        // The entry asks for 25 MB of model memory; the 1 MB default holds a short text.
        assertEquals("test text document\r\n", read("ppmd.rar", "testdir/test.txt"));
    }

    @Test
    public void damagedRar15DataIsDecodedWithinTheRankTables() throws Exception {
        // All ones rank the first flag byte 256; this noise ranks a match's distance 256.
        byte[] ones = new byte[64];
        java.util.Arrays.fill(ones, (byte) -1);
        java.util.Random random = new java.util.Random(45);
        byte[] noise = new byte[64 + random.nextInt(400)];
        random.nextBytes(noise);
        for (byte[] data : new byte[][] {ones, noise}) {
            RarFileHeader member = new RarFileHeader();
            member.compressedSize = data.length;
            RarEntryStream stream = new RarEntryStream();
            stream.init(null, member, false, new java.io.ByteArrayInputStream(data));
            new RarDecoder().unpack(stream, 15, 4000, false);
        }
    }

    @Test
    public void entryContinuedInTheNextVolumeKeepsItsLastBlock() throws Exception {
        RarFileHeader member = new RarFileHeader();
        member.flags = 0x0002;
        member.compressedSize = 10;
        RarEntryStream stream = new RarEntryStream();
        stream.init(null, member, false, new java.io.ByteArrayInputStream("0123456789".getBytes()));
        byte[] buffer = new byte[4];
        StringBuffer read = new StringBuffer();
        int n;
        while ((n = stream.read(buffer, 0, buffer.length)) > 0) {
            read.append(new String(buffer, 0, n));
        }
        assertEquals("0123456789", read.toString());
        assertEquals(-1, n);
    }

    @Test
    public void compactChecksumCoversTheGivenRange() throws Exception {
        RarEntryStream whole = new RarEntryStream();
        whole.init(null, new RarFileHeader(), true, null);
        whole.write(new byte[] {5, 6, 7}, 0, 3);
        RarEntryStream part = new RarEntryStream();
        part.init(null, new RarFileHeader(), true, null);
        part.write(new byte[] {1, 2, 5, 6, 7}, 2, 3);
        assertEquals(whole.getOutputChecksum(), part.getOutputChecksum());
    }
}
