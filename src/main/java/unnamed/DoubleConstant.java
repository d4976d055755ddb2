/*
 * Holds one pool double, read as eight big-endian bytes of its IEEE bits and printed through
 * TypeUtil.floatText without suffix.
 */
package unnamed;

import java.io.IOException;

final class DoubleConstant extends PoolEntry {
    private double value;

    DoubleConstant(DataReader reader) throws IOException {
        value = Double.longBitsToDouble(reader.readLong());
    }

    final String descriptor() {
        return "D";
    }

    public final String toString() {
        return TypeUtil.floatText(Double.toString(value), "");
    }
}
