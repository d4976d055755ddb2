package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens drawn into MessageCanvas's off-screen buffer: MessageCanvas sets the shared
 * graphics and size, and paints the current listener through update().
 */
public abstract class BufferedScreen implements KeyHandler, Runnable {
    public static Graphics graphics;
    public static int width;
    public static int height;
    public static Font font;

    public abstract void paint();

    public void update() {
        // A screen may leave a clip on the shared buffer; each frame starts unclipped.
        graphics.setClip(0, 0, width, height);
        paint();
    }

    public void run() {
    }
}
