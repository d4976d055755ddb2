package unnamed;

/**
 * Bit input over a 32768-byte buffer, most significant bit first.
 */
public abstract class StreamDecoder {
    protected byte[] buffer = new byte[32768 + 8];
    protected int bufferPos;
    protected int bitPos;

    /**
     * Returns the next 16 bits without consuming them.
     */
    protected final int peekBits() {
        int bits = ((buffer[bufferPos] & 0xff) << 16) | ((buffer[bufferPos + 1] & 0xff) << 8)
                | (buffer[bufferPos + 2] & 0xff);
        return (bits >>> (8 - bitPos)) & 0xffff;
    }

    protected final void skipBits(int n) {
        n += bitPos;
        bufferPos += n >> 3;
        bitPos = n & 7;
    }
}
