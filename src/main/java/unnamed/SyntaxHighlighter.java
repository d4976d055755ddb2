/*
 * Loads a binary configuration of colored keyword groups, separator characters and comment marks,
 * then renders single lines of source into images. renderLine first draws the whole line in one
 * color. It then overpaints, in order, whole-word keyword matches, block comments, the line
 * comment and separator spans. Each pass fills the span's background before redrawing its text, so
 * a later pass wins where spans overlap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SyntaxHighlighter {

    private String[][] keywords;



    private int[] keywordColors;
    private char[] separators;
    private String commOpen;
    private String commClose;
    private String commLine;

    public SyntaxHighlighter(String configResName) {



        // The stream is read in a fixed order: a marker short, keyword groups, separators, then
        // the three comment marks.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(configResName));


        try {
            // Files without this leading marker are rejected before anything else is read.
            if (dis.readShort() == (short) 0xeaca) {
                int groups = dis.readInt();

                keywordColors = new int[groups];
                keywords = new String[groups][];

                for (int j = 0; j < groups; j++) {
                    // Each group has one color, followed by a count and that many UTF strings.
                    keywordColors[j] = dis.readInt();

                    int words = dis.readInt();

                    keywords[j] = new String[words];

                    for (int k = 0; k < words; k++) {
                        keywords[j][k] = dis.readUTF();
                    }
                }

                int count = dis.readInt();

                separators = new char[count];

                for (int i = 0; i < count; i++) {
                    separators[i] = dis.readChar();
                }

                // Read in order: the block-comment open mark, the close mark, then the
                // line-comment mark.
                commOpen = dis.readUTF();
                commClose = dis.readUTF();
                commLine = dis.readUTF();
            } else {
                throw new IllegalArgumentException("This is not Higlighter *.stx file!");
            }
        } catch (IOException ioexc) {
            // A truncated or unreadable file fails construction as a wrong marker does.
            throw new IllegalArgumentException(ioexc.toString());
        } finally {
            try {
                // A failure to close is ignored so that it cannot hide the result or error of the
                // read.
                dis.close();
            } catch (IOException ioexc) {
            }
        }
    }

    public final Image renderLine(String line, Font font, boolean showMatch, int matchCol) {
        int width = font.stringWidth(line);

        // An empty line measures zero width, and Image.createImage rejects a zero width, so one
        // pixel is used instead.
        if (line.equals("")) {
            width = 1;
        }

        Image image = Image.createImage(width, font.getHeight());
        Graphics graphics = image.getGraphics();

        graphics.setFont(font);

        // The matched bracket's cell is highlighted one character wide, so matchCol must be less
        // than line.length().
        if (showMatch && (matchCol != -1)) {
            graphics.setColor(0xFFCC00);
            graphics.fillRect(font.stringWidth(line.substring(0, matchCol)), 0, font.stringWidth(line.substring(
                matchCol, matchCol + 1)), font.getHeight());
        }

        graphics.setColor(0x000000);
        graphics.drawString(line, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < keywords.length; i++) {
            graphics.setColor(keywordColors[i]);
            int j = 0;
            for (int k = 0; k < keywords[i].length; k++) {
                // Each hit advances j by one, so overlapping occurrences are also tried.
                for (; j < line.length() && (j = line.indexOf(keywords[i][k], j)) >= 0; j++) {
                    // A '.' stands in past either end of the line, so a keyword at the start or
                    // end still counts as a whole word. In "int x", "int" at 0 sees '.' on the
                    // left and ' ' on the right.
                    char right = (j + keywords[i][k].length() >= line.length()) ? '.'
                            : line.charAt(j + keywords[i][k].length());
                    char left = (j <= 0) ? '.' : line.charAt(j - 1);

                    // Only whole words are highlighted.
                    if (!(isIdentifierChar(right) || isIdentifierChar(left))) {
                        int oldColor = graphics.getColor();
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(font.stringWidth(line.substring(0, j)), 0, font.stringWidth(
                            keywords[i][k]), width);
                        graphics.setColor(oldColor);
                        graphics.drawSubstring(line, j, keywords[i][k].length(), font.stringWidth(line.substring(0, j)),
                            0, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        int commentStart;
        int end;
        graphics.setColor(0xB3E6B3);

        // The shared end resumes the search after each comment, so several block comments on one
        // line are each drawn.
        for (int j = 0; j < line.length() && (j = line.indexOf(commOpen, j)) >= 0; j = end + 1) {
            end = line.indexOf(commClose, j + 2);

            if (end < 0) {
                // With no close mark, end + 2 reaches the line's end, so the comment runs to the
                // end of the line.
                end = line.length() - 2;
            }

            int oldColor = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(font.stringWidth(line.substring(0, j)), 0, font.stringWidth(line.substring(
                j, end + 2)), width);
            graphics.setColor(oldColor);
            graphics.drawSubstring(line, j, end - j + 2, font.stringWidth(line.substring(0, j)), 0, Graphics.LEFT | Graphics.TOP);
        }

        // Only the first line-comment mark matters; everything after it is redrawn as comment.
        if ((commentStart = line.indexOf(commLine)) >= 0) {
            int oldColor = graphics.getColor();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(font.stringWidth(line.substring(0, commentStart)), 0, font.stringWidth(line.substring(
                commentStart)), width);
            graphics.setColor(oldColor);
            graphics.drawSubstring(line, commentStart, line.length() - commentStart, font.stringWidth(line.substring(0, commentStart)),
                0, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setColor(0xFF8000);

        for (int i = 0; i < separators.length; i++) {
            int j;

            // A separator and its next occurrence bound one span, so for the separator '"' in a
            // "b" c the span "b" (quotes included) is drawn. An unpaired separator colors through
            // the end of the line.
            for (j = 0; j < line.length() && (j = line.indexOf(separators[i], j)) >= 0; j = end + 1) {
                end = line.indexOf(separators[i], j + 1);

                if (end < 0) {
                    end = line.length() - 1;
                }

                int oldColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(font.stringWidth(line.substring(0, j)), 0, font.stringWidth(line.substring(
                    j, end + 1)), width);
                graphics.setColor(oldColor);
                graphics.drawSubstring(line, j, end - j + 1, font.stringWidth(line.substring(0, j)), 0, Graphics.LEFT | Graphics.TOP);
            }
        }

        return image;
    }

    /**
     * Tells whether the character may be part of an identifier.
     *
     * @return true for letters, digits, '_' and '$'
     */
    private static boolean isIdentifierChar(char c) {
        // Only ASCII letters count, so a non-ASCII letter beside a keyword does not stop it
        // matching as a whole word.
        if (!((c >= '0') && (c <= '9')) && !((c >= 'a') && (c <= 'z')) && !((c >= 'A') && (c <= 'Z')) &&
                (c != '_') && (c != '$')) {
            return false;
        } else {
            return true;
        }
    }
}
