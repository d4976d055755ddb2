package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/** Class bytes in, Java declarations out: package, imports, header, fields with values, method headers. */
public class DecompilerTest {

    static final String CONSTS = "package chk.sub;\n"
        + "public interface Consts extends Runnable {\n"
        + "  boolean B = true; char C = 'x'; char NL = '\\n'; byte BY = -5; short SH = 300; int I = -7;\n"
        + "  long L = 1234567890123L; float F = 1.5f; float NAN = Float.NaN; double D = 2.25;\n"
        + "  double INF = Double.NEGATIVE_INFINITY; String S = \"a\\\"b\\u0416\";\n"
        + "  java.util.Vector v(int[] a, long[] b, double d, String[][] s) throws java.io.IOException;\n"
        + "}\n";
    /**
     * Abs extends a library class and implements Consts, so its text needs imports for both. It
     * also carries transient, volatile, synchronized, native and abstract members.
     */
    static final String ABS = "package chk.sub;\n"
        + "import java.util.Hashtable;\n"
        + "public abstract class Abs extends java.io.InputStream implements Consts {\n"
        + "  protected static final int K = 7;\n"
        + "  private transient volatile int counter;\n"
        + "  static Hashtable table;\n"
        + "  protected abstract Hashtable[] tables(char c, boolean z, float f);\n"
        + "  synchronized void sync() { counter++; }\n"
        + "  native void nat(long[] a, int b);\n"
        + "}\n";

    static String decompile(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BytecodeProcessor("X", false, false).process(data, true, out);
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * names and sources are parallel arrays: each source is written into dir under its name and
     * passed to javac. -d places class files in folders by package, such as chk/sub/Consts.class.
     * True means javac exited with 0.
     */
    static boolean compile(File dir, String[] names, String[] sources) throws Exception {
        String[] args = new String[names.length + 4];
        args[0] = "--release";
        args[1] = "7";
        args[2] = "-d";
        args[3] = dir.getPath();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), sources[i].getBytes("UTF-8"));
            args[i + 4] = f.getPath();
        }
        return ToolProvider.getSystemJavaCompiler().run(null, null, null, args) == 0;
    }

    @Test
    public void declarationsCompileAgain() throws Exception {
        File dir = Files.createTempDirectory("decomp").toFile();
        assertTrue(compile(dir, new String[] {"Consts.java", "Abs.java"}, new String[] {CONSTS, ABS}));
        String consts = decompile(Files.readAllBytes(new File(dir, "chk/sub/Consts.class").toPath()));
        String abs = decompile(Files.readAllBytes(new File(dir, "chk/sub/Abs.class").toPath()));
        // The expectations fix the output form: NaN and infinity as divisions, an upper-case F
        // suffix, parameter names made from their types such as an1 and aastring, and each brace
        // on its own line.
        String[] expected = {"package chk.sub;", "import java.util.Vector;", "public interface Consts extends Runnable\r\n{",
            "boolean B = true;", "char C = 'x';", "char NL = '\\n';", "byte BY = -5;", "short SH = 300;", "int I = -7;",
            "long L = 1234567890123L;", "float F = 1.5F;", "float NAN = (0.0F / 0.0F);", "double D = 2.25;",
            "double INF = (-1.0 / 0.0);", "String S = \"a\\\"b\\u0416\";",
            "    public abstract Vector v(int[] an1, long[] an2, double d, String[][] aastring)\r\n        throws IOException;"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(expected[i] + " in\n" + consts, consts.indexOf(expected[i]) >= 0);
        // The modifiers come back as volatile transient though the source has transient volatile.
        // javac's implicit no-argument constructor appears as public Abs().
        String[] expectedAbs = {"import java.io.InputStream;", "import java.util.Hashtable;",
            "public abstract class Abs extends InputStream implements Consts\r\n{", "protected static final int K = 7;",
            "private volatile transient int counter;", "    static Hashtable table;",
            "protected abstract Hashtable[] tables(char ch, boolean flag, float f);", "    public Abs()\r\n    {",
            "    synchronized void sync()\r\n    {", "native void nat(long[] an, int i);"};
        for (int i = 0; i < expectedAbs.length; i++)
            assertTrue(expectedAbs[i] + " in\n" + abs, abs.indexOf(expectedAbs[i]) >= 0);
        File again = Files.createTempDirectory("decomp").toFile();
        // Both texts are compiled in one run because Abs implements Consts.
        assertTrue(consts + abs, compile(again, new String[] {"Consts.java", "Abs.java"}, new String[] {consts, abs}));
    }

    /**
     * Body chains this(2) and uses pre and post increments and compound assignment on locals,
     * fields and array elements. It also has char +=, two catches and a try that returns.
     * parse(null) reaches the NumberFormatException catch, since Integer.parseInt(null) throws
     * one. The NullPointerException from s.length() is then caught, so it returns "nfe".
     */
    static final String BODY = "package chk;\n"
        + "public class Body {\n"
        + "  int a; static String s = \"v\"; int[] arr = new int[3];\n"
        + "  Body() { this(2); }\n"
        + "  Body(int a) { this.a = a; }\n"
        + "  static int calc(int x, long y, double d) { int z = x * 2 + 1; long w = y - z; z += 3; z++;\n"
        + "    int q = z++; int r = ++z; d *= 2.5; String t = \"n=\" + z + s; return (int) (z + w + q + r + d) + t.length(); }\n"
        + "  int fields() { a += 2; a++; arr[1] = a; arr[2] += 4; arr[0]--; int b = arr[1]++ + arr[2]; return b + a + arr[0]; }\n"
        + "  static char next(char c) { char d = c; d += 1; return d; }\n"
        + "  static boolean same(boolean b) { return b; }\n"
        + "  static String parse(String s) { String t = \"x\"; try { t = \"\" + Integer.parseInt(s); } catch (NumberFormatException e) {\n"
        + "    t = \"nfe\"; } catch (RuntimeException e) { t = e.getMessage(); } try { return t + s.length(); } catch (NullPointerException e) { } return t; }\n"
        + "  public static String run() { java.util.Vector v = new java.util.Vector(); v.addElement(new Body());\n"
        + "    return calc(3, 10L, 1.5) + \" \" + ((Body) v.elementAt(0)).fields() + next('a') + same(true) + s + parse(\"12\") + parse(\"z\") + parse(null); }\n"
        + "}\n";

    static String run(File dir) throws Exception {
        // A null parent keeps chk.Body from being found anywhere but dir.
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, null);
        return (String) loader.loadClass("chk.Body").getMethod("run").invoke(null);
    }

    @Test
    public void bodiesRunAlike() throws Exception {
        File dir = Files.createTempDirectory("decomp").toFile();
        assertTrue(compile(dir, new String[] {"Body.java"}, new String[] {BODY}));
        String body = decompile(Files.readAllBytes(new File(dir, "chk/Body.class").toPath()));
        // Requires the constructor call this(2) on an eight-space-indented line and at least one
        // ++ somewhere in the text.
        assertTrue(body, body.indexOf("        this(2);\r\n") > 0 && body.indexOf("++") > 0);
        File again = Files.createTempDirectory("decomp").toFile();
        assertTrue(body, compile(again, new String[] {"Body.java"}, new String[] {body}));
        assertEquals(run(dir), run(again));
    }

    @Test
    public void projectClassesGiveEveryMethodHeader() throws Exception {
        // Project classes taken from the test's own classpath. The expected headers differ: an
        // interface for KeyHandler and a final class for DoubleStack.
        Class[] classes = {KeyHandler.class, DoubleStack.class};
        for (int c = 0; c < classes.length; c++) {
            InputStream in = classes[c].getResourceAsStream(classes[c].getSimpleName() + ".class");
            // The buffer is sized from available() and filled by readFully, which throws if fewer
            // bytes arrive.
            byte[] data = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(data);
            String text = decompile(data);
            assertTrue(text, text.startsWith("package unnamed;\r\n"));
            assertTrue(text, text.indexOf(c == 0 ? "public interface KeyHandler\r\n{\r\n    public abstract void update();"
                : "public final class DoubleStack\r\n{\r\n") > 0);
            Method[] methods = classes[c].getDeclaredMethods();
            // Each declared method's name must appear after a space and before an opening
            // parenthesis.
            for (int i = 0; i < methods.length; i++)
                assertTrue(methods[i] + " in\n" + text, text.indexOf(" " + methods[i].getName() + "(") > 0);
            // a stream that fails to take the text fails the call
            try {
                // Every write on this stream throws IOException, and process must let that out as
                // a RuntimeException. The assertTrue(false) below throws AssertionError, which the
                // catch does not take, so a process that returns normally fails the test.
                new BytecodeProcessor("X", false, false).process(data, true, new java.io.OutputStream() {
                    public void write(int b) throws java.io.IOException {
                        throw new java.io.IOException("full");
                    }
                });
                assertTrue("write error swallowed", false);
            } catch (RuntimeException e) {
            }
        }
    }

    /** Older compilers load x first and swap it behind the new buffer: x = x + a + "!" as aload, new, swap, append... */
    @Test
    public void swappedAppendBecomesPlusAssign() throws Exception {
        // The Base64 text is decoded into class bytes, and the output must hold the two statements
        // at an eight-space indent.
        String text = decompile(java.util.Base64.getDecoder().decode(SWAPPED));
        assertTrue(text, text.indexOf("        string1 += string2 + \"!\";\r\n        return string1;") > 0);
    }

    /**
     * Class file bytes in Base64, kept inline in the test.
     */
    static final String SWAPPED = "yv66vgADAC0AGAEAAVMHAAEBABBqYXZhL2xhbmcvT2JqZWN0BwADAQABZgEAOChMamF2YS9sYW5nL1N0cmluZztMamF2YS9sYW5n"
        + "L1N0cmluZzspTGphdmEvbGFuZy9TdHJpbmc7AQAWamF2YS9sYW5nL1N0cmluZ0J1ZmZlcgcABwEABjxpbml0PgEAAygpVgwACQAK"
        + "CgAIAAsBAAZhcHBlbmQBACwoTGphdmEvbGFuZy9TdHJpbmc7KUxqYXZhL2xhbmcvU3RyaW5nQnVmZmVyOwwADQAOCgAIAA8BAAEh"
        + "CAARAQAIdG9TdHJpbmcBABQoKUxqYXZhL2xhbmcvU3RyaW5nOwwAEwAUCgAIABUBAARDb2RlACEAAgAEAAAAAAABAAgABQAGAAEA"
        + "FwAAACcAAwACAAAAGyq7AAhZtwAMX7YAECu2ABASErYAELYAFksqsAAAAAAAAA==";

}
