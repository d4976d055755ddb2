/*
 * Checks CodeReader's bytecode listing against the JDK's javap. The built BaseConverter class is
 * listed with CodeReader.list, and each listed instruction is reduced to offset, mnemonic and
 * operands. Then javap -c -p runs on the same file and its lines are rewritten into that same
 * three-part form. The two joined lists must be equal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;

import org.junit.Test;

public class CodeReaderTest {

    /** The listing of BaseConverter.class names the same instructions, operands and targets as javap -c. */
    @Test
    public void listingMatchesJavap() throws Exception {
        // Reads the class from the build output, so the main classes must be compiled before this
        // test runs.
        File file = new File("target/classes/unnamed/BaseConverter.class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodeReader.list(Files.readAllBytes(file.toPath()), out);
        List<String> mine = new ArrayList<String>();
        // Each match is one instruction: group 1 is the offset, then a two-digit hex opcode that
        // is skipped, group 2 is the mnemonic and group 3 is the rest of the line as operands.
        // ISO-8859-1 turns each byte into exactly one char.
        Matcher m = Pattern.compile("(?m)^ +(\\d+):  [0-9a-f]{2} (\\w+) ?([^\r\n]*)").matcher(out.toString("ISO-8859-1"));
        while (m.find()) {
            String name = m.group(2), operands = m.group(3);
            // CodeReader prints wide as a prefix, while the compared form puts _w on the mnemonic,
            // so "wide iload 300" becomes "iload_w 300".
            if (name.equals("wide")) {
                name = operands.substring(0, operands.indexOf(' ')) + "_w";
                operands = operands.substring(operands.indexOf(' ') + 1);
            }
            mine.add(m.group(1) + " " + name + " " + operands);
        }

        StringWriter javap = new StringWriter();
        ToolProvider.findFirst("javap").get().run(new PrintWriter(javap), new PrintWriter(new StringWriter()), "-c", "-p", file.getPath());
        List<String> expected = new ArrayList<String>();
        String[] lines = javap.toString().split("\n");
        // The trailing // text javap adds for constant-pool references is caught apart in group 4
        // and kept out of the comparison.
        Pattern insn = Pattern.compile("^ +(\\d+): (\\w+)\\s*(.*?)\\s*(//.*)?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher j = insn.matcher(lines[i]);
            if (!j.matches())
                continue;
            String operands = j.group(3).replaceAll(",\\s+", ", ");
            // A switch has only its opening brace on the instruction line. Following lines such as
            // "0: 28", "1: 36" and "default: 44" become "0: 28, 1: 36, default: 44". The inner
            // loop stops on the closing brace, and the outer loop's increment then steps past it.
            if (operands.startsWith("{")) {
                // switch: the pairs on the following lines, default last
                StringBuilder pairs = new StringBuilder();
                String dflt = "";
                for (i++; !lines[i].trim().equals("}"); i++) {
                    String[] kv = lines[i].trim().split(":\\s*");
                    if (kv[0].equals("default"))
                        dflt = "default: " + kv[1];
                    else
                        pairs.append(kv[0]).append(": ").append(kv[1]).append(", ");
                }
                operands = pairs + dflt;
            }
            expected.add(j.group(1) + " " + j.group(2) + " " + operands);
        }
        // Joining with newlines makes a mismatch show both whole listings.
        assertEquals(String.join("\n", expected), String.join("\n", mine));
    }
}
