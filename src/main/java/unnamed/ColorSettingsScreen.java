/*
 * Lets the user tune four RGB colours one channel at a time: background, text, window and
 * highlight, held in static fields inherited from PagedListScreen. The constructor keeps copies of
 * the current colours, takes over MessageCanvas.listener and paints a 16-row list of group
 * headings and channel values. Key handling sets step and calls adjustColor to change the channel
 * under the cursor. Key -6 saves the settings and key -7 puts the copies back; both hand the
 * listener back to the KeyHandler given at construction.
 */
package unnamed;

import chen.MidletHost;

import javax.microedition.lcdui.Graphics;

public final class ColorSettingsScreen extends PagedListScreen {
    public ColorSettingsScreen(KeyHandler keyHandler) {
        super(new ListPage("Настр. цвета"), null);
        this.keyHandler = keyHandler;
        savedBackground = colorBackground;
        savedText = colorText;
        savedCursor = colorCursor;
        savedHeader = colorHeader;
        numberColumn = 2;
        // adjustColor expects cursor to be one more than a row's names index, so cursor 2 is the
        // first red row, names[1].
        cursor = row = 1;
        MessageCanvas.listener = this;
        paint();
    }

    public final void paint() {
        ListPage page = getPage();

        // Red is shifted down 16 with no mask; adjustColor keeps each colour inside 24 bits, so
        // after any change red reads 0 to 255.
        page.names = new String[]{
            "Цвет фона",
            "Красный" + (colorBackground >> 16),
            "Зеленый" + ((colorBackground >> 8) & 255),
            "Синий" + (colorBackground & 255),
            "Цвет текста",
            "Красный" + (colorText >> 16),
            "Зеленый" + ((colorText >> 8) & 255),
            "Синий" + (colorText & 255),
            "Цвет окна",
            "Красный" + (colorCursor >> 16),
            "Зеленый" + ((colorCursor >> 8) & 255),
            "Синий" + (colorCursor & 255),
            "Выдел. цвет",
            "Красный" + (colorHeader >> 16),
            "Зеленый" + ((colorHeader >> 8) & 255),
            "Синий" + (colorHeader & 255)
        };

        page.size = page.names.length;
        super.paint();
        graphics.drawString("Сохранить", 0, height, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void keyRepeated(int key) {
        // Any other held key repeats as a plain press.
        if (key == -4)
            step = 10;
        else if (key == -3)
            step = -10;
        else {
            super.keyRepeated(key);
            return;
        }

        adjustColor();
        MidletHost.show.repaint();
    }    

    public final void select() {
    }

    // Adds step to the red, green or blue byte of the colour the cursor row belongs to.
    public final void adjustColor() {
        switch (cursor) {
            case 0x02:
            case 0x03:
            case 0x04:
                // The shift is 32 - 8*cursor, so cursor 2 gives 16 (red), 3 gives 8 (green) and 4
                // gives 0 (blue). The other groups use 64, 96 and 128, so their rows get the same
                // offsets. Example: step 10 on cursor 3 adds 2560. A channel pushed past 255 or
                // below 0 carries into, or borrows from, the next higher byte. The 16777215 mask
                // drops any bits above the 24-bit colour.
                colorBackground = (colorBackground += step << (32 - (cursor << 3))) & 16777215;
            break;

            case 0x06:
            case 0x07:
            case 0x08:
                colorText = (colorText += step << (64 - (cursor << 3))) & 16777215;
            break;

            case 0x0A:
            case 0x0B:
            case 0x0C:
                colorCursor = (colorCursor += step << (96 - (cursor << 3))) & 16777215;
            break;

            case 0x0E:
            case 0x0F:
            case 0x10:
                colorHeader = (colorHeader += step << (128 - (cursor << 3))) & 16777215;
            break;
        }
    }

    final void pageDown() {
        step = 1;
        adjustColor();
    }

    final void pageUp() {
        step = -1;
        adjustColor();
    }

    public final void keyPressed(int key) {
        // On -6 the edited colours stay in place and are saved.
        if (key == -6) {
            MessageCanvas.listener = keyHandler;
            MidletHost.saveSetting();
            MidletHost.show.repaint();
        } else if (key == -7) {
            colorBackground = savedBackground;
            colorText = savedText;
            colorCursor = savedCursor;
            colorHeader = savedHeader;
            MessageCanvas.listener = keyHandler;
            MidletHost.show.repaint();
        } else if (key != '0' && key != -8) {
            // '0' (refresh) and -8 (delete) have no list behind them here.
            super.keyPressed(key);
        }
    }

    private KeyHandler keyHandler;

    private int savedBackground;
    private int savedText;
    private int savedCursor;
    private int savedHeader;

    private int step;
}
