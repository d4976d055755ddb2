/*
 * Builds ZIP files with java.util.zip, writes them under Emu.c and opens them from the file list
 * with keys. Each step waits for the archive thread before checking the listed rows, the browser
 * title or the bytes extracted to disk.
 */
package chen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import unnamed.MessageCanvas;

/** ZIP archives from the file list, driven with keys. */
public class ArchiveTest {
    static byte[] text = new byte[20000];
    static {
        // Each byte cycles through "zip entry\n", raised by 0, 1 or 2 in blocks of 997; at i =
        // 1000, i % 10 is 0 and 1000 / 997 % 3 is 1, so the byte is 'z' + 1.
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) ("zip entry\n".charAt(i % 10) + i / 997 % 3);
    }

    @Before
    public void start() throws Exception {
        Emu.start();
        // inArchive is static, so it is reset in case an earlier test left an archive open.
        MidletHost.inArchive = false;
    }

    static byte[] zip(Object... nameAndData) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        // Arguments alternate name and data. Entries under 100 bytes are STORED, which
        // ZipOutputStream accepts only with size and CRC set first, while the 20000-byte text is
        // deflated, so both kinds of entry get read.
        for (int i = 0; i < nameAndData.length; i += 2) {
            byte[] d = (byte[]) nameAndData[i + 1];
            ZipEntry e = new ZipEntry((String) nameAndData[i]);
            if (d.length < 100) {
                CRC32 crc = new CRC32();
                crc.update(d);
                e.setMethod(ZipEntry.STORED);
                e.setSize(d.length);
                e.setCrc(crc.getValue());
            }
            z.putNextEntry(e);
            z.write(d);
            z.closeEntry();
        }
        z.close();
        return out.toByteArray();
    }

    static void put(String path, byte[] data) throws Exception {
        File f = new File(Emu.c, path);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }

    /** Selects the row and waits until the archive thread has filled the list. */
    static void openAndWait(String name, String rows) throws Exception {
        Emu.pick(name);
        Emu.key(-5);
        // Polls at most 100 times, 50 ms apart, then asserts so that a timeout reports the rows
        // actually shown.
        for (int i = 0; i < 100 && !rows.equals(Emu.rows()); i++)
            Thread.sleep(50);
        assertEquals(rows, Emu.rows());
    }

    @Test
    public void foldersAndNestedArchiveOpenAndClose() throws Exception {
        put("a1/t.zip", zip("d/e/big.txt", text, "d/s.txt", "ab".getBytes(), "in.zip",
            zip("x.txt", "x".getBytes())));
        ShellTest.open("c/");
        ShellTest.open("a1/");
        openAndWait("t.zip", "On a d/ in.zip");
        openAndWait("d/", "On a e/ s.txt");
        assertEquals("d/", MidletHost.browser.getTitle());
        openAndWait("e/", "On a big.txt");
        // Each back key leaves one level, so two of them return from e/ to the archive's top
        // listing.
        Emu.key(-7);
        Emu.key(-7);
        assertEquals("On a d/ in.zip", Emu.rows());
        openAndWait("in.zip", "On a x.txt");
        Emu.key(-7);
        assertEquals("On a d/ in.zip", Emu.rows());
        assertEquals("t.zip", MidletHost.browser.getTitle());
        Emu.key(-7);
        // Leaving the outer archive clears inArchive and lists the folder holding t.zip again.
        assertEquals(false, MidletHost.inArchive);
        assertEquals(".. t.zip", Emu.rows());
        assertEquals("c/a1/", MidletHost.browser.getTitle());
    }

    @Test
    public void extractedFolderHasTheSameBytesAgainInAnotherFolder() throws Exception {
        byte[] empty = new byte[0];
        byte[] t = zip("d/e/big.txt", text, "d/s.txt", "ab".getBytes(), "d/z", empty, "top", empty);
        // The second extraction makes the same inner folders again, under another folder.
        for (String dir : new String[] {"a2/", "a3/"}) {
            put(dir + "t.zip", t);
            Emu.reset();
            ShellTest.open("c/");
            ShellTest.open(dir);
            openAndWait("t.zip", "On a d/ top");
            openAndWait("d/", "On a e/ s.txt z");
            Emu.pick("s.txt");
            MidletHost.menuAction(Emu.item("Инфо"));
            Emu.sync();
            assertTrue(MessageCanvas.messageShowing);
            Emu.key('5');
            Emu.key(-7);
            Emu.pick("d/");
            // Only d/ is extracted, so its inner folder e/ and the empty entry z are written,
            // while the top-level entry "top" is not.
            MidletHost.menuAction(Emu.item("Извлечь"));
            File big = new File(Emu.c, dir + "d/e/big.txt");
            // Extraction runs apart from the test, so the loop waits until no progress is shown
            // and big.txt exists, for at most 100 checks.
            for (int i = 0; i < 100 && (MessageCanvas.progress != null || !big.exists()); i++)
                Thread.sleep(50);
            assertArrayEquals(text, Files.readAllBytes(big.toPath()));
            assertArrayEquals("ab".getBytes(), Files.readAllBytes(new File(Emu.c, dir + "d/s.txt").toPath()));
            assertEquals(0, new File(Emu.c, dir + "d/z").length());
            assertEquals(false, new File(Emu.c, dir + "top").exists());
            Emu.key(-7);
            assertEquals(".. d/ t.zip", Emu.rows());
        }
    }
}
