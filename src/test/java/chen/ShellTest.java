package chen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The file list as the user drives it with keys. */
public class ShellTest {
    @Before
    public void start() throws Exception {
        Emu.start();
    }

    static void write(String path, int size) throws Exception {
        File f = new File(Emu.c, path);
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(new byte[size]);
        o.close();
    }

    @Test
    public void rootsListedAndFolderOpens() throws Exception {
        write("a.txt", 3);
        assertEquals(".. c/ e/", Emu.rows());
        Emu.pick("c/");
        Emu.key(-5);
        assertEquals("c/", MidletHost.currDirName);
        assertEquals(".. a.txt", Emu.rows());
    }
}
