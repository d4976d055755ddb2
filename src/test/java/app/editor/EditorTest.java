/*
 * Drives the text editor inside the emulator the way a user would. start clears the editor's
 * record stores and static Settings, and startEditor opens the editor from the browser menu. The
 * helpers then pick List entries, fire labelled commands and fill form fields. Each test checks
 * the buffer's rows and cursor, the files written under Emu.c, or the settings read back after a
 * restart. Because Settings and canvas are static, every test depends on start running first.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import chen.Emu;
import chen.MidletHost;
import unnamed.SyntaxHighlighter;

/** The text editor started from the file list's menu, driven through its screens and keys. */
public class EditorTest {
    static EditorCanvas canvas;

    @Before
    public void start() throws Exception {
        Emu.start();
        Emu.run(() -> {
            // Deleting a store that does not exist throws, so failures are ignored; the loop only
            // makes sure neither store is left from an earlier test.
            for (String s : new String[] {"mpe.cfg", "mpe.tmpl"})
                try { RecordStore.deleteRecordStore(s); } catch (Exception e) { }
        });
        // These statics outlive a test, so resetting them keeps one test's reopened files, last
        // file and template settings out of the next.
        Settings.reopenFiles = false;
        Settings.lastFile = "";
        Settings.templateStartRow = 1;
        Settings.currentTemplate = "";
    }

    static void startEditor() throws Exception {
        int n = 0;
        // The scan has no bound, so a menu without this label ends in an
        // ArrayIndexOutOfBoundsException instead of a clear failure.
        while (!MidletHost.browser.menu.items[n].equals("Текстовый редактор"))
            n++;
        final int item = n;
        Emu.run(() -> MidletHost.browser.menu.selected = item);
        Emu.key(-6, -5);
        // The cast fails unless the keys have brought the editor canvas to the front.
        canvas = (EditorCanvas) Emu.current();
    }

    static EditorBuffer buf() {
        return canvas.getCurrentBuffer();
    }

    static File write(String name, byte[] data) throws Exception {
        File f = new File(Emu.c, name);
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        return f;
    }

    /** Picks each named entry of the List shown, in turn. */
    static void choose(String... names) throws Exception {
        for (String name : names) {
            // The current screen is read again for every name, so a choice that opens a new List
            // is followed by picking the next name on that one.
            List l = (List) Emu.current();
            int i = 0;
            while (!l.getString(i).equals(name))
                i++;
            l.setSelectedIndex(i, true);
            fire(l, List.SELECT_COMMAND);
        }
    }

    static void command(String label) throws Exception {
        Displayable d = Emu.current();
        // Commands are found through a declared getCommands method reached by reflection; the
        // first one with the label is fired, and a missing label fails with that label as the
        // message.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d))
            if (((Command) c).getLabel().equals(label)) {
                fire(d, (Command) c);
                return;
            }
        throw new AssertionError(label);
    }

    static void fire(final Displayable d, final Command c) throws Exception {
        // The listener is also taken by reflection, and commandAction runs through Emu.run like
        // the other screen changes here.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        final CommandListener l = (CommandListener) m.invoke(d);
        Emu.run(() -> l.commandAction(c, d));
    }

    /**
     * The item at index i of the shown Form must be a TextField, or the cast fails.
     */
    static void field(int i, String text) {
        ((TextField) ((Form) Emu.current()).get(i)).setString(text);
    }

    static void open(String name) throws Exception {
        Emu.key(-6);
        choose("Файл", "Открыть");
        choose("c/", name);
    }

    @Test
    public void typedEditIsSavedToTheFile() throws Exception {
        File f = write("Hello.java", "class Hello {\n}\n".getBytes("UTF-8"));
        startEditor();
        open("Hello.java");
        assertEquals("file:///c/Hello.java", buf().title);
        // "1" then "0" within the multi-tap time are two characters.
        Emu.key('2', '2', '1', '0', -4, '*', -5);
        assertEquals("b. {class Hello {", buf().lines.elementAt(0));
        Emu.key(-6);
        choose("Файл", "Сохранить");
        Emu.key(-6);
        choose("Выход");
        assertSame(MidletHost.show, Emu.current());
        assertEquals("b. {class Hello {\n}\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    /**
     * Only rows 0, 2 and 3 start with "a", yet the search text is "A". The first search lands on
     * row 2 and the second on row 3, so the test expects a search that ignores case and moves
     * forward past the cursor's row.
     */
    @Test(timeout = 30000)
    public void findReplaceAndGoTo() throws Exception {
        write("f.txt", "a x\nb\na y\na z".getBytes("UTF-8"));
        startEditor();
        open("f.txt");
        for (int row : new int[] {2, 3}) {
            Emu.key(-6);
            choose("Изменить", "Поиск");
            field(0, "A");
            command("Выбрать");
            assertEquals(row, buf().getCursorRow());
        }
        Emu.key(-6);
        choose("Изменить", "Заменить");
        // An empty search text with choice index 2 must leave the rows alone, as the row 0 check
        // shows.
        field(0, "");
        field(1, "q");
        ((ChoiceGroup) ((Form) Emu.current()).get(2)).setSelectedIndex(2, true);
        command("Выбрать");
        assertEquals("a x", buf().lines.elementAt(0));
        Emu.key(-6);
        choose("Изменить", "Заменить");
        field(0, "a");
        field(1, "c");
        ((ChoiceGroup) ((Form) Emu.current()).get(2)).setSelectedIndex(2, true);
        // With "a" as the search text and the same choice, every row starting with "a" changes,
        // giving [c x, b, c y, c z].
        command("Выбрать");
        assertEquals("[c x, b, c y, c z]", buf().lines.toString());
        Emu.key(-6);
        choose("Навигация", "Перейти к (n) линии");
        field(0, "2");
        command("Выбрать");
        assertEquals(1, buf().getCursorRow());
        // An empty line number leaves the cursor and shows the text again.
        Emu.key(-6);
        choose("Навигация", "Перейти к (n) линии");
        field(0, "");
        command("Выбрать");
        assertSame(canvas, Emu.current());
        assertEquals(1, buf().getCursorRow());
    }

    /**
     * A template added with an empty second field is still stored: reloading finds exactly one
     * name, and choosing it puts its text on row 0.
     */
    @Test
    public void templateWithoutCaretCountIsKeptAndInserted() throws Exception {
        startEditor();
        Emu.key(-6);
        choose("Шаблон");
        command("Доб. шаблон");
        field(0, "for(;;)");
        field(1, "");
        command("Выбрать");
        Settings.loadTemplates();
        assertEquals(1, Settings.getTemplateNames().length);
        choose("for(;;)");
        assertEquals("for(;;)", buf().lines.elementAt(0));
    }

    @Test
    public void newBufferSavedUnderAName() throws Exception {
        // A start row past the one-row template leaves the cursor on row 1.
        Settings.templateStartRow = 5;
        startEditor();
        Emu.key('3');
        Emu.key(-6);
        choose("Файл", "Сохранить", "c/");
        command("Сохранить");
        ((TextBox) Emu.current()).setString("new.txt");
        command("OK");
        // After the name is given in the TextBox, the buffer takes the file URL as its title, and
        // the file holds only the one character that was typed.
        assertEquals("file:///c/new.txt", buf().title);
        assertEquals("d", new String(Files.readAllBytes(new File(Emu.c, "new.txt").toPath()), "UTF-8"));
    }

    /**
     * The line editor's paste command puts the copied selection into its TextBox; the test expects
     * 3 characters there, and "Выбрать" makes that text row 0.
     */
    @Test
    public void pasteGoesIntoTheLineEditor() throws Exception {
        write("p.txt", "xy".getBytes("UTF-8"));
        startEditor();
        open("p.txt");
        Emu.key(-6);
        choose("Изменить", "Выбрать");
        Emu.key(-4);
        Emu.key(-6);
        choose("Изменить", "Копия");
        // The go-to form's number field, left by its back command, takes no part in it.
        Emu.key(-6);
        choose("Навигация", "Перейти к (n) линии");
        command("Назад");
        command("Назад");
        choose("Изменить", "Изм. строки");
        command("Вставить");
        String text = ((TextBox) Emu.current()).getString();
        assertEquals(3, text.length());
        command("Выбрать");
        assertEquals(text, buf().lines.elementAt(0));
    }

    /**
     * Nothing is asserted: the test passes if painting onto an offscreen image throws nothing
     * after the row that held the brackets is emptied.
     */
    @Test
    public void bracketMatchOfAnEditedRowIsDropped() throws Exception {
        write("m.txt", "f(x)".getBytes("UTF-8"));
        startEditor();
        open("m.txt");
        Emu.key(-3);
        Emu.key(-6);
        choose("Изменить", "Изм. строки");
        ((TextBox) Emu.current()).setString("");
        command("Выбрать");
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    @Test
    public void selectedClassNameIsImported() throws Exception {
        write("i.txt", "Vector v;".getBytes("UTF-8"));
        startEditor();
        open("i.txt");
        Emu.key(-6);
        choose("Изменить", "Выбрать");
        Emu.key(-4, -4, -4, -4, -4, -4);
        Emu.key(-6);
        choose("Изменить", "Импорт пакета");
        assertEquals("[import java.util.Vector;, Vector v;]", buf().lines.toString());
        // The import line goes in above the code, so the cursor, still on the original line, is
        // now row 1.
        assertEquals(1, buf().getCursorRow());
    }

    /**
     * The buffer is built directly, without the editor screen. The expected [af] shows that the
     * selection runs from just after "a" in row 0 to just before "f" in row 2, so backspace
     * removes the selected text and joins the two outer rows.
     */
    @Test
    public void bufferWithoutTemplateAndCutsAcrossRows() throws Exception {
        EditorBuffer b = new EditorBuffer("x", false, 5);
        b.insertText("ab\ncd\nef");
        b.moveCursor(EditorBuffer.CARET_LEFT);
        b.startSelection();
        b.setCursor(1, 0);
        b.backspace();
        assertEquals("[af]", b.lines.toString());
        // A selection over whole rows leaves one empty row.
        b.insertText("\n");
        b.moveCursor(EditorBuffer.CARET_RIGHT);
        b.startSelection();
        b.setCursor(0, 0);
        // Here the rows are "a" and "f" when the selection is made, and the selection spans both
        // rows whole.
        b.backspace();
        assertEquals(1, b.lines.size());
        assertEquals("", b.lines.elementAt(0));
    }

    @Test
    public void gb2312FileShowsItsText() throws Exception {
        // The bytes on disk are GB2312, so the rows match only if opening the file decodes them in
        // that charset.
        write("gb.txt", "中文\nabc".getBytes("GB2312"));
        startEditor();
        open("gb.txt");
        assertEquals("[中文, abc]", buf().lines.toString());
    }

    @Test
    public void keywordsAreColoured() throws Exception {
        Font font = Font.getDefaultFont();
        Image img = new SyntaxHighlighter("/keyword.stx").renderLine("int x; // c", font, false, -1);
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // kw and comment are the pixel widths of "int" and of "int x; ". The columns before kw
        // hold the keyword, the columns between them hold plain text, and the columns from comment
        // on hold the comment.
        int kw = font.stringWidth("int"), comment = font.stringWidth("int x; ");
        // One pixel of the right colour in its range is enough for each flag, since |= keeps a
        // flag true once it is set.
        boolean blue = false, green = false, black = false;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x] & 0xFFFFFF;
                blue |= x < kw && c == 0x0000C0;
                black |= x > kw && x < comment && c == 0;
                green |= x >= comment && c == 0xB3E6B3;
            }
        assertTrue(blue && black && green);
        try {
            // A highlighter built from "/unnamed/short.stx" must throw IllegalArgumentException;
            // reaching fail() means it did not.
            new SyntaxHighlighter("/unnamed/short.stx");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Settings are changed through the "Создать" menu, the editor is left and the statics are
     * cleared. The later checks on font size and the single reopened buffer can then pass only if
     * startEditor reads the settings back from what was saved.
     */
    @Test
    public void settingsAndOpenFilesSurviveRestart() throws Exception {
        write("s.txt", "s".getBytes("UTF-8"));
        startEditor();
        open("s.txt");
        Emu.key(-6);
        choose("Создать", "Интерфейс");
        ((ChoiceGroup) ((Form) Emu.current()).get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) ((Form) Emu.current()).get(2)).setSelectedIndex(2, true);
        command("Сохранить");
        // An empty start row keeps the old one.
        choose("Редактор");
        field(2, "");
        command("Сохранить");
        assertEquals("Создать", Emu.current().getTitle());
        assertEquals(1, Settings.templateStartRow);
        command("Назад");
        choose("Выход");
        Settings.reopenFiles = false;
        Settings.fontSize = 0;
        Settings.lastFile = "";
        startEditor();
        assertEquals(2, Settings.fontSize);
        assertEquals(1, canvas.getBufferCount());
        assertEquals("file:///c/s.txt", buf().title);
    }
}
