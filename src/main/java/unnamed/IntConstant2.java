/*
 * Type signature entry whose value is one int read from the DataReader at construction and printed
 * in decimal.
 */
package unnamed;

import java.io.IOException;

final class IntConstant2 extends TypeSignature {
    IntConstant2(DataReader reader) throws IOException {
        value = reader.readInt();
    }

    final String typeTag() {
        return "F";
    }

    public final String toString() {
        return (value + "");
    }

    private int value;
}
