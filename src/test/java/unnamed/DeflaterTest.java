/*
 * Round-trip test for the project's Deflater and CompressingOutputStream. Data of six shapes is
 * compressed at four levels through the stream into a LittleEndianWriter over a byte array. It is
 * then inflated with java.util.zip.Inflater in raw mode and must come back byte for byte. Size
 * checks then bound the compressed length for zeros, text and noise.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflaterTest {

    // Deflates through CompressingOutputStream in small writes, as ZipWriter does.
    private static byte[] deflate(byte[] data, int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LittleEndianWriter sink = new LittleEndianWriter(bytes);
        Deflater deflater = new Deflater(0, true);
        deflater.setLevel(level);
        CompressingOutputStream out = new CompressingOutputStream(sink, deflater, 10240);
        // Writes in 7000-byte slices: 150000 bytes of noise take 21 full writes and one of 3000.
        // An empty array makes no write, so only finish produces output.
        for (int off = 0; off < data.length; off += 7000) {
            out.write(data, off, Math.min(7000, data.length - off));
        }
        out.finish();
        sink.flush();
        // Every byte the deflater reports must have reached the array, so the sink is flushed
        // before the size is read.
        assertEquals(bytes.size(), deflater.getTotalOut());
        return bytes.toByteArray();
    }

    private static byte[] inflate(byte[] packed, int size) throws Exception {
        // true selects raw deflate data with no zlib header or checksum, matching how the data was
        // written.
        Inflater inflater = new Inflater(true);
        inflater.setInput(packed);
        // One spare byte: if output runs longer than size, it fills that byte, n ends at size + 1
        // and the size check fails.
        byte[] out = new byte[size + 1];
        int n = 0;
        while (!inflater.finished() && n < out.length) {
            int k = inflater.inflate(out, n, out.length - n);
            // inflate returns 0 when it needs more input, so without this check the loop would
            // spin forever on a stream cut short.
            assertTrue("stream cut short", k > 0 || inflater.finished());
            n += k;
        }
        assertEquals(size, n);
        // No bytes may follow the final block.
        assertEquals(packed.length, inflater.getTotalIn());
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    @Test
    public void inflatesBackForEveryShapeAndLevel() throws Exception {
        Random random = new Random(1);
        byte[] noise = new byte[150000];
        random.nextBytes(noise);
        String[] words = "the quick brown fox jumps over a lazy dog\n".split(" ");
        StringBuffer sb = new StringBuffer();
        while (sb.length() < 200000) {
            sb.append(words[random.nextInt(words.length)]).append(' ');
        }
        byte[] text = sb.toString().getBytes("UTF-8");
        byte[] zeros = new byte[300000];
        byte[] mixed = new byte[120000];
        for (int i = 0; i < mixed.length; i++) {
            // runs far apart, literals and noise in between
            mixed[i] = (i / 5000) % 3 == 0 ? noise[i] : (i / 5000) % 3 == 1 ? text[i % 9000] : (byte)(i % 251);
        }
        byte[][] shapes = { new byte[0], { 42 }, noise, text, zeros, mixed };
        // Six shapes at four levels make 24 round trips, including the empty and one-byte inputs.
        int[] levels = { 0, 1, 6, 9 };
        for (int s = 0; s < shapes.length; s++) {
            for (int l = 0; l < levels.length; l++) {
                byte[] packed = deflate(shapes[s], levels[l]);
                assertArrayEquals("shape " + s + " level " + levels[l], shapes[s], inflate(packed, shapes[s].length));
            }
        }
        // long matches shrink a run of zeros to almost nothing; noise costs little more than stored
        assertTrue(deflate(zeros, 6).length < 1000);
        assertTrue(deflate(text, 6).length < text.length / 2);
        // Random bytes barely compress, so the bound allows only 100 bytes over the input.
        assertTrue(deflate(noise, 6).length < noise.length + 100);
    }
}
