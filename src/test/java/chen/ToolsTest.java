package chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import unnamed.ColorSettingsScreen;
import unnamed.MemorySettings;
import unnamed.MessageCanvas;
import unnamed.PagedListScreen;

/** The calculator, base converter, word quiz and settings, reached from the file list's menu. */
public class ToolsTest {
    @Before
    public void start() throws Exception {
        Emu.start();
        thrown = null;
    }

    /** What the last command threw. */
    static RuntimeException thrown;

    /** Runs the command with this label of the screen shown, as its soft key does. */
    static void command(String label) throws Exception {
        final Displayable d = Emu.current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector) m.invoke(d)) {
            final Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                Emu.run(() -> {
                    try {
                        Emu.access().commandAction(c, d);
                    } catch (RuntimeException e) {
                        thrown = e;
                    }
                });
                return;
            }
        }
        throw new AssertionError(label + " not on " + d.getTitle());
    }

    /** Types text into item i of the form shown. */
    static TextField edit(int i, final String text) throws Exception {
        final TextField f = (TextField) ((Form) Emu.current()).get(i);
        Emu.run(() -> {
            f.setString(text);
            f.notifyStateChanged();
        });
        return f;
    }

    static String field(int i) {
        return ((TextField) ((Form) Emu.current()).get(i)).getString();
    }

    @Test
    public void calculatorEvaluates() throws Exception {
        Emu.key(-6, '5');
        edit(0, "(1+2)*3");
        assertEquals("9.0", field(1));
        edit(0, ".5");
        assertEquals("0.5", field(1));
    }

    @Test
    public void baseConverterRewritesOtherBases() throws Exception {
        Emu.key(-6, '5');
        command("Кол-во преобр. системы");
        // a key on the shown form (the event thread dies when the form has lost its focus)
        Emu.key(-2);
        edit(0, "255");
        assertEquals("11111111", field(1));
        assertEquals("FF", field(2));
        // the input form holds ten bases; a further "Увеличить" adds none and throws nothing
        command("Создать");
        final Form in = (Form) Emu.current();
        for (int i = 0; i < 8; i++)
            command("Увеличить");
        assertEquals(10, in.size());
        assertNull(thrown);
    }

    @Test
    public void wordQuizAcceptsTypedWord() throws Exception {
        Emu.key(-6, '6');
        Object quiz = MessageCanvas.listener;
        Field target = quiz.getClass().getDeclaredField("target");
        Field typed = quiz.getClass().getDeclaredField("typed");
        target.setAccessible(true);
        typed.setAccessible(true);
        String word = (String) target.get(quiz);
        String keys = "22233344455566677778889999";
        for (int i = 0; i < word.length(); i++)
            Emu.key(keys.charAt(word.charAt(i) - 'a'));
        assertEquals(word, new String((char[]) typed.get(quiz)));
        // the quiz thread takes a full match within 100 ms and clears the slots for a new word
        for (int i = 0; i < 40 && ((char[]) typed.get(quiz))[0] != '\\'; i++)
            Thread.sleep(50);
        assertEquals('\\', ((char[]) typed.get(quiz))[0]);
        // a letter pending on the last slot stays there when right is pressed, and is committed
        word = (String) target.get(quiz);
        int last = word.length() - 1;
        for (int i = 0; i < last; i++)
            Emu.key(-4);
        char key = Character.toLowerCase(word.charAt(last)) <= 'c' ? '3' : '2';
        Emu.key(key, -4);
        Thread.sleep(800);
        assertEquals(key == '3' ? 'd' : 'a', ((char[]) typed.get(quiz))[last]);
        Emu.key(-7);
        assertEquals(MidletHost.browser, MessageCanvas.listener);
    }

    @Test
    public void colourScreenHeldDownScrollsAndZeroClearDoNothing() throws Exception {
        Emu.key(-6, '7');
        final ColorSettingsScreen screen = (ColorSettingsScreen) MessageCanvas.listener;
        int bg = PagedListScreen.colorBackground;
        Emu.hold(-2);
        assertEquals(3, screen.cursor);
        assertEquals(bg, PagedListScreen.colorBackground);
        final Throwable[] thrown = new Throwable[1];
        Emu.run(() -> {
            try {
                screen.keyPressed('0');
                screen.keyPressed(-8);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        assertNull(thrown[0]);
        Emu.key(-7);
        assertEquals(MidletHost.browser, MessageCanvas.listener);
    }

    @Test
    public void memorySettingsSurviveRestart() throws Exception {
        Emu.key(-6, '8');
        final ChoiceGroup read = (ChoiceGroup) ((Form) Emu.current()).get(0);
        final ChoiceGroup ppm = (ChoiceGroup) ((Form) Emu.current()).get(1);
        Emu.run(() -> {
            read.setSelectedIndex(1, true);
            ppm.setSelectedIndex(0, true);
        });
        command("Сохранить");
        assertEquals(MidletHost.show, Emu.current());
        // the RarPPM list sets the PPM memory, the Rar list (512k) the other
        assertEquals(64 * 1024, MemorySettings.rarPpmMemory);
        assertEquals(512 * 1024, MemorySettings.rarMemory);
        // a restart: the sizes start at their defaults and the host applies the stored ones
        MemorySettings.readBufferSize = 1 << 19;
        MemorySettings.applyStoredSettings();
        assertEquals(128 * 1024, MemorySettings.readBufferSize);
        Emu.key(-6, '8');
        assertEquals(1, ((ChoiceGroup) ((Form) Emu.current()).get(0)).getSelectedIndex());
        command("Назад");
        assertTrue(Emu.current() == MidletHost.show);
    }
}
