package unnamed;

/**
 * A wrapper for a byte array.  Contains operations to read/write various
 * data types into the byte array..
 */
public final class ByteCursor extends Buffer {
    /**
     * Constructs a byte cursor wrapping the provided byte array.
     *
     * @param array the byte array
     */
    public ByteCursor(byte array[]) {
        super(array);
    }

    /**
     * Sets the array field to the provided value and resets the position to zero.
     *
     * @param array the byte array
     * @return the byte cursor, for chaining
     */
    public final ByteCursor wrap(byte array[]) {
        // Reusing one cursor over a new array discards the old position.
        data = array;
        position = 0;
        return this;
    }

    /**
     * Reads an unsigned short from the byte array.
     * <p/>
     * Returns an int to avoid unnecessary casts.
     *
     * @return the short value
     */
    public final int readUnsignedShort() {
        // The mask keeps the 16 bits unsigned, so 0xFFFF reads as 65535 rather than -1.
        return (ByteArrays.readShort(data, position) & 0x0000FFFF);
    }

    /**
     * Writes a short to the byte array.
     *
     * @param value the short value
     */
    public final void writeShort(int value) {
        ByteArrays.writeShort(data, position, (short) value);
    }

    /**
     * Adds a short to the current value in the byte array.
     *
     * @param value the short value
     */
    public final void addShort(int value) {
        // Carry out of the byte at position: 0xF0 plus 0x20 is 0x110, so carry is 1.
        int carry = (data[position] & 0x000000FF) + (value & 0xFF) >>> 8;

        data[position] += value & 0x000000FF;

        // The byte at position + 1 is touched only when there is a carry or a nonzero high byte.
        if ((carry > 0) || ((value & 0x0000FF00) != 0)) {
            data[position + 1] += (value >>> 8 & 0x000000FF) + carry;
        }
    }

    /**
     * Reads an integer from the byte array, just after the short.
     *
     * @return the integer value
     */
    public final int readInt() {
        // The int begins two bytes past position, after the short at position.
        return ByteArrays.readInt(data, position + 2);
    }

    /**
     * Write an int to the byte array, just after the short.
     *
     * @param value the integer value
     */
    public final void writeInt(int value) {
        ByteArrays.writeInt(data, position + 2, value);
    }
}
