/*
 * Checks the package's own raw-deflate decoder against streams made by java.util.zip.Deflater.
 * Helpers compress bytes, optionally trickle them out a few bytes per read, and drain an
 * InflaterInputStream into a byte array so the result can be compared with the input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflaterTest {

    static byte[] deflate(byte[] data, int level) {
        // The true flag writes raw deflate data with no zlib header or checksum.
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            // deflate returns how many bytes it put in buf; looping until finished drains output
            // larger than one buffer.
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    /** Hands out the input a few bytes at a time, so every decoding step has to resume. */
    static InputStream trickle(byte[] b) {
        return new FilterInputStream(new ByteArrayInputStream(b)) {
            int turn;

            public int read(byte[] buf, int off, int len) throws IOException {
                // Read sizes cycle through 1 to 7 and then start again at 1 as turn counts up.
                return super.read(buf, off, Math.min(len, 1 + turn++ % 7));
            }
        };
    }

    static byte[] inflate(InputStream packed) throws IOException {
        InflaterInputStream in = new InflaterInputStream(packed, new Inflater(), 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        // The loop ends on any count not above zero, including the -1 that ends the stream.
        while ((n = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocksFedInPieces() throws IOException {
        Random r = new Random(1);
        byte[] text = new byte[150000];
        for (int i = 0; i < text.length; i++) {
            // Each byte is one of twelve characters, except the first 40 of every 5000 positions,
            // which are raised by up to 99 so symbol frequencies vary; for example, i = 10012
            // gives 10012 % 5000 = 12, so that byte is raised.
            text[i] = (byte) ("abcdefgh ij\n".charAt(r.nextInt(12)) + (i % 5000 < 40 ? r.nextInt(100) : 0));
        }
        // level 0: stored blocks; level 9 on varied text: dynamic blocks; a few bytes: a fixed block
        assertArrayEquals(text, inflate(trickle(deflate(text, 0))));
        assertArrayEquals(text, inflate(trickle(deflate(text, 9))));
        // Level 6 output is passed whole, covering reads that never run short of input.
        assertArrayEquals(text, inflate(new ByteArrayInputStream(deflate(text, 6))));
        byte[] small = "hello hello hello".getBytes();
        assertArrayEquals(small, inflate(trickle(deflate(small, 9))));
    }

    @Test
    public void truncatedInputEndsTheStream() throws IOException {
        byte[] packed = deflate(new byte[5000], 9);
        // Dropping the last three bytes cuts off the end of the compressed data.
        byte[] cut = new byte[packed.length - 3];
        System.arraycopy(packed, 0, cut, 0, cut.length);
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(cut), new Inflater(), 0);
        int total = 0;
        int n;
        while ((n = in.read(new byte[100], 0, 100)) > 0) {
            total += n;
        }
        // A cut stream is expected to end with -1 rather than an exception, and empty input gives
        // -1 on the first read.
        assertEquals(-1, n);
        assertEquals(-1, new InflaterInputStream(new ByteArrayInputStream(new byte[0]), new Inflater(), 0).read());
    }
}
