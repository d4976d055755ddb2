/*
 * Opens RAR fixtures from src/test/resources through the file list and checks which viewer each
 * entry opens in. It extracts a folder and compares CRC32 values of the extracted files. It also
 * checks that a damaged archive shows a message only when the bad entry is read. The listing and
 * the extraction run off the event thread, so both are polled for.
 */
package chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ImageViewer;
import unnamed.MessageCanvas;
import unnamed.TextViewer;

/** A RAR archive from the file list, as the user opens, views and extracts it. */
public class RarShellTest {
    @Before
    public void start() throws Exception {
        Emu.start();
    }

    @After
    public void leave() throws Exception {
        // Clears the archive flag so the next test starts in the plain file system at the roots.
        MidletHost.inArchive = false;
        Emu.reset();
    }

    /** Puts the archive in c/ and opens it; its root shows once the listing thread is done. */
    static void open(String rar, byte[] data, String root) throws Exception {
        Files.write(new File(Emu.c, rar).toPath(), data);
        open("c/");
        open(rar);
        // Polls up to 200 times at 50 ms for the finished archive listing before its root folder
        // is opened.
        for (int i = 0; i < 200 && !Emu.rows().equals("On a " + root); i++)
            Thread.sleep(50);
        open(root);
    }

    static void open(String name) throws Exception {
        Emu.pick(name);
        Emu.key(-5);
    }

    static long crc(String path) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(new File(Emu.c, path).toPath()));
        return crc.getValue();
    }

    @Test
    public void rar29ArchiveViewsAndExtracts() throws Exception {
        open("test.rar", Files.readAllBytes(new File("src/test/resources/unnamed/test.rar").toPath()),
            "testContent/");
        open("hello.txt");
        assertTrue(MessageCanvas.listener instanceof TextViewer);
        Emu.key(-7);
        open("pug.jpg");
        assertTrue(MessageCanvas.listener instanceof ImageViewer);
        // Backs out of the viewer and the root folder, so testContent/ can be picked and
        // extracted.
        Emu.key(-7, -7);
        Emu.pick("testContent/");
        MidletHost.menuAction(Emu.item("Извлечь"));
        File jpg = new File(Emu.c, "testContent/pug.jpg");
        for (int i = 0; i < 200 && jpg.length() < 34830; i++)
            Thread.sleep(50);
        assertEquals(0x9bbf0d0dL, crc("testContent/hello.txt"));
        assertEquals(0xcf1cb0a7L, crc("testContent/pug.jpg"));
    }

    @Test
    public void checksumErrorIsShown() throws Exception {
        byte[] rar = Files.readAllBytes(new File("src/test/resources/unnamed/example.rar").toPath());
        // One byte is overwritten. Listing the archive and opening foo/ still give no message;
        // only reading bar.txt does, and the file list stays the listener.
        rar[76] = 'F';
        open("bad.rar", rar, "example/");
        open("foo/");
        assertTrue(!MessageCanvas.messageShowing);
        open("bar.txt");
        assertTrue(MessageCanvas.messageShowing && MessageCanvas.listener == MidletHost.browser);
    }
}
