package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.spi.ToolProvider;

import org.junit.Test;

public class StraightBodyTest {

    static final String SOURCE = "public class Flat {\n"
        + "  int f; static int[] t = new int[3]; static long g;\n"
        + "  int calc(int a, long b, String s) {\n"
        + "    int x = a * 3 + 7;\n"
        + "    long y = b << 2 ^ x;\n"
        + "    f = x - a / 2;\n"
        + "    t[x % 3] = f;\n"
        + "    g = y + s.length();\n"
        + "    StringBuffer sb = new StringBuffer(s);\n"
        + "    sb.append(x);\n"
        + "    double d = Math.sqrt(x) * -1.5;\n"
        + "    char c = s.charAt(0);\n"
        + "    int[][] m = new int[2][3];\n"
        + "    m[1][2] = (int) y;\n"
        + "    return x + t.length + (int) d + c + sb.length() + m[1][2] + (int) g - f;\n"
        + "  }\n"
        + "}\n";

    static Object run(File dir, int a) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        Class<?> c = loader.loadClass("Flat");
        Method m = c.getDeclaredMethod("calc", int.class, long.class, String.class);
        m.setAccessible(true);
        return m.invoke(c.getDeclaredConstructor().newInstance(), a, 5L - a, "xy" + a);
    }

    /** A method without branches decompiles to Java statements that compile and compute the same. */
    @Test
    public void bodyWithoutBranchesIsJava() throws Exception {
        File orig = Files.createTempDirectory("flat").toFile();
        File back = Files.createTempDirectory("flat").toFile();
        ToolProvider javac = ToolProvider.findFirst("javac").get();
        Files.write(new File(orig, "Flat.java").toPath(), SOURCE.getBytes());
        assertEquals(0, javac.run(System.out, System.err, "--release", "7", "-nowarn", "-d", orig.getPath(), new File(orig, "Flat.java").getPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BytecodeProcessor("Flat", false, false).process(Files.readAllBytes(new File(orig, "Flat.class").toPath()), true, out);
        String text = out.toString("UTF-8");
        Files.write(new File(back, "Flat.java").toPath(), out.toByteArray());
        assertEquals(text, 0, javac.run(System.out, System.err, "-nowarn", "-d", back.getPath(), new File(back, "Flat.java").getPath()));
        for (int a = -2; a < 3; a++)
            assertEquals(text, run(orig, a), run(back, a));
    }
}
