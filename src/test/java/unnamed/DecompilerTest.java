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

    static boolean compile(File dir, String[] names, String[] sources) throws Exception {
        String[] args = new String[names.length + 4];
        args[0] = "--release";
        args[1] = "8";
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
        String[] expected = {"package chk.sub;", "import java.util.Vector;", "public interface Consts extends Runnable\r\n{",
            "boolean B = true;", "char C = 'x';", "char NL = '\\n';", "byte BY = -5;", "short SH = 300;", "int I = -7;",
            "long L = 1234567890123L;", "float F = 1.5F;", "float NAN = (0.0F / 0.0F);", "double D = 2.25;",
            "double INF = (-1.0 / 0.0);", "String S = \"a\\\"b\\u0416\";",
            "    public abstract Vector v(int[] an1, long[] an2, double d, String[][] aastring)\r\n        throws IOException;"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(expected[i] + " in\n" + consts, consts.indexOf(expected[i]) >= 0);
        String[] expectedAbs = {"import java.io.InputStream;", "import java.util.Hashtable;",
            "public abstract class Abs extends InputStream implements Consts\r\n{", "protected static final int K = 7;",
            "private volatile transient int counter;", "    static Hashtable table;",
            "protected abstract Hashtable[] tables(char ch, boolean flag, float f);", "    public Abs()\r\n    {",
            "    synchronized void sync()\r\n    {", "native void nat(long[] an, int i);"};
        for (int i = 0; i < expectedAbs.length; i++)
            assertTrue(expectedAbs[i] + " in\n" + abs, abs.indexOf(expectedAbs[i]) >= 0);
        // Abs has bodies (its constructor, sync), which the rewrite rules of part 3 turn into Java
        File again = Files.createTempDirectory("decomp").toFile();
        assertTrue(consts, compile(again, new String[] {"Consts.java"}, new String[] {consts}));
    }

    @Test
    public void projectClassesGiveEveryMethodHeader() throws Exception {
        Class[] classes = {KeyHandler.class, DoubleStack.class};
        for (int c = 0; c < classes.length; c++) {
            InputStream in = classes[c].getResourceAsStream(classes[c].getSimpleName() + ".class");
            byte[] data = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(data);
            String text = decompile(data);
            assertTrue(text, text.startsWith("package unnamed;\r\n"));
            assertTrue(text, text.indexOf(c == 0 ? "public interface KeyHandler\r\n{\r\n    public abstract void update();"
                : "public final class DoubleStack\r\n{\r\n") > 0);
            Method[] methods = classes[c].getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
                assertTrue(methods[i] + " in\n" + text, text.indexOf(" " + methods[i].getName() + "(") > 0);
        }
    }

    @Test
    public void notAClassFileGivesNoText() throws Exception {
        assertEquals("", decompile("PK\003\004 not a class".getBytes()));
    }
}
