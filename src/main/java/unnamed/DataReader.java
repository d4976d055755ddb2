package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reader of class-file data.
 */
final class DataReader {
    private DataInputStream in;

    DataReader(InputStream stream) {
        in = new DataInputStream(stream);
    }

    final int readU1() throws IOException {
        return in.readUnsignedByte();
    }

    final int readU2() throws IOException {
        return in.readUnsignedShort();
    }

    final int readInt() throws IOException {
        return in.readInt();
    }

    final long readLong() throws IOException {
        return in.readLong();
    }

    /**
     * One byte as an unsigned char; Utf8 entries keep their bytes this way.
     */
    final char readChar() throws IOException {
        return (char) in.readUnsignedByte();
    }

    final void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    final void skip(int n) throws IOException {
        // InputStream.skip may skip fewer bytes than asked for.
        while (n > 0) {
            int k = (int) in.skip(n);
            if (k <= 0) {
                in.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    final void close() throws IOException {
        in.close();
    }
}
