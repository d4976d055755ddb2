package chen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.MessageCanvas;
import unnamed.TextViewer;

/** The file list's decompile command on a class file and on a file that is not one. */
public class DecompileCommandTest {

    static void decompile(String name) throws Exception {
        Emu.pick(name);
        // the menu closed with back opens again at its first item
        Emu.key(-6, -7, -6);
        for (int i = 0; !MidletHost.MENU[i].equals("Декомпилировать"); i++)
            Emu.key(-2);
        Emu.key(-5);
    }

    @Test
    public void classFileBecomesJavaSource() throws Exception {
        Emu.start();
        File dir = new File(Emu.c, "dc");
        dir.mkdirs();
        InputStream in = unnamed.KeyHandler.class.getResourceAsStream("KeyHandler.class");
        Files.copy(in, new File(dir, "KeyHandler.class").toPath());
        Files.write(new File(dir, "notes.class").toPath(), "not a class".getBytes());
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(dir, "a.jar")));
        zip.putNextEntry(new java.util.zip.ZipEntry("DoubleStack.class"));
        Files.copy(new File("target/classes/unnamed/DoubleStack.class").toPath(), zip);
        zip.close();
        Emu.pick("c/");
        Emu.key(-5);
        Emu.pick("dc/");
        Emu.key(-5);
        decompile("KeyHandler.class");
        String text = new String(Files.readAllBytes(new File(dir, "KeyHandler.java").toPath()), "UTF-8");
        assertTrue(text, text.indexOf("public interface KeyHandler") > 0);
        assertTrue(MessageCanvas.listener instanceof TextViewer);
        Emu.key(-7);
        decompile("notes.class");
        assertTrue(MessageCanvas.messageShowing);
        assertFalse(new File(dir, "notes.java").exists());
        Emu.key(-7);
        // a class entry of an open archive
        Emu.pick("a.jar");
        Emu.key(-5);
        for (int i = 0; i < 100 && Emu.rows().indexOf("DoubleStack.class") < 0; i++) {
            Thread.sleep(50);
            Emu.sync();
        }
        decompile("DoubleStack.class");
        text = new String(Files.readAllBytes(new File(dir, "DoubleStack.java").toPath()), "UTF-8");
        assertTrue(text, text.indexOf("final class DoubleStack") > 0);
        // out of the viewer and the archive, for the tests that follow
        Emu.key(-7, -7);
    }
}
