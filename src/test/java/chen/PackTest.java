/*
 * Marks three files in one folder, runs the pack item from the file list menu, and reads the
 * resulting ZIP back with java.util.zip to compare every entry's bytes. The fixtures cover
 * compressible text, random bytes from a fixed seed and an empty file. The packing runs off the
 * event thread, so the test polls before opening the archive.
 */
package chen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

import unnamed.MessageCanvas;

/** Packing marked files from the file list menu. */
public class PackTest {
    /**
     * Writes a fixture under c/, making its folders, and returns the bytes for the later
     * comparison.
     */
    static byte[] put(String path, byte[] data) throws Exception {
        File f = new File(Emu.c, path);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        return data;
    }

    @Test
    public void markedFilesPackIntoZipInTheFolder() throws Exception {
        Emu.start();
        StringBuffer sb = new StringBuffer();
        // Repeating short lines until the text reaches at least 20000 chars, so deflate can more
        // than halve it, as the last checks demand.
        for (int i = 0; sb.length() < 20000; i++)
            sb.append("строка ").append(i % 97).append('\n');
        byte[] text = put("pk/a.txt", sb.toString().getBytes("UTF-8"));
        byte[] image = new byte[8000];
        new Random(3).nextBytes(image);
        put("pk/b.png", image);
        put("pk/e.dat", new byte[0]);

        Emu.pick("c/");
        Emu.key(-5);
        Emu.pick("pk/");
        Emu.key(-5);
        // Menu item 3 turns marking on, and -5 on each picked row then marks it.
        Emu.key(-6, '3');
        for (String n : new String[] {"a.txt", "b.png", "e.dat"}) {
            Emu.pick(n);
            Emu.key(-5);
        }
        Emu.key(-6);
        while (!MidletHost.MENU[MidletHost.browser.menu.selected].equals("Упаковать в ZIP"))
            Emu.key(-2);
        Emu.key(-5);

        File zip = new File(Emu.c, "pk/a.zip");
        // Up to 200 polls of 50 ms. It is done once the progress bar is gone and the archive has
        // passed 100 bytes.
        for (int i = 0; i < 200 && (MessageCanvas.progress != null || zip.length() < 100); i++)
            Thread.sleep(50);
        Emu.sync();
        assertTrue(Emu.rows(), Emu.rows().contains("a.zip"));
        ZipFile zf = new ZipFile(zip);
        String[] names = {"a.txt", "b.png", "e.dat"};
        byte[][] data = {text, image, new byte[0]};
        for (int i = 0; i < 3; i++) {
            ZipEntry e = zf.getEntry(names[i]);
            InputStream in = zf.getInputStream(e);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0)
                back.write(b);
            assertArrayEquals(names[i], data[i], back.toByteArray());
        }
        assertTrue(zf.getEntry("a.txt").getCompressedSize() < text.length / 2);
        assertEquals(3, zf.size());
        zf.close();
    }
}
