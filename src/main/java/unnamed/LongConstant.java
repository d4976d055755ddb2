/*
 * Long constant pool entry: reads a long, reports type J and prints the value with an L suffix.
 */
package unnamed;

import java.io.IOException;

final class LongConstant extends PoolEntry {
    private long value;

    LongConstant(DataReader reader) throws IOException {
        value = reader.readLong();
    }

    final String descriptor() {
        return "J";
    }

    public final String toString() {
        return value + "L";
    }
}
