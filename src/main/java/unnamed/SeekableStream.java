package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Forward-only stream over an archive that counts its absolute position, which ProgressBar polls.
 * input is null once the stream is closed.
 */
public final class SeekableStream extends InputStream {
    public InputStream input;
    private long pos;

    public SeekableStream(InputStream in) {
        input = in;
    }

    public final long position() {
        return pos;
    }

    public final void setPosition(long position) {
        pos = position;
    }

    /** Moves forward to target by skipping; a target behind the position gives false. */
    public final boolean seekTo(long target) throws IOException {
        if (target < pos)
            return false;
        while (pos < target) {
            if (skip(target - pos) <= 0 && read() < 0)
                return false;
        }
        return true;
    }

    public final int read() throws IOException {
        int b = input.read();
        if (b >= 0)
            pos++;
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        int n = input.read(b, off, len);
        if (n > 0)
            pos += n;
        return n;
    }

    public final long skip(long n) throws IOException {
        long s = input.skip(n);
        if (s > 0)
            pos += s;
        return s;
    }

    public final int available() throws IOException {
        return input.available();
    }

    public final void close() throws IOException {
        if (input != null) {
            InputStream in = input;
            input = null;
            in.close();
        }
    }
}
