/*
 * Keeps the selection in a fixed grid of symbol and code-fragment cells as static state shared by
 * every caller. The move methods wrap around the grid's edges and clamp the column when the new
 * row is shorter, drawPopup paints the grid with the selected cell highlighted, and getTags
 * returns that cell's text. selectedX and selectedY stay inside TAGS only if they are changed
 * through the move methods.
 */
package app.editor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The popup opened with '*': a grid of symbols and code fragments. selectedY is the row and
 * selectedX the cell in that row; getTags returns the selected cell's text.
 */
public final class Navigator {

    /**
     * Static, so the selection survives between popups.
     */
    public static int selectedX;
    public static int selectedY;

    private static final String[][] TAGS = {
        {"{", "}", "(", ")", "[", "]", ";", ","},
        {"=", "+", "-", "*", "/", "%", "<", ">"},
        {"!", "&", "|", "^", "~", "?", ":", "."},
        {"\"", "'", "\\", "_", "$", "#", "@", "0"},
        {"()", "{}", "[]", "\"\"", "==", "!=", "&&", "||"},
        {"if()", "else", "for(;;)", "while()", "do{}"},
        {"switch()", "case ", "break;", "return "},
        {"try{}", "catch(Exception e){}", "finally{}"},
        {"new ", "null", "true", "false", "this."},
        {"public ", "private ", "static ", "final "},
        {"void ", "int ", "boolean ", "String "},
        {"class ", "extends ", "implements ", "import "},
        {"System.out.println();"}
    };

    /**
     * Draws the popup over the lower part of the screen, above the status bar. The rows scroll so
     * the selected one is always shown, and the selected row scrolls sideways to its cell.
     */
    public static void drawPopup(Graphics g, Font f, int width, int height, int mode) {
        int rowHeight = f.getHeight() + 2;
        // Uses at most half the space above the bottom strip one font line high. Example: font
        // height 16 gives rowHeight 18; with height 320, (320 - 16) / 2 / 18 = 8 rows, and top =
        // 320 - 16 - 144 - 4 = 156.
        int rows = Math.min(TAGS.length, (height - f.getHeight()) / 2 / rowHeight);
        int top = height - f.getHeight() - rows * rowHeight - 4;
        // Centres the selected row, clamped so the window never runs past either end. Example: 8
        // rows with selectedY 11 gives 11 - 4 = 7, clamped to 13 - 8 = 5, so rows 5 to 12 are
        // shown.
        int first = Math.max(0, Math.min(selectedY - rows / 2, TAGS.length - rows));
        g.setColor(0xFFFFE0);
        g.fillRect(0, top, width, rows * rowHeight + 4);
        g.setColor(0);
        g.drawRect(0, top, width - 1, rows * rowHeight + 3);
        g.setFont(f);
        for (int i = 0; i < rows; i++) {
            int row = first + i;
            int y = top + 2 + i * rowHeight;
            int x = 4;
            if (row == selectedY) {
                int end = x;
                // Each cell advances by stringWidth + 8, as in the drawing loop below, so end is
                // the right edge of the selected cell; the row shifts left just enough for that
                // edge to fit.
                for (int j = 0; j <= selectedX; j++) {
                    end += f.stringWidth(TAGS[row][j]) + 8;
                }
                if (end > width - 4) {
                    x -= end - width + 4;
                }
            }
            for (int j = 0; j < TAGS[row].length; j++) {
                int w = f.stringWidth(TAGS[row][j]) + 4;
                if (row == selectedY && j == selectedX) {
                    g.setColor(0x0099FF);
                    g.fillRect(x - 2, y, w, rowHeight - 1);
                }
                g.setColor(0);
                g.drawString(TAGS[row][j], x, y + 1, Graphics.LEFT | Graphics.TOP);
                x += w + 4;
            }
        }
    }

    public static void moveLeft() {
        selectedX = selectedX > 0 ? selectedX - 1 : TAGS[selectedY].length - 1;
    }

    public static void moveRight() {
        selectedX = selectedX < TAGS[selectedY].length - 1 ? selectedX + 1 : 0;
    }

    public static void moveUp() {
        selectedY = selectedY > 0 ? selectedY - 1 : TAGS.length - 1;
        // Moving to a shorter row pulls the column in. For example, moving down from column 7 of
        // row 4 lands on column 4 of row 5.
        selectedX = Math.min(selectedX, TAGS[selectedY].length - 1);
    }

    public static void moveDown() {
        selectedY = selectedY < TAGS.length - 1 ? selectedY + 1 : 0;
        selectedX = Math.min(selectedX, TAGS[selectedY].length - 1);
    }

    public static String getTags() {
        return TAGS[selectedY][selectedX];
    }
}
