package unnamed;

import java.io.IOException;

/**
 * The u2 access flags of a class, field or method.
 */
final class AccessFlags {
    static final int CLASS = 0;
    static final int FIELD = 1;
    static final int METHOD = 2;

    // Bits 0x0020, 0x0040 and 0x0080 mean different things for classes, fields and methods.
    private static final int[] BITS = {0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0400, 0x0800};
    private static final String[][] NAMES = {
        {"public", null, null, null, "final", null, null, null, null, "abstract", null},
        {"public", "private", "protected", "static", "final", null, "volatile", "transient", null, null, null},
        {"public", "private", "protected", "static", "final", "synchronized", null, null, "native", "abstract", "strictfp"}};

    int modifiers;

    AccessFlags(DataReader reader) throws IOException {
        modifiers = reader.readU2();
    }

    /**
     * The modifiers as Java source, each followed by a space.
     */
    final String text(int kind) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < BITS.length; i++) {
            if ((modifiers & BITS[i]) != 0 && NAMES[kind][i] != null) {
                buf.append(NAMES[kind][i]).append(' ');
            }
        }
        return buf.toString();
    }

    public final String toString() {
        return text(METHOD);
    }
}
