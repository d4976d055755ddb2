/*
 * Decodes image bytes with the platform Image class and, if that worked, show makes this screen
 * the key and paint listener. paint centres the image on an axis where it fits and otherwise
 * shifts it by the scroll offsets x and y, which keyPressed keeps between 0 and the overflow. Key
 * -7 drops the image and hands the listener back to the browser.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a PNG, GIF or JPEG centred on the screen; the arrows move an image larger than the screen,
 * back returns to the file list.
 */
public final class ImageViewer extends BufferedScreen {
    private Image image;
    private String name;
    /** As given by the callers, which always pass 1. */
    private int mode;
    private int x;
    private int y;

    public ImageViewer(byte[] data, String name, int mode) {
        this.name = name;
        this.mode = mode;
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // On a decoding failure image stays null, so show does nothing.
            chen.MidletHost.show.showMessage("Ошибка", name + "\n" + e.toString());
        }
    }

    public final void show() {
        if (image == null)
            return;
        MessageCanvas.listener = this;
        chen.MidletHost.show.repaint();
    }

    public void paint() {
        graphics.setColor(PagedListScreen.colorBackground);
        graphics.fillRect(0, 0, width, height);
        // Example: a 400-wide image on a 240-wide screen is drawn at -x with x in 0..160; a
        // 100-wide one sits at 70.
        int left = image.getWidth() > width ? -x : (width - image.getWidth()) / 2;
        int topY = image.getHeight() > height ? -y : (height - image.getHeight()) / 2;
        graphics.drawImage(image, left, topY, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(font);
        graphics.setColor(PagedListScreen.colorText);
        graphics.drawString(name + " " + image.getWidth() + "x" + image.getHeight(), 0, 0,
            Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Назад", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int keyCode) {
        // One press scrolls a quarter of the screen height, on both axes.
        int step = height / 4;
        switch (keyCode) {
        case -1:
            y = Math.max(0, y - step);
            break;
        case -2:
            // The outer max keeps y at 0 when the image fits and the overflow is negative.
            y = Math.max(0, Math.min(image.getHeight() - height, y + step));
            break;
        case -3:
            x = Math.max(0, x - step);
            break;
        case -4:
            x = Math.max(0, Math.min(image.getWidth() - width, x + step));
            break;
        case -7:
            image = null;
            MessageCanvas.listener = chen.MidletHost.browser;
            break;
        default:
            return;
        }
        chen.MidletHost.show.repaint();
    }

    public void keyRepeated(int keyCode) {
        // Holding a key keeps scrolling by the same step.
        keyPressed(keyCode);
    }
}
