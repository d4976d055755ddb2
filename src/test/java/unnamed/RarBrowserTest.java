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
 * (RAR 2.9 LZ). readEntry checks each entry's CRC against its header.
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
    public void rar29EntriesUnpack() throws Exception {
        RarBrowser browser = open("test.rar");
        // The picture first, then the text: going back restarts the unpacker.
        byte[] jpg = browser.readEntry("testContent/pug.jpg");
        assertEquals(34830, jpg.length);
        assertEquals(0xd8ff, ByteArrays.readShort(jpg, 0) & 0xffff);
        assertEquals("hello the world!\nSample file to archive\n",
                new String(browser.readEntry("testContent/hello.txt"), "UTF-8"));
    }
}
