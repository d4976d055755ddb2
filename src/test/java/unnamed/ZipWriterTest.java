/*
 * Checks ZipWriter output against java.util.zip. Three entries (repeated text, random bytes and an
 * empty one) are written in 4096-byte pieces. They are then read back with ZipInputStream, which
 * walks the local headers and descriptors, and with ZipFile, which reads the central directory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ZipWriterTest {

    @Test
    public void archiveReadsBackWithJavaUtilZip() throws Exception {
        byte[] line = "Съешь же ещё этих мягких булок\n".getBytes("UTF-8");
        byte[] text = new byte[30000];
        // Repeating one line makes the text compress well, which the size check near the end
        // relies on.
        for (int i = 0; i < text.length; i++) {
            text[i] = line[i % line.length];
        }
        byte[] noise = new byte[50000];
        // Seed 2 gives the same noise on each run, and random bytes barely compress.
        new Random(2).nextBytes(noise);
        String[] names = { "a.txt", "b.jpg", "empty" };
        byte[][] data = { text, noise, new byte[0] };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipWriter zip = new ZipWriter(new LittleEndianWriter(bytes), 6);
        zip.setMethod(8);
        zip.setLevel(6);
        for (int i = 0; i < names.length; i++) {
            // No entry is closed by hand; the test expects newEntry and close to finish the entry
            // before.
            zip.newEntry(names[i]);
            // one write per buffer, as a file copy loop does
            for (int off = 0; off < data[i].length; off += 4096) {
                // The last piece is shorter, for example 30000 - 7 * 4096 = 1328 bytes, and the
                // empty entry gets no write at all.
                zip.write(data[i], off, Math.min(4096, data[i].length - off));
            }
        }
        zip.close();
        byte[] archive = bytes.toByteArray();

        // local headers and descriptors, read front to back
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive));
        for (int i = 0; i < names.length; i++) {
            java.util.zip.ZipEntry entry = in.getNextEntry();
            assertEquals(names[i], entry.getName());
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            byte[] buf = new byte[1000];
            int n;
            while ((n = in.read(buf)) > 0) {
                back.write(buf, 0, n);
            }
            assertArrayEquals(names[i], data[i], back.toByteArray());
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            // The CRC is checked only after the data is read because, for an entry with a data
            // descriptor, ZipInputStream fills it in when the entry ends.
            assertEquals(crc.getValue(), entry.getCrc());
        }
        assertNull(in.getNextEntry());

        // central directory
        java.io.File file = java.io.File.createTempFile("zipwriter", ".zip");
        try {
            java.io.FileOutputStream fo = new java.io.FileOutputStream(file);
            fo.write(archive);
            fo.close();
            // ZipFile needs a file on disk, so the bytes go to a temporary file that the finally
            // block deletes.
            ZipFile zf = new ZipFile(file);
            assertEquals(3, zf.size());
            java.util.zip.ZipEntry t = zf.getEntry("a.txt");
            assertEquals(text.length, t.getSize());
            assertTrue(t.getCompressedSize() < text.length / 10);
            assertEquals(8, t.getMethod());
            assertEquals(0, zf.getEntry("empty").getSize());
            assertFalse(zf.getEntry("b.jpg").isDirectory());
            zf.close();
        } finally {
            file.delete();
        }
    }
}
