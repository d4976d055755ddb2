/*
 * Checks the project's GBK and UTF-8 text decoding. A class-wide setup installs the 65536-byte
 * lookup table by reflection. The tests then run GBK and UTF-8 bytes through TextViewer's
 * detection and decoding, and call the GBK decoder on a cut character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class GbkDecoderTest {

    /** "".getClass() finds the MIDlet's resources only under MicroEmulator; here the test loads it. */
    @BeforeClass
    public static void loadTable() throws Exception {
        // readFully throws EOFException if the resource holds fewer than 65536 bytes, so a short
        // table fails setup instead of decoding wrongly.
        byte[] table = new byte[65536];
        new DataInputStream(GbkDecoderTest.class.getResourceAsStream("/chen/GBK")).readFully(table);
        Field f = GbkDecoder.class.getDeclaredField("gbkTable");
        f.setAccessible(true);
        // The field is static, so the target object is null.
        f.set(null, table);
    }

    @Test
    public void gbkTextDecodesThroughTheTable() throws UnsupportedEncodingException {
        String s = "中文 GBK 测试\n第二行";
        byte[] gbk = s.getBytes("GBK");
        // The GBK bytes must fail the UTF-8 check, so decode goes through the table.
        assertEquals(false, TextViewer.isUtf8(gbk));
        assertEquals(s, TextViewer.decode(gbk));
    }

    @Test
    public void utf8TextDecodesAcrossRunBoundaries() throws UnsupportedEncodingException {
        StringBuffer b = new StringBuffer("\ufeff");
        while (b.length() < 9000) {
            b.append("Привет, 世界! ");
        }
        byte[] utf8 = b.toString().getBytes("UTF-8");
        assertEquals(true, TextViewer.isUtf8(utf8));
        // The byte order mark is dropped; characters cut by the 4096-byte runs come out whole.
        assertEquals(b.toString().substring(1), TextViewer.decode(utf8));
    }

    @Test
    public void cutCharacterIsLeftForTheNextCall() throws UnsupportedEncodingException {
        byte[] gbk = "ab中".getBytes("GBK");
        char[] out = new char[10];
        // "ab中" is four GBK bytes; passing only three leaves out the second byte of 中, and the
        // call is expected to return 2 and leave 2 in the last slot of out.
        assertEquals(2, GbkDecoder.decodeGbk(gbk, 0, 3, out, 0));
        assertEquals(2, out[9]);
    }
}
