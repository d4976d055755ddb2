/*
 * Checks ZIP reading. A helper builds archives with java.util.zip.ZipOutputStream, and open wraps
 * the bytes in a ZipBrowser under a stub outer browser. The tests compare the listed entry
 * metadata and the read-back contents with what was written. A last test checks the nested folder
 * tree built from entry paths.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipBrowserTest {

    static byte[] text(int n) {
        StringBuffer b = new StringBuffer();
        // Lines are added until the length reaches n, so the result can run past n by part of a
        // line; i * 7 % 1000 varies the numbers, for example i = 143 gives 1.
        for (int i = 0; b.length() < n; i++) {
            b.append("line ").append(i * 7 % 1000).append('\n');
        }
        return b.toString().getBytes();
    }

    static byte[] zip(String[] names, byte[][] contents, boolean[] stored) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        for (int i = 0; i < names.length; i++) {
            ZipEntry e = new ZipEntry(names[i]);
            // ZipOutputStream needs the size and CRC before putNextEntry for stored entries;
            // deflated entries keep the default method and get these after their data.
            if (stored[i]) {
                CRC32 crc = new CRC32();
                crc.update(contents[i]);
                e.setMethod(ZipEntry.STORED);
                e.setSize(contents[i].length);
                e.setCrc(crc.getValue());
            }
            z.putNextEntry(e);
            z.write(contents[i]);
            z.closeEntry();
        }
        z.close();
        return out.toByteArray();
    }

    static ZipBrowser open(byte[] data) {
        // An outer archive without a host, as for a browser that shows nothing.
        ArchiveBrowser outer = new ArchiveBrowser(null, "outer") {
            public void closeArchive() {
            }

            public byte[] readEntry(String name) {
                return null;
            }

            protected void onLoaded(Vector items) {
            }

            protected boolean extract(ArchiveEntry entry, String baseDir) {
                return true;
            }
        };
        return new ZipBrowser(outer, "t.zip", data);
    }

    @Test
    public void listsAndReadsStoredAndDeflatedEntriesInFolders() throws IOException {
        byte[][] contents = {new byte[0], text(30000), {1, 2, 3, (byte) 200}, text(10)};
        byte[] data = zip(new String[] {"a/", "a/b/c.txt", "a/s.bin", "top.txt"}, contents,
            new boolean[] {true, false, true, false});
        ZipBrowser browser = open(data);
        // pending lists all four entries in written order, the folder included.
        assertEquals(4, browser.pending.size());
        ArchiveEntry c = (ArchiveEntry) browser.pending.elementAt(1);
        assertEquals("a/b/c.txt", c.name);
        // Method 8 is deflate.
        assertEquals(8, c.method);
        assertEquals(contents[1].length, c.size);
        CRC32 crc = new CRC32();
        crc.update(contents[1]);
        // CRC32 gives a long; the cast compares its low 32 bits with the entry's int field.
        assertEquals((int) crc.getValue(), c.crc);

        browser.addEntries(browser.pending);
        // Folders are left out of the entries; their files carry the whole path.
        assertNull(browser.readEntry("a/"));
        assertArrayEquals(contents[1], browser.readEntry("a/b/c.txt"));
        assertArrayEquals(contents[2], browser.readEntry("a/s.bin"));
        assertArrayEquals(contents[3], browser.readEntry("top.txt"));
        // Reading an earlier entry after a later one reopens the stream.
        assertArrayEquals(contents[1], browser.readEntry("a/b/c.txt"));
    }

    @Test
    public void sysnameBuildsTheFolderTree() {
        Hashtable tree = new Hashtable();
        // Each path becomes nested Hashtables: folder keys end in a slash, and the file name is
        // the last key.
        chen.MidletHost.addToTree("a/b/c.txt", tree);
        chen.MidletHost.addToTree("a/d.txt", tree);
        chen.MidletHost.addToTree("e", tree);
        Hashtable a = (Hashtable) tree.get("a/");
        // The root holds "a/" and "e", and "a/" holds "b/" and "d.txt".
        assertEquals(2, tree.size());
        assertEquals(2, a.size());
        assertEquals(1, ((Hashtable) a.get("b/")).size());
        assertEquals(true, ((Hashtable) a.get("b/")).containsKey("c.txt"));
        assertEquals(true, tree.containsKey("e"));
    }
}
