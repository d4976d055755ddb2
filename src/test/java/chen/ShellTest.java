/*
 * Drives the file list with key codes through Emu and checks rows, the current folder, the active
 * listener, messages and files on disk. A few tests call MidletHost, ListPage and PagedListScreen
 * directly. Fixtures are made under c/ with write. Tests that rotate press '#' again in a finally
 * block so that later tests see the usual layout.
 */
package chen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.BufferedScreen;
import unnamed.ColorSettingsScreen;
import unnamed.FileIo;
import unnamed.HexEditor;
import unnamed.ListPage;
import unnamed.MessageCanvas;
import unnamed.PagedListScreen;

/** The file list as the user drives it with keys. */
public class ShellTest {
    @Before
    public void start() throws Exception {
        Emu.start();
    }

    /**
     * Creates a zero-filled file of size bytes under c/, along with its parent folders.
     */
    static File write(String path, int size) throws Exception {
        File f = new File(Emu.c, path);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(new byte[size]);
        o.close();
        return f;
    }

    /**
     * Moves the cursor to the named row and presses -5, which opens a folder or a file.
     */
    static void open(String name) throws Exception {
        Emu.pick(name);
        Emu.key(-5);
    }

    @Test
    public void foldersOpenAndClose() throws Exception {
        write("d1/b.txt", 3);
        write("a.txt", 3);
        write("d1/z/x", 1);
        // The roots list shows the up-entry, then c/ and e/. In d1/ folders come before files, as
        // z/ listed before b.txt shows.
        assertEquals(".. c/ e/", Emu.rows());
        open("c/");
        assertEquals("c/", MidletHost.currDirName);
        open("d1/");
        assertEquals("c/d1/", MidletHost.currDirName);
        assertEquals(".. z/ b.txt", Emu.rows());
        Emu.key(-7);
        assertEquals("c/", MidletHost.currDirName);
        open("..");
        assertEquals("", MidletHost.currDirName);
        assertEquals(".. c/ e/", Emu.rows());
    }

    @Test
    public void refreshShowsNewFile() throws Exception {
        open("e/");
        new File(Emu.c.getParentFile(), "e/new.bin").createNewFile();
        // A file made outside the app is not listed until '0' re-reads the folder.
        assertEquals("..", Emu.rows());
        Emu.key('0');
        assertEquals(".. new.bin", Emu.rows());
    }

    @Test
    public void deleteGoesOnlyWhenDeleted() throws Exception {
        File f = write("del/gone.txt", 2);
        write("del/full/keep", 1);
        open("c/");
        open("del/");
        Emu.pick("gone.txt");
        Emu.key(-8);
        assertFalse(f.exists());
        assertEquals(".. full/", Emu.rows());
        Emu.pick("full/");
        // A folder that still holds a file is not deleted: a message shows and its row stays.
        Emu.key(-8);
        assertTrue(MessageCanvas.messageShowing);
        assertTrue(new File(Emu.c, "del/full/keep").exists());
        assertEquals(".. full/", Emu.rows());
    }

    @Test
    public void markedFilesDeleteOnlyInTheirFolder() throws Exception {
        File a = write("mk/s/a", 1), c = write("mk/s/c", 1), z = write("mk/z", 1);
        write("mk/s/b", 1);
        write("mk/s/d", 1);
        open("c/");
        open("mk/");
        open("s/");
        menu(3);
        Emu.pick("a");
        Emu.key(-5);
        Emu.pick("c");
        Emu.key(-5, -8);
        assertFalse(a.exists() || c.exists());
        assertEquals(".. b d", Emu.rows());
        menu(3);
        Emu.pick("d");
        // After d is marked, -7 goes up to mk/. -8 there must not delete z, so marks made in s/ do
        // not act on another folder.
        Emu.key(-5, -7, -8);
        assertTrue(z.exists());
    }

    @Test
    public void removedFileGivesMessage() throws Exception {
        File f = write("lost.txt", 2);
        open("c/");
        // The file is removed after the listing, so opening its row gives a message on the shared
        // canvas. '5' dismisses it and hands keys back to the browser.
        f.delete();
        open("lost.txt");
        assertTrue(MessageCanvas.messageShowing);
        assertEquals(MidletHost.show, Emu.current());
        Emu.key('5');
        assertFalse(MessageCanvas.messageShowing);
        assertEquals(MidletHost.browser, MessageCanvas.listener);
    }

    @Test
    public void fileOpensInHexEditor() throws Exception {
        write("h.bin", 5);
        open("c/");
        open("h.bin");
        assertTrue(MessageCanvas.listener instanceof HexEditor);
    }

    /** Picks menu item n (1-9) with the menu key and a digit. */
    static void menu(int n) throws Exception {
        Emu.key(-6, '0' + n);
    }

    @Test
    public void menuReachesItsItems() throws Exception {
        write("m/f.txt", 4);
        open("c/");
        Emu.pick("m/");
        menu(1);
        assertEquals("c/m/", MidletHost.currDirName);
        Emu.pick("f.txt");
        menu(2);
        assertTrue(MessageCanvas.listener instanceof HexEditor);
        Emu.reset();
        menu(3);
        Emu.pick("e/");
        Emu.key(-5);
        // In the roots list e/ is row 2, after .. and c/, so that is the marked index.
        assertEquals(2, MidletHost.browser.getMarkedIndices()[0]);
        Emu.reset();
        menu(4);
        assertEquals("unnamed.DataScreen", MessageCanvas.listener.getClass().getName());
        Emu.reset();
        menu(5);
        assertEquals("Калькулятор", Emu.current().getTitle());
        Emu.reset();
        menu(6);
        assertTrue(MessageCanvas.listener != MidletHost.browser || MessageCanvas.messageShowing);
        Emu.reset();
        menu(7);
        assertTrue(MessageCanvas.listener instanceof ColorSettingsScreen);
        Emu.reset();
        menu(8);
        assertEquals("unnamed.MemorySettings", Emu.current().getClass().getName());
        Emu.reset();
        int w = BufferedScreen.width;
        menu(9);
        // Item 9 rotates the screen, so the height takes the old width. Three more '#' rotations
        // bring the width back.
        assertEquals(w, BufferedScreen.height);
        Emu.key('#', '#', '#');
        assertEquals(w, BufferedScreen.width);
        // Menu, back, then menu again reopens at the first item, from which -1 lands on Выход; -7
        // then closes the menu.
        Emu.key(-6, -7, -6, -1);
        assertEquals("Выход", MidletHost.MENU[MidletHost.browser.menu.selected]);
        Emu.key(-7);
    }

    @Test
    public void writtenFileJoinsShownFolder() throws Exception {
        write("w/x", 1);
        open("c/");
        open("w/");
        // Writing into the folder on screen adds its row at once. Offset 0 with length 0 writes
        // the whole one-byte array.
        Emu.run(() -> FileIo.writeFile("file:///c/w/new.bin", new byte[] {7}, 0, 0));
        assertEquals(".. x new.bin", Emu.rows());
        assertEquals(1, new File(Emu.c, "w/new.bin").length());
        // from an offset: length bytes, or with length 0 the rest of the array
        Emu.run(() -> {
            FileIo.writeFile("file:///c/w/mid", new byte[] {1, 2, 3, 4}, 1, 2);
            FileIo.writeFile("file:///c/w/tail", new byte[] {1, 2, 3, 4}, 3, 0);
        });
        assertArrayEquals(new byte[] {2, 3}, Files.readAllBytes(new File(Emu.c, "w/mid").toPath()));
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(new File(Emu.c, "w/tail").toPath()));
    }

    @Test
    public void typeAndTimeRules() {
        // The type is the hash of the lower-cased text after the last dot, so READ.ME.TXT gives
        // the hash of txt.
        assertEquals("txt".hashCode(), MidletHost.fileType("READ.ME.TXT"));
        // A packed DOS date and time. Seconds are halved in the low five bits, so 13 reads as 26.
        assertEquals("14.03.2009 15:09:26",
            MidletHost.getTime((2009 - 1980) << 25 | 3 << 21 | 14 << 16 | 15 << 11 | 9 << 5 | 13));
    }

    @Test
    public void colourSettingsSurviveRestart() throws Exception {
        menu(7);
        // One colour is changed and -6 leaves the settings. Zeroing the static and reloading
        // proves the change was stored.
        Emu.key(-2, -4);
        int bg = PagedListScreen.colorBackground;
        Emu.key(-6);
        assertEquals(MidletHost.browser, MessageCanvas.listener);
        PagedListScreen.colorBackground = 0;
        MidletHost.loadSetting();
        assertEquals(bg, PagedListScreen.colorBackground);
    }

    @Test
    public void rotationRemapsPressedAndHeldKeys() throws Exception {
        Emu.key('#');
        try {
            // After one rotation -4 leaves the cursor at 3, and a held -3 brings it back to 2, so
            // both pressed and repeated keys are remapped.
            Emu.key(-4);
            assertEquals(3, MidletHost.browser.cursor);
            Emu.hold(-3);
            assertEquals(2, MidletHost.browser.cursor);
        } finally {
            Emu.key('#', '#', '#');
        }
    }

    @Test
    public void rotatedPageKeepsCursorOnScreen() throws Exception {
        for (int i = 0; i < 20; i++)
            write("long/f" + i, 1);
        open("c/");
        open("long/");
        // Twelve rows down, then a rotation. The expected row is the screen height over the row
        // height (font plus 2), less 2.
        Emu.key(-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, '#');
        try {
            assertEquals(BufferedScreen.height / (BufferedScreen.font.getHeight() + 2) - 2, MidletHost.browser.row);
        } finally {
            Emu.key('#', '#', '#');
        }
    }

    @SuppressWarnings("rawtypes")
    static Vector lines(String text) throws Exception {
        MidletHost.show.showMessage("t", text);
        java.lang.reflect.Field f = MessageCanvas.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (Vector) f.get(MidletHost.show);
    }

    @Test
    public void messageKeepsShortLastLine() throws Exception {
        // Each stored line ends with a space, and the short last line d is kept.
        assertEquals("[abc , d ]", lines("abc\nd").toString());
        assertEquals("[x ]", lines("x").toString());
    }

    @Test
    public void pageFromArraysTakesRemoveAndAdd() {
        // Built from three names: removing b leaves two, and adding c puts it at index 2 and the
        // size back to 3.
        ListPage t = new ListPage("t", new String[] {"..", "a", "b"}, new int[3]);
        t.removeByName("b");
        t.add("c", 0);
        assertEquals(3, t.size);
        assertEquals("c", t.names[2]);
    }

    @Test
    public void listEditsHitTheirRow() throws Exception {
        final PagedListScreen b = MidletHost.browser;
        open("c/");
        // The edits run on the event thread with focus off. The expected rows and kinds pin where
        // each insert and the replacement land.
        Emu.run(new Runnable() {
            public void run() {
                b.setFocus(false);
                b.insertItem("..", 2);
                b.insertItem("dir/", 5);
                b.insertItem("file", 0);
                b.insertFirst("new/");
                b.replaceItem(1, "old/", 5);
            }
        });
        assertEquals(".. old/ new/ file", Emu.rows());
        assertEquals(6, b.getKind(1));
        assertEquals(6, b.getKind(2));
        assertEquals(1, b.getKind(3));
    }
}
