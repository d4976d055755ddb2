package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Line writer for the decompiled source. Each char goes out as one byte, so Utf8 names, which keep
 * their bytes as chars, come out as UTF-8.
 */
final class CodeWriter {
    OutputStream out;
    IOException error;

    CodeWriter(OutputStream out) {
        this.out = out;
    }

    final void print(Object o) {
        String s = String.valueOf(o);
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // chars above a byte come from this program's own text: written as UTF-8
                if (c > 0x7ff) {
                    out.write(0xe0 | c >> 12);
                    out.write(0x80 | c >> 6 & 0x3f);
                    out.write(0x80 | c & 0x3f);
                } else if (c > 0xff) {
                    out.write(0xc0 | c >> 6);
                    out.write(0x80 | c & 0x3f);
                } else {
                    out.write(c);
                }
            }
        } catch (IOException e) {
            error = e;
        }
    }

    final void println(Object o) {
        print(o);
        newLine();
    }

    final void newLine() {
        print("\r\n");
    }

    final void writeConstant(PoolEntry constant) {
        print(constant);
    }

    /**
     * Prints the first declaration of the scope, as a catch clause's variable, and takes it out
     * of the scope.
     */
    final void printDeclaration(Scope scope) {
        int k = 0;
        // the variable stored first in the clause, not one its body declares
        for (int i = 0; i < scope.declarations.size(); i++) {
            if (((Variable) scope.declarations.elementAt(i)).pc() < ((Variable) scope.declarations.elementAt(k)).pc()) {
                k = i;
            }
        }
        Variable v = (Variable) scope.declarations.elementAt(k);
        scope.declarations.removeElementAt(k);
        print(v.at(v.pc()).toLocal());
    }
}
