/*
 * Loads the word list resource once into a static array that every later instance reuses, counts
 * its lines and opens a WordQuizScreen over them, showing any failure as a message.
 */
package unnamed;

import java.io.InputStream;

/**
 * The word list of the quiz: lines "word translation\r\n" from the resource /chen/w. The quiz
 * returns to screen when it is left.
 */
public final class Vocabulary {
    static byte[] data;
    KeyHandler screen;

    public Vocabulary(KeyHandler screen) {
        this.screen = screen;
        try {
            if (data == null) {
                InputStream in = getClass().getResourceAsStream("/chen/w");
                byte[] buf = new byte[4096];
                int n = 0;
                int r;
                // The buffer doubles whenever a read fills it, so the next read always has room:
                // 5000 bytes fill 4096, grow the buffer to 8192, then add 904 before read returns
                // -1.
                while ((r = in.read(buf, n, buf.length - n)) > 0) {
                    n += r;
                    if (n == buf.length) {
                        byte[] b = new byte[n * 2];
                        System.arraycopy(buf, 0, b, 0, n);
                        buf = b;
                    }
                }
                in.close();
                data = new byte[n];
                System.arraycopy(buf, 0, data, 0, n);
            }
            // Only newline bytes are counted, so a last line without one is not in the count.
            int lines = 0;
            for (int i = 0; i < data.length; i++)
                if (data[i] == '\n')
                    lines++;
            new WordQuizScreen(0, lines, this);
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
    }
}
