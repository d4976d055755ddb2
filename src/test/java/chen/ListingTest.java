/*
 * Checks the file list's bytecode listing item. For a class file it writes a .txt listing beside
 * the class and opens the text viewer; for a file that is not a class it shows a message and
 * writes nothing. Each test copies or compiles its fixtures into its own folder under c/. It then
 * runs the item through MidletHost.menuAction, looking the item up by its label.
 */
package chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

import unnamed.TextViewer;

/** The file list's bytecode listing item. */
public class ListingTest {
    @Test
    public void listingOfTheSelectedClassIsWrittenAndShown() throws Exception {
        Emu.start();
        File dir = new File(Emu.c, "bc");
        dir.mkdirs();
        Files.copy(new File("target/classes/unnamed/BaseConverter.class").toPath(), new File(dir, "BaseConverter.class").toPath());
        ShellTest.open("c/");
        ShellTest.open("bc/");
        Emu.pick("BaseConverter.class");
        // The action is called from the test thread, so sync waits for the work it queued before
        // the file is read.
        MidletHost.menuAction(Emu.item("Байт-код"));
        Emu.sync();
        String text = new String(Files.readAllBytes(new File(dir, "BaseConverter.txt").toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("// <init>") && text.contains(":  b7 invokespecial #"));
        assertTrue(unnamed.MessageCanvas.listener instanceof TextViewer);
    }

    @Test
    public void interfaceListsItsAbstractMethodsAndATextFileIsNoClass() throws Exception {
        Emu.start();
        File dir = new File(Emu.c, "bi");
        dir.mkdirs();
        Files.write(new File(dir, "Shape.java").toPath(), "interface Shape { int area(); }".getBytes());
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), new File(dir, "Shape.java").getPath());
        Files.write(new File(dir, "bad.class").toPath(), "not a class".getBytes());
        ShellTest.open("c/");
        ShellTest.open("bi/");
        Emu.pick("Shape.class");
        MidletHost.menuAction(Emu.item("Байт-код"));
        Emu.sync();
        // An interface's abstract method has no code, so its listing is just the method's header
        // line and a blank line, with CRLF line ends.
        assertEquals("// area\r\n\r\n", new String(Files.readAllBytes(new File(dir, "Shape.txt").toPath())));
        assertTrue(unnamed.MessageCanvas.listener instanceof TextViewer);
        // The viewer is still on screen, so reset returns to the roots before the second file is
        // picked.
        Emu.reset();
        ShellTest.open("c/");
        ShellTest.open("bi/");
        Emu.pick("bad.class");
        MidletHost.menuAction(Emu.item("Байт-код"));
        Emu.sync();
        assertTrue(unnamed.MessageCanvas.messageShowing);
        assertFalse(new File(dir, "bad.txt").exists());
    }
}
