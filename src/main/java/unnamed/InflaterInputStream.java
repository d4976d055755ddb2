package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts an inflater to an InputStream, refilling it from the wrapped input when it asks for
 * more.
 */
public class InflaterInputStream extends InputStream {
    protected Inflater source;
    protected InputStream input;
    protected byte[] buf;
    protected int count;
    private int bufferSize;

    public InflaterInputStream(InputStream input, Inflater source, int size) {
        this.input = input;
        this.count = 0;
        this.source = source;
        // The size argument is ignored; the buffer is always 10240 bytes.
        this.buf = new byte[10240];
        this.bufferSize = 10240;
    }

    /**
     * Reports 1 until the source finishes, as a hint that more may come, not a byte count.
     */
    public int available() {
        return this.source.isFinished() ? 0 : 1;
    }

    public synchronized void close() throws IOException {
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }

    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        } else {
            int drained;
            // Loops until the source yields data; -1 is returned once it has failed or finished,
            // or the input has ended.
            while((drained = this.source.drain(buffer, offset, length)) <= 0) {
                if (this.source.isFailed() | this.source.isFinished()) {
                    return -1;
                }

                if (this.source.needsFill()) {
                    this.count = this.input.read(this.buf, 0, this.bufferSize);
                    if (this.count < 0) {
                        return -1;
                    }
                    this.source.supply(this.buf, 0, this.count);
                }
            }

            return drained;
        }
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }
}
