package unnamed;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

/**
 * Reads the instructions of one method's code bytes for the listing.
 */
public final class CodeReader {

    private byte[] code;

    int pc;

    public CodeReader(byte[] code) {
        this.code = code;
    }

    public final boolean hasNext() {
        return pc < code.length;
    }

    public final ListingInstruction next() {
        int opcode = readUnsignedByte();
        // goto has a class of its own; every other opcode is read by its format
        ListingInstruction instruction = opcode == 0xa7 ? new GotoInstr(opcode) : new ListingInstruction(opcode);
        instruction.read(this);
        return instruction;
    }

    /**
     * Writes one line per instruction.
     */
    public static void dump(byte[] code, OutputStream out) {
        CodeReader reader = new CodeReader(code);
        while (reader.hasNext())
            reader.next().dump(out);
    }

    /**
     * Writes the listing of every method of a class file, each under a line with its name; a
     * method without code has its line alone.
     */
    public static void list(byte[] classFile, OutputStream out) throws Exception {
        ClassFile pool = new ClassFile(new DataReader(new ByteArrayInputStream(classFile)));
        for (int i = 0; i < pool.methods.length; i++) {
            MethodDeclaration method = pool.methods[i];
            out.write(("// " + method.name + "\r\n\r\n").getBytes());
            if (method.code != null)
                dump(method.code.bytecode, out);
        }
    }

    public final int readUnsignedByte() {
        return code[pc++] & 0xff;
    }

    public final int readByte() {
        return code[pc++];
    }

    public final short readShort() {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    public final int readUnsignedShort() {
        return readShort() & 0xffff;
    }

    public final int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }
}
