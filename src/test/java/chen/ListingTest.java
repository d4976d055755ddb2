package chen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
        MidletHost.menuAction(Emu.item("Байт-код"));
        Emu.sync();
        String text = new String(Files.readAllBytes(new File(dir, "BaseConverter.txt").toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("// <init>") && text.contains(":  b7 invokespecial #"));
        assertTrue(unnamed.MessageCanvas.listener instanceof TextViewer);
    }
}
