/*
 * Reads one method record from a class file stream and later prints it as source-like text. The
 * constructor reads the access flags, the name and the descriptor through the shared pool, then
 * walks the attributes. Code becomes a CodeAttribute that is given the LocalTable built from the
 * descriptor. Exceptions becomes an array of pool entries. Any other attribute is skipped by its
 * declared length. print rebuilds the header from the same pool and locals and adds any throws
 * clause. It then writes ';' when there is no Code, or a braced body that is replaced by a message
 * when failure is set.
 */
package unnamed;

import java.io.IOException;

final class MethodDeclaration {
    private ClassFile constantPool;
    private LocalTable locals;
    private AccessFlags accessFlags;
    PoolEntry name;
    private PoolEntry descriptor;
    private PoolEntry[] exceptions;
    CodeAttribute code;
    /**
     * Set outside this class; when it is non-null, print writes this message instead of the scope
     * and the body.
     */
    String failure;

    MethodDeclaration(DataReader input, ClassFile pool)
            throws IOException, ClassFormatException {
        constantPool = pool;

        accessFlags = new AccessFlags(input);
        name = pool.readPoolEntry(input);
        descriptor = pool.readPoolEntry(input);
        // flag 0x0008 marks a static method
        boolean isStatic = (accessFlags.modifiers & 8) > 0;
        // Built before the attributes are read so that the Code attribute can be given this table.
        locals = new LocalTable(pool, isStatic, descriptor.toString());
        int attrCount = input.readU2();
        for (int i = 0; i < attrCount; i++) {
            String attrName = pool.readPoolEntry(input).toString();
            // Read for every attribute to keep the stream aligned. Only the skip branch uses it,
            // because Code and Exceptions consume their own bytes.
            int attrLength = input.readInt();

            if (attrName.equals("Code")) {
                code = new CodeAttribute(input, pool, locals);
            } else if (attrName.equals("Exceptions")) {
                int exceptionCount = input.readU2();
                exceptions = new PoolEntry[exceptionCount];

                for (int j = 0; j < exceptionCount; j++) {
                    exceptions[j] = pool.readPoolEntry(input);
                }
            } else {
                System.out.println("Ignoring method attribute " + attrName);

                input.skip(attrLength);
            }
        }
        // When no attribute marked the table as present, initialize prepares it instead.
        if (!locals.hasTable) {
            locals.initialize();
        }
    }

    final void print(CodeWriter out) {
        MethodHeader methodHeader = new MethodHeader(name, descriptor, constantPool, locals);
        out.print("    ");
        out.print(accessFlags);
        out.print(methodHeader);

        // Non-null only after an Exceptions attribute; one with zero entries still prints a bare
        // throws.
        if (exceptions != null) {
            out.newLine();
            out.print("        throws ");

            for (int i = 0; i < exceptions.length; i++) {
                if (i != 0) {
                    out.print(", ");
                }
                out.print(exceptions[i]);
            }
        }
        // A method without a Code attribute, such as an abstract or native one, ends its
        // declaration with a semicolon.
        if (code == null) {
            out.println(";");
        } else {
            out.newLine();
            out.println("    {");

            // The table is read through code here, not through the locals field.
            LocalTable localTable = code.localTable;

            // Debug output, only when BytecodeProcessor.enabled is set: every local slot comes
            // before the body, and every exception handler's range follows it.
            if (BytecodeProcessor.enabled) {
                for (int i = 0; i < localTable.slots.size(); i++) {
                    ((Variable) localTable.slots.elementAt(i)).print(out, 2);
                }
            }
            if (failure != null) {
                // The analysis or the printing of this method failed.
                out.println("        // Ошибка декомпиляции метода " + name + ": " + failure);
            } else {
                if (localTable.scope != null) {
                    localTable.scope.print(out, 2, "method");
                }

                code.body.print(out, 2);
            }

            if (BytecodeProcessor.enabled) {
                for (int i = 0; i < code.exceptionTable.length; i++) {
                    ExceptionHandler exceptionHandler = code.exceptionTable[i];
                    out.println("// handle " + exceptionHandler.getTypeName() + " in " + exceptionHandler.startPc + "-"
                            + exceptionHandler.endPc + " at " + exceptionHandler.handlerPc);
                }
            }

            out.println("    }");
        }
    }
}
