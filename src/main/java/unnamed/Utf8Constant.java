package unnamed;

import java.io.IOException;

/**
 * Translates a utf8 constant into a string.
 */

final class Utf8Constant extends PoolEntry {
    /**
     * The translated string value.
     */
    private String value;

    /**
     * Constructs a new constant read data from reader.
     *
     * @param reader the reader to read the data from
     */
    Utf8Constant(DataReader reader) throws IOException {
        // The length prefix gives the number of chars; an empty constant yields "".
        char[] b = new char[reader.readU2()];

        for (int i = 0; i < b.length; i++) {
            b[i] = reader.readChar();
        }

        // The string is built once while reading and never changes afterwards.
        value = new String(b);
    }

    public final String toString() {
        return value;
    }
}
