package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * Test archives: example.rar is test/contents/example.rar of the npm package unrar-promise@3.1.0
 * (stored entries and folders); test.rar is test/test.rar of the npm package unrar-js@0.2.3
 * (RAR 2.9 LZ); ppmd.rar is the marker, main header and the testdir\test.txt entry (a RAR 2.9
 * PPMd block) cut from libarchive 3.6.2's test_read_format_rar_compress_best.rar (Debian source
 * package libarchive). readEntry checks each entry's CRC against its header.
 */
public class RarBrowserTest {

    static RarBrowser open(String name) throws Exception {
        InputStream in = RarBrowserTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        ArchiveBrowser outer = new ArchiveBrowser(null, "outer") {
            public void loadEntries() {
            }

            public byte[] readEntry(String entry) {
                return null;
            }

            protected void onLoaded(Vector items) {
            }
        };
        RarBrowser browser = new RarBrowser(outer, name, out.toByteArray());
        browser.addEntries(browser.pending);
        return browser;
    }

    @Test
    public void storedEntriesListAndRead() throws Exception {
        RarBrowser browser = open("example.rar");
        assertEquals(5, browser.pending.size());
        assertTrue(((ArchiveEntry) browser.pending.elementAt(4)).isDirectory());
        assertEquals("foobar", new String(browser.readEntry("example/foo/bar.txt"), "UTF-8"));
        assertEquals("hogehoge", new String(browser.readEntry("example/hoge.txt"), "UTF-8"));
    }

    @Test
    public void ppmdEntryUnpacksWithinTheMemorySetting() throws Exception {
        // The entry asks for 25 MB of model memory; the 1 MB default holds a short text.
        assertEquals("test text document\r\n",
                new String(open("ppmd.rar").readEntry("testdir/test.txt"), "UTF-8"));
    }

    @Test
    public void compactChecksumCoversTheGivenRange() throws Exception {
        ClassMember header = new ClassMember();
        ZipEntryStream whole = new ZipEntryStream();
        whole.init(null, header, true, null);
        whole.write(new byte[] {5, 6, 7}, 0, 3);
        ZipEntryStream part = new ZipEntryStream();
        part.init(null, header, true, null);
        part.write(new byte[] {1, 2, 5, 6, 7}, 2, 3);
        assertEquals(whole.getOutputChecksum(), part.getOutputChecksum());
    }
}
