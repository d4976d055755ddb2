package chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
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

    /** Leaves the archive, so the next test starts at the file list. */
    @After
    public void leave() throws Exception {
        MidletHost.zip = false;
        Emu.reset();
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = RarShellTest.class.getResourceAsStream("/unnamed/" + name);
        byte[] b = new byte[in.available()];
        in.read(b);
        return b;
    }

    static void open(String name) throws Exception {
        Emu.pick(name);
        Emu.key(-5);
    }

    static void waitFor(String rows) throws Exception {
        for (int i = 0; i < 200 && !Emu.rows().equals(rows); i++) {
            Thread.sleep(50);
            Emu.sync();
        }
        assertEquals(rows, Emu.rows());
    }

    static long crc(File f) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(f.toPath()));
        return crc.getValue();
    }

    @Test
    public void rar29ArchiveViewsAndExtracts() throws Exception {
        new File(Emu.c, "r").mkdirs();
        Files.write(new File(Emu.c, "r/test.rar").toPath(), resource("test.rar"));
        open("c/");
        open("r/");
        open("test.rar");
        waitFor("On a testContent/");
        open("testContent/");
        open("hello.txt");
        assertTrue(MessageCanvas.listener instanceof TextViewer);
        Emu.key(-7);
        open("pug.jpg");
        assertTrue(MessageCanvas.listener instanceof ImageViewer);
        Emu.key(-7);
        Emu.key(-7);
        Emu.pick("testContent/");
        Emu.run(new Runnable() {
            public void run() {
                MidletHost.menuAction(13);
            }
        });
        File jpg = new File(Emu.c, "r/testContent/pug.jpg");
        for (int i = 0; i < 200 && !(jpg.exists() && jpg.length() == 34830); i++)
            Thread.sleep(50);
        assertEquals(0x9bbf0d0dL, crc(new File(Emu.c, "r/testContent/hello.txt")));
        assertEquals(0xcf1cb0a7L, crc(jpg));
        Emu.key(-7);
    }

    @Test
    public void checksumErrorIsShown() throws Exception {
        byte[] rar = resource("example.rar");
        rar[76] = 'F';
        new File(Emu.c, "bad").mkdirs();
        Files.write(new File(Emu.c, "bad/bad.rar").toPath(), rar);
        open("c/");
        open("bad/");
        open("bad.rar");
        waitFor("On a example/");
        open("example/");
        open("foo/");
        assertFalse(MessageCanvas.messageShowing);
        open("bar.txt");
        assertTrue(MessageCanvas.messageShowing);
        assertTrue(MessageCanvas.listener == MidletHost.browser);
    }
}
