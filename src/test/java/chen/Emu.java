package chen;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ListPage;
import unnamed.MessageCanvas;

/**
 * Runs chen.MidletHost once per JVM inside MicroEmulator headless (memory RMS, JSR-75 roots under
 * a temp user.home), with the MIDlet classes on the system class loader so tests see its statics.
 */
public final class Emu {
    /** The folder behind the root "c/". */
    public static File c;

    public static synchronized void start() throws Exception {
        if (MidletHost.browser != null) {
            reset();
            return;
        }
        File home = Files.createTempDirectory("emu").toFile();
        c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--logCallLocation", "false", "--quiet", "--usesystemclassloader",
            "--impl", "org.microemu.cldc.file.FileSystem", "chen.MidletHost"});
        for (int i = 0; i < 200 && (MidletHost.browser == null || current() != MidletHost.show); i++)
            Thread.sleep(50);
        if (MidletHost.browser == null)
            throw new IllegalStateException("MidletHost did not start");
        sync();
    }

    /** Back to the list of roots, no message, the browser on screen. */
    public static void reset() throws Exception {
        for (String f : new String[] {"menuOpen", "markingMode"}) {
            java.lang.reflect.Field b = unnamed.PagedListScreen.class.getDeclaredField(f);
            b.setAccessible(true);
            b.setBoolean(MidletHost.browser, false);
        }
        run(new Runnable() {
            public void run() {
                MessageCanvas.messageShowing = false;
                MidletHost.inArchive = false;
                MessageCanvas.listener = MidletHost.browser;
                MidletHost.display.setCurrent(MidletHost.show);
                MidletHost.list("");
            }
        });
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return MidletHost.display == null ? null : MidletHost.display.getCurrent();
    }

    /** Presses and releases each key on the emulator's event thread, as the device does. */
    public static void key(int... codes) throws Exception {
        for (int k : codes) {
            access().keyPressed(k);
            access().keyReleased(k);
            sync();
        }
    }

    /** A held key: pressed, repeated, released. */
    public static void hold(int code) throws Exception {
        access().keyPressed(code);
        access().keyRepeated(code);
        access().keyReleased(code);
        sync();
    }

    /** Runs r on the event thread and waits until it and everything queued before it ran. */
    public static void run(Runnable r) throws Exception {
        MidletHost.display.callSerially(r);
        sync();
    }

    /** Waits for the event queue to drain (twice, for events that queue repaints). */
    public static void sync() throws Exception {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            MidletHost.display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("event thread stuck");
        }
    }

    /** The rows of the file list, the up-entry first. */
    public static String rows() {
        ListPage p = MidletHost.browser.getPage();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.size; i++)
            b.append(i == 0 ? "" : " ").append(p.names[i]);
        return b.toString();
    }

    /** The index of the file-list menu item with this label. */
    public static int item(String label) {
        int i = 0;
        while (!MidletHost.MENU[i].equals(label))
            i++;
        return i;
    }

    /** Moves the cursor to the row with this name and returns its index. */
    public static int pick(String name) throws Exception {
        ListPage p = MidletHost.browser.getPage();
        for (int i = 0; i < p.size; i++)
            if (p.names[i].equals(name)) {
                final int n = i;
                run(new Runnable() {
                    public void run() {
                        MidletHost.browser.cursor = n + 1;
                        MidletHost.browser.row = 1;
                    }
                });
                return i;
            }
        throw new AssertionError(name + " not in " + rows());
    }
}
