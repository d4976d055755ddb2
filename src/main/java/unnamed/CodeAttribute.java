package unnamed;

import java.io.IOException;

/**
 * A method's Code attribute: stack and locals sizes, the code bytes, the exception table and the
 * LocalVariableTable; other attributes (LineNumberTable, StackMap, ...) are skipped.
 */
final class CodeAttribute {
    int maxStack;
    int maxLocals;
    byte[] bytecode;
    ExceptionHandler[] exceptionTable;
    LocalTable localTable;
    // the structured method body, printed by MethodDeclaration
    Instruction body;

    CodeAttribute(DataReader reader, ConstantPool pool, LocalTable table) throws IOException {
        localTable = table;
        maxStack = reader.readU2();
        maxLocals = reader.readU2();
        bytecode = new byte[reader.readInt()];
        reader.readFully(bytecode);
        exceptionTable = new ExceptionHandler[reader.readU2()];
        for (int i = 0; i < exceptionTable.length; i++) {
            exceptionTable[i] = new ExceptionHandler(reader, pool);
        }
        int count = reader.readU2();
        for (int i = 0; i < count; i++) {
            String name = pool.readSignature(reader).toString();
            int length = reader.readInt();
            if (name.equals("LocalVariableTable")) {
                table.read(reader);
            } else {
                reader.skip(length);
            }
        }
    }
}
