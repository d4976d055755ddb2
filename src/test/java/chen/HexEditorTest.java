package chen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.BufferedScreen;
import unnamed.HexEditor;
import unnamed.MessageCanvas;
import unnamed.PagedListScreen;

/** The hex editor on a file of c/ and on an RMS record, driven by keys. */
public class HexEditorTest {
    @Before
    public void start() throws Exception {
        Emu.start();
    }

    /** Writes c/name and opens it in the hex editor through the file list's menu. */
    static File open(String name, byte[] data) throws Exception {
        File f = new File(Emu.c, name);
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        Emu.pick("c/");
        Emu.key(-5);
        Emu.pick(name);
        Emu.key(-6, '2');
        assertTrue(MessageCanvas.listener instanceof HexEditor);
        return f;
    }

    /** Menu item n (1-9) of the hex editor. */
    static void menu(int n) throws Exception {
        Emu.key(-6, '0' + n);
    }

    @Test
    public void byteFoundChangedAndSaved() throws Exception {
        File f = open("find.bin", new byte[] {(byte) 0xC3, 0x02, 0x30, 0x23});
        // "Смотр байт": c3 typed in letter mode (3 is c), then in digit mode (#); Fire finds it
        menu(2);
        Emu.key('3', '#', '3', -5, '0');
        // the query 23, then "Найти далее" from the low digit now under the cursor: byte 3, not
        // the 2|3 straddling bytes 1 and 2
        menu(2);
        Emu.key(-8, -8, '2', '3', -7);
        menu(3);
        Emu.key('9');
        menu(9);
        assertArrayEquals(new byte[] {0x03, 0x02, 0x30, (byte) 0x93}, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void bytesNotFoundShowsMessageOverQueryBox() throws Exception {
        open("data.bin", new byte[] {0x48, 0x45, 0x4c, 0x4c, 0x4f, 0, 1, 2, (byte) 0xff, (byte) 0xfe, 0x61, 0x62});
        menu(2);
        Emu.key('#', '9', '9', '9', '9', -5);
        assertTrue(MessageCanvas.messageShowing);
        // the red title "Инфо" is drawn below the query box's clip
        final Image shown = Image.createImage(BufferedScreen.width, BufferedScreen.height);
        Emu.run(() -> MidletHost.show.paint(shown.getGraphics()));
        int[] px = new int[BufferedScreen.width * BufferedScreen.height];
        shown.getRGB(px, 0, BufferedScreen.width, 0, 0, BufferedScreen.width, BufferedScreen.height);
        int red = 0;
        for (int i = BufferedScreen.width * (BufferedScreen.height / 2 + 19); i < px.length; i++)
            red += (px[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        assertTrue(red > 0);
        Emu.key('1');
        assertFalse(MessageCanvas.messageShowing);
    }

    @Test
    public void typingPastTheEndAppendsWholeBytes() throws Exception {
        File f = open("end.bin", new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
        // to the last digit, then onto the byte after the end: 1 is a, its low digit reads 0
        menu(6);
        Emu.key(-4, '1');
        // the new second row is drawn at once: its row number and digits in the text colour
        final Image shown = Image.createImage(BufferedScreen.width, BufferedScreen.height);
        Emu.run(() -> MidletHost.show.paint(shown.getGraphics()));
        int[] px = new int[BufferedScreen.width * 13];
        shown.getRGB(px, 0, BufferedScreen.width, 0, 15, BufferedScreen.width, 13);
        int text = 0;
        for (int i = 0; i < px.length; i++)
            text += i % BufferedScreen.width > 0 && i % BufferedScreen.width < BufferedScreen.width * 3 / 4 - 10
                && (px[i] & 0xFFFFFF) == (PagedListScreen.colorText & 0xFFFFFF) ? 1 : 0;
        assertTrue(text > 0);
        // right and down stop on the byte after the end; 0 in letter mode is the digit 0
        Emu.key(-4, -4, -4, -2, '0', '0');
        // text entry over the last byte adds none
        menu(5);
        Emu.key(-3, '5');
        final TextBox box = (TextBox) Emu.current();
        Emu.run(() -> box.setString("Z"));
        ToolsTest.command("Подтвердить");
        menu(9);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, (byte) 0xA0, 'Z'}, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void keyZeroInLetterModeIsDigitZero() throws Exception {
        File f = open("zero.bin", new byte[] {0x70, 0x07, 0x0F});
        // the query 07 typed in letter mode finds byte 1, where 7 0 is typed over it
        menu(2);
        Emu.key('0', '7', -5, '7', '0');
        menu(9);
        assertArrayEquals(new byte[] {0x70, 0x70, 0x0F}, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void scrollingKeepsTypingOnTheByteUnderTheCursor() throws Exception {
        int rows = BufferedScreen.height / 14 - 2;
        byte[] data = new byte[8 * (rows + 4)];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        File f = open("scroll.bin", data);
        // down to the last screen row, right past its end (scrolling one row), two rows of
        // scrolling down, then a page up to the top
        for (int i = 0; i < rows - 1; i++)
            Emu.key(-2);
        for (int i = 0; i < 16; i++)
            Emu.key(-4);
        Emu.key(-2, -2, '*', '1');
        // scrolled three rows, the cursor on the top screen row; left from its first digit
        // goes to the low digit of the byte before, scrolling up
        for (int i = 0; i < 3; i++)
            Emu.key(-2);
        for (int i = 0; i < rows - 1; i++)
            Emu.key(-1);
        Emu.key(-3, -3, '2');
        // back at the top, on the first digit of the second screen row: delete removes byte 7
        // and leaves the cursor on byte 8, now 7
        Emu.key('*', -8, '3');
        // viewing, down to the last screen row: a page down that would put the cursor past the
        // end is refused, so typing goes on that row
        menu(4);
        for (int i = 0; i < rows - 1; i++)
            Emu.key(-2);
        Emu.key('#');
        menu(4);
        Emu.key('1');
        menu(9);
        data[8 * (rows - 1)] = (byte) (0xA0 | data[8 * (rows - 1)] & 15);
        data[23] = (byte) 0x1B;
        data[8] = (byte) 0xC8;
        data[8 * rows] = (byte) (data[8 * rows] & 0xF0 | 0x0A);
        byte[] left = new byte[data.length - 1];
        System.arraycopy(data, 0, left, 0, 7);
        System.arraycopy(data, 8, left, 7, left.length - 7);
        assertArrayEquals(left, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void rmsBrowserEditsRecord() throws Exception {
        Emu.run(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("test.rec", true);
                rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Emu.key(-6, '4');
        PagedListScreen rms = (PagedListScreen) MessageCanvas.listener;
        while (!rms.getItem(rms.cursor - 1).equals("test.rec"))
            Emu.key(-2);
        Emu.key(-5, -2, -5);
        assertTrue(MessageCanvas.listener instanceof HexEditor);
        Emu.key('7', -4, -4, -4, '3');
        menu(9);
        assertEquals(rms, MessageCanvas.listener);
        assertEquals("1 (3 Б)", rms.getItem(1));
        final byte[][] rec = new byte[1][];
        Emu.run(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("test.rec", false);
                rec[0] = rs.getRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(new byte[] {0x71, 2, (byte) 0xC3}, rec[0]);
    }
}
