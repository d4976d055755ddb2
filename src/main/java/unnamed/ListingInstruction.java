package unnamed;

import java.io.OutputStream;

/**
 * One instruction of the bytecode listing: the opcode, its address and its operands as text.
 * Opcodes without a class of their own read their operands here by the opcode's format.
 */
public class ListingInstruction {

    protected int opcode;

    int address;

    private int size;

    private String operands = "";

    public ListingInstruction(int opcode) {
        this.opcode = opcode;
    }

    /**
     * Size in bytes as read so far; 1 for the opcode byte alone.
     */
    public int getSize() {
        return size;
    }

    public final String mnemonic() {
        return OpcodeTable.getMnemonic(opcode);
    }

    /**
     * Called with the reader just past the opcode byte; reads the operands the format names.
     */
    public void read(CodeReader reader) {
        address = reader.pc - 1;
        operands = readOperands(reader, opcode);
        size = reader.pc - address;
    }

    private String readOperands(CodeReader reader, int code) {
        if (code == 0xc4) {
            // wide: the modified opcode follows, with a two-byte local index
            int modified = reader.readUnsignedByte();
            String text = " " + OpcodeTable.getMnemonic(modified).substring(3) + " " + reader.readUnsignedShort();
            if (modified == 0x84)
                text = text + ", " + reader.readShort();
            return text;
        }
        if (code == 0xaa || code == 0xab) {
            // the switch operands start at the next multiple of four from the start of the code
            while (reader.pc % 4 != 0)
                reader.readUnsignedByte();
            int defaultTarget = address + reader.readInt();
            StringBuffer text = new StringBuffer();
            if (code == 0xaa) {
                int low = reader.readInt();
                int high = reader.readInt();
                for (int i = low; i <= high; i++)
                    text.append(' ').append(i).append(": ").append(address + reader.readInt()).append(',');
            } else {
                int pairs = reader.readInt();
                for (int i = 0; i < pairs; i++) {
                    int match = reader.readInt();
                    text.append(' ').append(match).append(": ").append(address + reader.readInt()).append(',');
                }
            }
            return text.append(" default: ").append(defaultTarget).toString();
        }
        if (code == 0x10)
            return " " + reader.readByte();
        if (code == 0x11)
            return " " + reader.readShort();
        if (code == 0x12)
            return " #" + reader.readUnsignedByte();
        if (code == 0xbc)
            return " " + OpcodeTable.getArrayTypeName(reader.readUnsignedByte());
        if (code == 0x84)
            return " " + reader.readUnsignedByte() + ", " + reader.readByte();
        // loads, stores and ret name a local slot
        if ((code >= 0x15 && code <= 0x19) || (code >= 0x36 && code <= 0x3a) || code == 0xa9)
            return " " + reader.readUnsignedByte();
        // conditional branches and jsr (goto reads its own): the target is relative to this address
        if ((code >= 0x99 && code <= 0xa6) || code == 0xa8 || code == 0xc6 || code == 0xc7)
            return " " + (address + reader.readShort());
        if (code == 0xc8 || code == 0xc9)
            return " " + (address + reader.readInt());
        if (code == 0xb9) {
            String text = " #" + reader.readUnsignedShort() + ", " + reader.readUnsignedByte();
            reader.readUnsignedByte();
            return text;
        }
        if (code == 0xc5)
            return " #" + reader.readUnsignedShort() + ", " + reader.readUnsignedByte();
        // two-byte constant pool index
        if (code == 0x13 || code == 0x14 || (code >= 0xb2 && code <= 0xb8) || code == 0xbb || code == 0xbd
                || code == 0xc0 || code == 0xc1)
            return " #" + reader.readUnsignedShort();
        return "";
    }

    public void dump(OutputStream wrt) {
        try {
            wrt.write(("   " + address + ":  " + mnemonic() + operands + "\r\n\r\n").getBytes());
        } catch (Exception e) {
        }
    }
}
