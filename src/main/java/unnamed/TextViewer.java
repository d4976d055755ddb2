/*
 * Decodes a byte array into text and splits it into display lines, breaking at line feeds and
 * wherever a character would pass the screen width. The constructor does the decoding and
 * wrapping, then makes this screen the key listener and asks for a repaint. After that, top alone
 * picks which lines paint draws, and keyPressed changes it within bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a text, UTF-8 or else GBK, wrapped to the screen width. Up and down scroll by a line, left
 * and right by a page; back returns to the file list.
 */
public final class TextViewer extends BufferedScreen {
    private String name;
    private Vector lines;
    /**
     * Index of the first line shown; it stays between 0 and the last start that fills a page.
     */
    private int top;
    private int lineHeight;
    private int linesPerPage;

    public TextViewer(byte[] data, String name) {
        this.name = name;
        lineHeight = font.getHeight() + 2;
        // Two rows are kept for the header and footer: height 320 with lineHeight 20 gives 16 - 2
        // = 14 text lines.
        linesPerPage = height / lineHeight - 2;
        lines = new Vector();
        wrap(decode(data));
        MessageCanvas.listener = this;
        chen.MidletHost.show.repaint();
    }

    /** True unless a byte breaks the UTF-8 lead and continuation pattern. */
    static boolean isUtf8(byte[] data) {
        for (int p = 0; p < data.length; ) {
            int a = data[p++] & 0xff;
            // Lead bytes at 0xF0 and above count as invalid, so 4-byte sequences reject the whole
            // text. Example: 0xE4 needs two bytes of the form 10xxxxxx.
            int more = a < 0x80 ? 0 : (a & 0xe0) == 0xc0 ? 1 : (a & 0xf0) == 0xe0 ? 2 : -1;
            if (more < 0)
                return false;
            // A sequence cut off by the end of the data still passes.
            for (; more > 0 && p < data.length; more--) {
                if ((data[p++] & 0xc0) != 0x80)
                    return false;
            }
        }
        return true;
    }

    /** Decodes in runs of 4096 bytes, each resuming where the last one stopped. */
    static String decode(byte[] data) {
        boolean utf8 = isUtf8(data);
        StringBuffer text = new StringBuffer(data.length);
        char[] chars = new char[4097];
        // A UTF-8 byte order mark (EF BB BF) is skipped.
        int p = utf8 && data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb
            && (data[2] & 0xff) == 0xbf ? 3 : 0;
        while (p < data.length) {
            int n = Math.min(4096, data.length - p);
            int next = utf8 ? GbkDecoder.decodeUtf8(data, p, n, chars, 0)
                : GbkDecoder.decodeGbk(data, p, n, chars, 0);
            // The number of chars to append is read from the buffer's last slot, beyond the 4096
            // chars a run fills.
            text.append(chars, 0, chars[chars.length - 1]);
            // A cut-off character at the very end is dropped.
            p = next > p ? next : p + 1;
        }
        return text.toString();
    }

    private void wrap(String text) {
        text = text.replace('\t', ' ');
        // Leaves a 2-pixel margin on each side, matching the x of 2 used when drawing.
        int width = BufferedScreen.width - 4;
        int start = 0;
        int w = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '\r')
                continue;
            if (c == '\n') {
                // A CRLF line ends before its '\r'.
                lines.addElement(text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i));
                start = i + 1;
                w = 0;
                continue;
            }
            w += font.charWidth(c);
            // The i > start test keeps at least one char per line even when one char is wider than
            // the screen. Example: width 100, chars 12 wide: the ninth char reaches 108, so eight
            // chars form the line and the ninth starts the next.
            if (w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                w = font.charWidth(c);
            }
        }
        // Always adds the rest, so empty text gives one empty line and a final '\n' gives a
        // trailing empty line.
        lines.addElement(text.substring(start));
    }

    public void paint() {
        graphics.setFont(font);
        graphics.setColor(PagedListScreen.colorBackground);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(PagedListScreen.colorHeader);
        graphics.fillRect(0, 0, width, lineHeight);
        graphics.setColor(PagedListScreen.colorText);
        graphics.drawString(name, 2, 1, Graphics.TOP | Graphics.LEFT);
        // Text rows start one lineHeight down, below the header band.
        for (int i = 0; i < linesPerPage && top + i < lines.size(); i++) {
            graphics.drawString((String) lines.elementAt(top + i), 2, lineHeight * (i + 1),
                Graphics.TOP | Graphics.LEFT);
        }
        // The footer shows the 1-based top line over the total line count.
        graphics.drawString((top + 1) + "/" + lines.size(), 0, height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Назад", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int keyCode) {
        // The largest top that still fills a page; 0 when all lines fit on one page.
        int last = Math.max(0, lines.size() - linesPerPage);
        switch (keyCode) {
        case -1:
            top = Math.max(0, top - 1);
            break;
        case -2:
            top = Math.min(last, top + 1);
            break;
        case -3:
            top = Math.max(0, top - linesPerPage);
            break;
        case -4:
            top = Math.min(last, top + linesPerPage);
            break;
        case -7:
            MessageCanvas.listener = chen.MidletHost.browser;
            break;
        default:
            // Other keys return before the repaint.
            return;
        }
        chen.MidletHost.show.repaint();
    }

    public void keyRepeated(int keyCode) {
        // Holding a key repeats the same step.
        keyPressed(keyCode);
    }
}
