/*
 * Float entry: the four bytes read at construction are the float's bits.
 */
package unnamed;

import java.io.IOException;

final class FloatConstant extends PoolEntry {
    FloatConstant(DataReader reader) throws IOException {
        value = reader.readInt();
    }

    final String descriptor() {
        return "F";
    }

    public final String toString() {
        return TypeUtil.floatText(Float.toString(Float.intBitsToFloat(value)), "F");
    }

    private int value;
}
