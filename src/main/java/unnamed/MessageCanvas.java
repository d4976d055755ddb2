/*
 * Full-screen canvas that owns the off-screen buffer that screens draw into through
 * BufferedScreen, and that forwards keys to the static listener. paint lets the listener redraw,
 * lays the message box and progress bar over the result and copies the buffer to the screen,
 * rotated by the current orientation. rotate gives the quarter turns a buffer with swapped sides,
 * so the rotated image fills the screen. While a message is showing, the next key only dismisses
 * it and restores the screen that was current before.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageCanvas extends Canvas implements KeyHandler {

    /**
     * Gets the remapped keys and redraws the buffer on each paint; set to this canvas at
     * construction until another screen takes its place.
     */
    public static KeyHandler listener;
    public static boolean messageShowing;
    private String messageTitle;
    Image buffer;
    private Graphics bufferGraphics;
    public static long lastInputTime;
    /**
     * Painted over every frame while non-null; ProgressBar.stop clears it.
     */
    public static ProgressBar progress;

    /**
     * Screen that was current when the message was shown; keyPressed returns to it.
     */
    private Displayable previous;
    private Font font;
    private Vector lines;
    private int lineHeight;
    private int lineWidth;
    private int screenWidth;
    private int screenHeight;
    /**
     * One of the Sprite transforms NONE, ROT90, ROT180 or ROT270, applied when the buffer is
     * copied to the screen.
     */
    private int orientation;

    public MessageCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lines = new Vector();
        setFullScreenMode(true);
        listener = this;

        // Screen sides are read once; later rotations only swap them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        setupPortrait();

        orientation = Sprite.TRANS_NONE;
        lastInputTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        // The listener redraws first so the message and progress overlays are painted on top of
        // its output; the listener may leave a clip, so the overlays are drawn unclipped.
        listener.update();
        bufferGraphics.setClip(0, 0, BufferedScreen.width, BufferedScreen.height);
        if (messageShowing) {
            update();
        }

        if (progress != null) {
            progress.paint(bufferGraphics);
        }

        // When the screen is turned, a transformed copy of the buffer is made on each frame.
        if (orientation == Sprite.TRANS_NONE) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(
                Image.createImage(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), orientation),
                0, 0, Graphics.TOP | Graphics.LEFT
            );
        }
    }

    // ---- orientation handling ----

    private void setupPortrait() {
        BufferedScreen.width = screenWidth;
        BufferedScreen.height = screenHeight;
        buffer = Image.createImage(screenWidth, screenHeight);
        BufferedScreen.graphics = buffer.getGraphics();
        bufferGraphics = BufferedScreen.graphics;
    }

    /**
     * Sides are swapped, e.g. a 240x320 screen gets a 320x240 buffer, which the quarter-turn
     * transform in paint brings back to 240x320.
     */
    private void setupLandscape() {
        BufferedScreen.width = screenHeight;
        BufferedScreen.height = screenWidth;
        buffer = Image.createImage(screenHeight, screenWidth);
        BufferedScreen.graphics = buffer.getGraphics();
        bufferGraphics = BufferedScreen.graphics;
    }

    /**
     * Each call turns the screen a further 90 degrees, back to none after 270; the buffer is rebuilt
     * only where the axis changes.
     */
    public final void rotate() {
        switch (orientation) {
            case Sprite.TRANS_NONE:
                if (orientation == Sprite.TRANS_NONE || orientation == Sprite.TRANS_ROT180) {
                    setupLandscape();
                }
                orientation = Sprite.TRANS_ROT90;
                break;
            case Sprite.TRANS_ROT90:
                if (orientation == Sprite.TRANS_ROT90 || orientation == Sprite.TRANS_ROT270) {
                    setupPortrait();
                }
                orientation = Sprite.TRANS_ROT180;
                break;
            case Sprite.TRANS_ROT180:
                if (orientation == Sprite.TRANS_NONE || orientation == Sprite.TRANS_ROT180) {
                    setupLandscape();
                }
                orientation = Sprite.TRANS_ROT270;
                break;
            case Sprite.TRANS_ROT270:
                if (orientation == Sprite.TRANS_ROT90 || orientation == Sprite.TRANS_ROT270) {
                    setupPortrait();
                }
                orientation = Sprite.TRANS_NONE;
                break;
        }
    }

    // ---- message system ----

    public final void showMessage(String title, String text) {
        // The current screen is saved even when it is this canvas, so dismissing returns to
        // whatever was shown.
        previous = chen.MidletHost.display.getCurrent();
        messageTitle = title == null ? "Безымянный" : title;
        if (previous != this) {
            chen.MidletHost.display.setCurrent(this);
        }
        messageShowing = true;

        String message = text == null ? "Неизвестная ошибка" : text;
        lines.removeAllElements();
        lineHeight = font.getHeight() + 3;

        int len = message.length();
        int segStart = 0;
        // One spare space ends the last segment the way a replaced newline ends the others.
        char[] buf = new char[len + 1];
        message.getChars(0, len, buf, 0);
        buf[len] = ' ';
        lineWidth = BufferedScreen.width;

        // Newlines end a segment and become spaces; other control characters become spaces in
        // place, so the font measures them as blanks.
        for (int i = 0; i < len; i++) {
            if (buf[i] == '\n') {
                buf[i] = ' ';
                wrapLine(buf, segStart, i);
                segStart = i + 1;
            } else if (buf[i] >= '\000' && buf[i] < ' ') {
                buf[i] = ' ';
            }
        }
        // The last segment ends at len, on the spare space.
        wrapLine(buf, segStart, len);
        repaint();
    }

    /**
     * Splits a segment into lines. Measuring may read text[end], which is why every segment ends
     * on a space; a segment that fits keeps it. With 10-pixel characters and lineWidth 100, ten
     * characters reach 100, pos steps back one, a 9-character line is cut and the rest is wrapped
     * again.
     */
    private void wrapLine(char[] text, int start, int end) {
        // An empty segment adds no line.
        if (start >= end)
            return;

        int pos = start;
        int accum = 0;
        for (; accum < lineWidth && pos <= end; pos++) {
            accum += font.charWidth(text[pos]);
        }
        if (pos <= end) {
            pos--;
        }
        lines.addElement(new String(text, start, pos - start));
        if (pos < end) {
            wrapLine(text, pos, end);
        }
    }

    // ---- KeyHandler implementation ----

    public final void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();

        if (messageShowing) {
            messageShowing = false;
            chen.MidletHost.display.setCurrent(previous);
            repaint();
            return;
        }

        listener.keyPressed(remap(keyCode));
    }

    // remap keys to match the rotated screen
    private int remap(int keyCode) {
        if (orientation != Sprite.TRANS_NONE) {
            int remapped = keyCode;
            switch (keyCode) {
                case -4:
                    if (orientation == Sprite.TRANS_ROT90) {
                        remapped = -1;
                    } else if (orientation == Sprite.TRANS_ROT270) {
                        remapped = -2;
                    } else {
                        remapped = -3;
                    }
                    break;
                case -3:
                    if (orientation == Sprite.TRANS_ROT90) {
                        remapped = -2;
                    } else if (orientation == Sprite.TRANS_ROT270) {
                        remapped = -1;
                    } else {
                        remapped = -4;
                    }
                    break;
                case -2:
                    if (orientation == Sprite.TRANS_ROT90) {
                        remapped = -4;
                    } else if (orientation == Sprite.TRANS_ROT270) {
                        remapped = -3;
                    } else {
                        remapped = -1;
                    }
                    break;
                case -1:
                    if (orientation == Sprite.TRANS_ROT90) {
                        remapped = -3;
                    } else if (orientation == Sprite.TRANS_ROT270) {
                        remapped = -4;
                    } else {
                        remapped = -2;
                    }
                    break;
                case -7:
                    if (orientation == Sprite.TRANS_ROT180) {
                        remapped = -6;
                    }
                    break;
                case -6:
                    if (orientation == Sprite.TRANS_ROT180) {
                        remapped = -7;
                    }
                    break;
            }
            keyCode = remapped;
        }
        return keyCode;
    }

    public final void keyRepeated(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        listener.keyRepeated(remap(keyCode));
    }

    // ---- message rendering ----

    public final void update() {
        if (!messageShowing)
            return;

        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0xFFFFFF);
        // The box sits on the bottom edge with one row for the title and one per line, e.g. height
        // 320, lineHeight 15 and 3 lines put its top at 320 - 60 = 260; line i goes in row i+1.
        int startY = BufferedScreen.height - lineHeight * (lines.size() + 1);
        bufferGraphics.fillRect(0, startY, lineWidth, lineHeight * (lines.size() + 1));

        bufferGraphics.setColor(0xFF0000);
        bufferGraphics.drawString(messageTitle, lineWidth / 2, startY + 1, Graphics.TOP | Graphics.HCENTER);

        for (int i = lines.size() - 1; i >= 0; i--) {
            String line;
            if ((line = (String) lines.elementAt(i)) != null) {
                bufferGraphics.drawString(line, 1, startY + lineHeight * (i + 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
