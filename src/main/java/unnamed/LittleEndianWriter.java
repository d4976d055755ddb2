/*
 * Bytes gather in a 10240-byte buffer and reach the stream on flush. Base counts the bytes already
 * sent, so position is base plus pos. Count marks the furthest byte written, so rewriting earlier
 * bytes keeps those after them.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered little-endian writer over an output stream that cannot seek. Bytes still in the
 * buffer can be rewritten: canRewindTo moves the write position back into them, rewind returns
 * it to the end.
 */
public final class LittleEndianWriter {
    private OutputStream out;
    private byte[] buffer = new byte[10240];
    // stream position of buffer[0]
    private int base;
    private int pos;
    private int count;

    public LittleEndianWriter(OutputStream out) {
        this.out = out;
    }

    public final int position() {
        return base + pos;
    }

    public final boolean canRewindTo(int position) {
        // Only offsets still held in the buffer, up to count, can be revisited; flushed bytes
        // cannot.
        if (position < base || position > base + count) {
            return false;
        }
        pos = position - base;
        return true;
    }

    public final void rewind(int position) {
        pos = position - base;
    }

    public final void writeShort(int v) throws IOException {
        // Low byte first: 0x1234 is written as 34 12.
        write(new byte[]{(byte)v, (byte)(v >> 8)}, 0, 2);
    }

    public final void writeInt(int v) throws IOException {
        write(new byte[]{(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)}, 0, 4);
    }

    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // An overflowing write flushes first. If it is larger than the whole buffer, it then goes
        // straight to the stream and only moves base.
        if (pos + len > buffer.length) {
            flush();
            if (len > buffer.length) {
                out.write(b, off, len);
                base += len;
                return;
            }
        }
        System.arraycopy(b, off, buffer, pos, len);
        pos += len;
        if (pos > count) {
            count = pos;
        }
    }

    public final void flush() throws IOException {
        // Sends up to count, not pos, so bytes past a rewound position still go out.
        out.write(buffer, 0, count);
        out.flush();
        base += count;
        pos = count = 0;
    }

    public final void close() throws IOException {
        flush();
        out.close();
    }
}
