/*
 * Screen that plays a byte array as audio. Run makes itself MessageCanvas.listener, builds an
 * MMAPI player over a stream of the bytes and realizes, prefetches and starts it. The result goes
 * into the status text that paint draws. The back key closes the player and hands the listener
 * back to the parent list.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a sound through MMAPI on its own thread, the content type picked by the extension's type
 * code; back stops it and returns to the list.
 */
public final class MediaPlayer extends BufferedScreen {
    private byte[] data;
    private String name;
    private int type;
    private PagedListScreen parent;
    private Player player;
    private String status;

    public MediaPlayer(byte[] data, String name, int type, PagedListScreen parent) {
        this.data = data;
        this.name = name;
        this.type = type;
        this.parent = parent;
        this.status = "Загрузка";
    }

    private static String contentType(int type) {
        switch (type) {
        case 3124:
            return "audio/basic";
        case 96323:
            return "audio/aac";
        case 105577:
            return "audio/x-tone-seq";
        case 108104:
            return "audio/midi";
        case 108272:
            return "audio/mpeg";
        case 117484:
            return "audio/x-wav";
        default:
            // Any type code not listed above falls back to this content type.
            return "audio/x-ms-wma";
        }
    }

    public void run() {
        MessageCanvas.listener = this;
        chen.MidletHost.show.repaint();
        try {
            // If any step throws, status shows the exception text instead; player stays null only
            // if creation failed.
            player = Manager.createPlayer(new ByteArrayInputStream(data), contentType(type));
            player.realize();
            player.prefetch();
            player.start();
            status = "Воспроизведение";
        } catch (Exception e) {
            status = "Ошибка " + e.toString();
        }
        // The array reference is dropped whether playback started or not.
        data = null;
        chen.MidletHost.show.repaint();
    }

    public void paint() {
        graphics.setFont(font);
        graphics.setColor(PagedListScreen.colorBackground);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(PagedListScreen.colorText);
        // The name sits just above the vertical middle and the status at it, with the back label
        // at the bottom right.
        graphics.drawString(name, 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawString(status, 2, height / 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Назад", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int keyCode) {
        // Only this key code is handled; closing is skipped when no player was created.
        if (keyCode != -7)
            return;
        if (player != null)
            player.close();
        MessageCanvas.listener = parent;
        chen.MidletHost.show.repaint();
    }

    public void keyRepeated(int keyCode) {
    }
}
