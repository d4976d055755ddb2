/*
 * Round-trips a small class through BytecodeProcessor. Flow is compiled with javac for release 7,
 * and its class bytes are turned back into Java source. That source is compiled again, and the
 * string returned by Flow.run must be the same from both builds. The produced source is the
 * message of each assertion, so a failure shows it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.spi.ToolProvider;

import org.junit.Test;

public class ControlFlowTest {

    /**
     * f covers nested conditions, loops with labelled break and continue, a ternary and a throw,
     * while g is a search loop. Traced: g({3,0,1,5}, 2) misses at m = 0, matches d[1..2] = 0,1 at
     * m = 1 and returns 101. g({3,0,2,5}, 2) misses at m = 0, 1 and 2, leaves the loop at m = 3
     * and returns -3. f(3, 3, null, 0, 0) returns -1 from the null check.
     */
    static final String SOURCE = "public class Flow {\n"
        + "  static int f(int a, int b, String s, long l, double d) {\n"
        + "    int r = 0;\n"
        + "    if (a > b) r = 1;\n"
        + "    if (a == 3) { r += 2; } else { r -= 5; }\n"
        + "    if (s == null) return -1;\n"
        + "    if (a > 0 && b < 10 || l > 5L) r *= 3;\n"
        + "    if (d <= 1.5) r--; else if (d > 7) r += 7; else r += 9;\n"
        + "    int i = 0;\n"
        + "    while (i < a && r < 1000) { r += i * b; i++; }\n"
        + "    int[] t = {a, b, 3};\n"
        + "    r += a > b ? t[0] : t[1] + t[2];\n"
        + "    for (int m = 0; m < b; m++) { if (m % 3 == 0) continue; for (int q = m; q < b; q += 2) { if (q == 7) continue; if (q > 9) break; r += q; } r++; }\n"
        + "    int k = 0;\n"
        + "    do { r += k; k += 2; } while (k < a);\n"
        + "    outer: while (k > 0) {\n"
        + "      int j = 0;\n"
        + "      while (j < 5) { j++; if (j == k) break outer; if (j == 2) { k--; continue outer; } if (r > 99) break; r++; }\n"
        + "      k--;\n"
        + "    }\n"
        + "    if (s.length() > 5) throw new IllegalArgumentException(s);\n"
        + "    return r;\n"
        + "  }\n"
        + "  static int g(int[] d, int n) {\n"
        + "    int m = 0;\n"
        + "    boolean miss = false;\n"
        + "    while (m < d.length - 1) {\n"
        + "      miss = false;\n"
        + "      for (int i = 0; i < n; i++) { if (d[m + i] != i) { miss = true; break; } }\n"
        + "      if (miss) { m++; continue; }\n"
        + "      m += 100;\n"
        + "      break;\n"
        + "    }\n"
        + "    return miss ? -m : m;\n"
        + "  }\n"
        + "  static String run() { return f(1, 2, \"a\", 3, 1) + \" \" + f(5, 2, \"b\", 9, 8) + \" \" + f(-9, 30, \"\", 0, 3) + \" \" + f(3, 3, null, 0, 0)\n"
        + "    + \" \" + g(new int[] {3, 0, 1, 5}, 2) + \" \" + g(new int[] {3, 0, 2, 5}, 2); }\n"
        + "}\n";

    static Object run(File dir) throws Exception {
        // A null parent leaves only the bootstrap classes, so each Flow comes from its own folder
        // and the two builds do not clash.
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        java.lang.reflect.Method m = loader.loadClass("Flow").getDeclaredMethod("run");
        // run is package-private, so it needs setAccessible before invoke.
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** if/else, && and ||, while, for and do-while with break and continue, a ternary, an array initialiser, throw and a search loop left by break after its jump back decompile to Java that computes the same. */
    @Test
    public void branchesAndLoopsDecompileToJava() throws Exception {
        File orig = Files.createTempDirectory("flow").toFile();
        File back = Files.createTempDirectory("flow").toFile();
        ToolProvider javac = ToolProvider.findFirst("javac").get();
        Files.write(new File(orig, "Flow.java").toPath(), SOURCE.getBytes());
        // Release 7 makes javac build string concatenation from StringBuilder calls rather than
        // invokedynamic.
        assertEquals(0, javac.run(System.out, System.err, "--release", "7", "-nowarn", "-d", orig.getPath(), new File(orig, "Flow.java").getPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BytecodeProcessor("Flow", false, false).process(Files.readAllBytes(new File(orig, "Flow.class").toPath()), true, out);
        String text = out.toString("UTF-8");
        Files.write(new File(back, "Flow.java").toPath(), out.toByteArray());
        // The second compile uses the default release; a non-zero exit means the produced source
        // does not compile.
        assertEquals(text, 0, javac.run(System.out, System.err, "-nowarn", "-d", back.getPath(), new File(back, "Flow.java").getPath()));
        assertEquals(text, run(orig), run(back));
    }
}
