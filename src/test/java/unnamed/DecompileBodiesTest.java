package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Method bodies: a class compiled for Java 7 (if/else, loops with break and continue, switch,
 * try/catch/finally, synchronized, ternaries, concatenation, +=, ++, boolean and char locals,
 * arrays and an initialiser) decompiles to Java that compiles and computes the same.
 */
public class DecompileBodiesTest {

    /**
     * run mixes every construct into one string, so a wrong branch, loop exit or operator anywhere
     * changes the result. With n = -1, pick takes the default case, since -1 % 4 is -1 in Java,
     * and returns 1. parse("x") catches the NumberFormatException, and the finally block turns -1
     * into 0.
     */
    static final String SOURCE = "public class Chk {\n"
        + "  int total; long big; static int[] primes = {2, 3, 5, 7};\n"
        + "  void bump(int x) { synchronized (this) { total += x; } }\n"
        + "  static int pick(int n) { switch (n % 4) { case 0: return 7; case 1: case -2: n += 5; break; default: n = -n; } return n; }\n"
        + "  static int parse(String s) { int r = 0; try { r = Integer.parseInt(s); } catch (NumberFormatException e) { r = -1; } finally { r++; } return r; }\n"
        + "  Chk(boolean on, char c) { total = on ? c : -c; }\n"
        + "  public static String run(int n) {\n"
        + "    Chk k = new Chk(n > 2, 'c');\n"
        + "    int[] a = new int[n + 2];\n"
        + "    boolean odd = false; char ch = 'a';\n"
        + "    String s = \"\";\n"
        + "    for (int i = 0; i < n; i++) {\n"
        + "      if (i == 3) continue;\n"
        + "      if (k.total > 1000) break;\n"
        + "      a[i++] += i; odd = !odd; ch++;\n"
        + "      for (int j = 0; j < i; j++) { if (j > 4) break; k.total += j * 2; }\n"
        + "    }\n"
        + "    k.bump(n); s += pick(n) + \":\" + parse(\"\" + n) + parse(\"x\") + primes[n & 3];\n"
        + "    int q = 0; while (true) { q += 2; if (q > n) break; q--; }\n"
        + "    int w = n + q % 3;\n"
        + "    while (w > 0 && !odd) { w -= 3; k.big++; }\n"
        + "    do { s = s + w + ','; w++; } while (w < 2);\n"
        + "    if (n % 2 == 0 || n > 7) s += \"e\"; else if (n < 0) s += \"neg\"; else s += \"o\";\n"
        + "    return s + k.total + \"/\" + k.big + \"/\" + a[0] + ch + odd + (w > 1 ? \"big\" : \"small\");\n"
        + "  }\n"
        + "}\n";

    /**
     * Each call makes a new loader with a null parent, so each folder's Chk is loaded by itself
     * and not from the test classpath.
     */
    static String run(File dir, int n) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        Method m = loader.loadClass("Chk").getMethod("run", int.class);
        return (String) m.invoke(null, n);
    }

    /** Compiles Chk for the release, with the extra options (such as -g), into a new folder. */
    static File compile(String source, String release, String... options) throws Exception {
        File dir = Files.createTempDirectory("bodies").toFile();
        File f = new File(dir, "Chk.java");
        Files.write(f.toPath(), source.getBytes("UTF-8"));
        // Options go first, then the six fixed arguments: compile(src, "8", "-g") gives -g
        // --release 8 -nowarn -d dir dir/Chk.java.
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        String[] fixed = {"--release", release, "-nowarn", "-d", dir.getPath(), f.getPath()};
        System.arraycopy(fixed, 0, args, options.length, fixed.length);
        // A compile error fails the test, with the source as the message.
        assertTrue(source, ToolProvider.getSystemJavaCompiler().run(null, null, null, args) == 0);
        return dir;
    }

    @Test
    public void decompiledClassComputesTheSame() throws Exception {
        File original = compile(SOURCE, "7");
        String java = DecompilerTest.decompile(Files.readAllBytes(new File(original, "Chk.class").toPath()));
        // The original is built for release 7 and the produced text for release 8, so the text
        // must also be valid Java for the newer release.
        File again = compile(java, "8");
        // n takes -1, 2, 5, 8 and 11, which reaches the negative, even and odd branches and both
        // sides of n > 7.
        for (int n = -1; n < 12; n += 3)
            assertEquals(java, run(original, n), run(again, n));
    }

    /**
     * continue in do-while and in while (true), return inside try/finally, (int) casts on char, byte
     * and short arguments, and a 40-term concatenation (its time once doubled per term).
     */
    @Test(timeout = 60000)
    public void continueFinallyCastsAndLongConcatenation() throws Exception {
        // Builds "p0" + s + "p1" + s and so on up to "p19" + s, a 40-operand concatenation. The
        // 60-second timeout bounds how long its handling may take.
        StringBuilder cat = new StringBuilder("\"p0\" + s");
        for (int i = 1; i < 20; i++)
            cat.append(" + \"p" + i + "\" + s");
        // p has int, char and byte overloads, so an (int) cast lost in the produced source would
        // print "c" or "b" instead of "i". The last (int) prints the character code of the digit
        // rather than the digit itself.
        String source = "public class Chk {\n"
            + "  static String cat(String s) { return " + cat + "; }\n"
            + "  static int doCont(int k) { do { k++; if (k == 2) continue; k++; } while (k < 9); return k; }\n"
            + "  static int whileTrue(int k) { int s = 0; while (true) { k++; if (k == 2) continue; if (k > 5) break; s += k; } return s; }\n"
            + "  static int fin(int k, StringBuffer b) { try { if (k > 1) return 2; k = 5; } finally { b.append('f'); } return k; }\n"
            + "  static String p(int i) { return \"i\"; } static String p(char c) { return \"c\"; } static String p(byte b) { return \"b\"; }\n"
            + "  public static String run(int n) { StringBuffer b = new StringBuffer(); String s = \"A\" + n; byte y = (byte) n;\n"
            + "    return cat(s) + doCont(n) + whileTrue(n) + fin(n, b) + b + p((int) s.charAt(0)) + p((int) y) + (int) s.charAt(1); }\n"
            + "}\n";
        // The same source is built for release 7 and for release 8, and each build is checked on
        // its own.
        for (String release : new String[] {"7", "8"}) {
            File original = compile(source, release);
            String java = DecompilerTest.decompile(Files.readAllBytes(new File(original, "Chk.class").toPath()));
            File again = compile(java, "8");
            // For n from 0 to 3, doCont skips its second increment when k reaches 2. fin returns 2
            // for n above 1 and otherwise falls through with k = 5. The finally block appends f in
            // both cases.
            for (int n = 0; n < 4; n++)
                assertEquals(java, run(original, n), run(again, n));
        }
    }

    /** Class version 45 from junit 3.8.1: jsr/ret finally, synchronized, StringBuffer concatenation. */
    @Test
    public void junit381CompilesAgainstItsJar() throws Exception {
        // Copied there by the build (maven-dependency-plugin).
        File jar = new File("target/testjars/junit-3.8.1.jar");
        File dir = Files.createTempDirectory("junit381").toFile();
        String[] names = {"junit/framework/TestCase", "junit/framework/TestResult", "junit/runner/BaseTestRunner"};
        String[] args = new String[names.length + 5];
        // The five fixed arguments fill args[0..4]; each produced source is then written under its
        // package path and appended from index 5.
        args[0] = "-nowarn";
        args[1] = "-cp";
        args[2] = jar.getPath();
        args[3] = "-d";
        args[4] = dir.getPath();
        ZipFile zip = new ZipFile(jar);
        for (int i = 0; i < names.length; i++) {
            // Each class is read straight from its jar entry.
            InputStream in = zip.getInputStream(zip.getEntry(names[i] + ".class"));
            String java = DecompilerTest.decompile(in.readAllBytes());
            File f = new File(dir, names[i] + ".java");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), java.getBytes("UTF-8"));
            args[i + 5] = f.getPath();
        }
        zip.close();
        // With the jar on the classpath, the three sources resolve the rest of junit from its
        // class files.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    /** With -g: a catch variable the table leaves out, and a catch after a try that returns. */
    @Test
    public void catchesCompiledWithDebugInfo() throws Exception {
        // In the first try the catch variable is never read, and the second try returns from both
        // its try and its catch. With n = 5, f("5") closes the reader, sets r = 1 and returns 6.
        // f("") fails in open and then in parseInt. f("x") opens and closes, then fails in
        // parseInt.
        String source = "public class Chk {\n"
            + "  static java.io.Closeable open(String p) throws java.io.IOException { if (p.isEmpty()) throw new java.io.IOException(); return new java.io.StringReader(p); }\n"
            + "  static int f(String p) {\n"
            + "    int r = 0;\n"
            + "    try { java.io.Closeable c; (c = open(p)).close(); r = 1; } catch (java.io.IOException e) {}\n"
            + "    try { return r + Integer.parseInt(p); } catch (NumberFormatException e) { return r - e.getMessage().length(); }\n"
            + "  }\n"
            + "  public static String run(int n) { return f(\"\" + n) + \",\" + f(\"\") + \",\" + f(\"x\"); }\n"
            + "}\n";
        // -g keeps local variable names and their ranges in the class file.
        File original = compile(source, "8", "-g");
        String java = DecompilerTest.decompile(Files.readAllBytes(new File(original, "Chk.class").toPath()));
        assertEquals(java, run(original, 5), run(compile(java, "8"), 5));
    }

    /** With -g: locals of one name in one block (sibling loops, case groups, another type). */
    @Test
    public void localsOfOneNameCompiledWithDebugInfo() throws Exception {
        // s, two loops with i, two case blocks with t, and e as both a String loop variable and a
        // caught exception all share names within one method.
        String source = "public class Chk {\n"
            + "  public static String run(int n) {\n"
            + "    int s = 0;\n"
            + "    for (int i = 0; i < n; i++) s += i;\n"
            + "    for (int i = n; i > 0; i--) s += i * 2;\n"
            + "    switch (n % 3) { case 0: { int t = n * 3; s += t; break; } case 1: { int t = n - 7; s -= t; break; } }\n"
            + "    for (String e = \"a\"; e.length() < n; e += \"b\") s++;\n"
            + "    try { s += Integer.parseInt(\"x\" + n); } catch (NumberFormatException e) { s += e.getMessage().length(); }\n"
            + "    return \"\" + s;\n"
            + "  }\n"
            + "}\n";
        File original = compile(source, "8", "-g");
        String java = DecompilerTest.decompile(Files.readAllBytes(new File(original, "Chk.class").toPath()));
        File again = compile(java, "8");
        // n of 3, 4 and 5 gives n % 3 of 0, 1 and 2, so both case blocks and the path with no
        // matching case all run.
        for (int n = 3; n < 6; n++)
            assertEquals(java, run(original, n), run(again, n));
    }
}
