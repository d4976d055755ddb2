/*
 * Static helpers that read and write 16- and 32-bit values, low byte first, at a given offset.
 */
package unnamed;

/**
 * Little-endian shorts and ints in byte arrays.
 */
public final class ByteArrays {

    public static short readShort(byte[] b, int pos) {
        // Only the high byte keeps its sign, so the bytes 0xFF, 0xFF give -1.
        return (short) ((b[pos] & 0xff) | (b[pos + 1] << 8));
    }

    public static void writeShort(byte[] b, int pos, short value) {
        b[pos] = (byte) value;
        b[pos + 1] = (byte) (value >>> 8);
    }

    public static int readInt(byte[] b, int pos) {
        // The top byte needs no mask, because shifting it by 24 pushes its sign-extension bits out
        // of the int.
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16) | (b[pos + 3] << 24);
    }

    public static void writeInt(byte[] b, int pos, int value) {
        b[pos] = (byte) value;
        b[pos + 1] = (byte) (value >>> 8);
        b[pos + 2] = (byte) (value >>> 16);
        b[pos + 3] = (byte) (value >>> 24);
    }
}
