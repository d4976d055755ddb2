/*
 * Unconditional jump read from a byte stream. A two-byte offset follows the opcode, and the target
 * is the instruction's address plus that offset: address 10 with offset -4 gives 6.
 */
package unnamed;

import java.io.OutputStream;

public final class GotoInstr extends ListingInstruction {

    private int offset;

    public GotoInstr(int opcode) {
        super(opcode);
    }

    public final int getSize() {
        return super.getSize() + 2;
    }

    public final int getTarget() {
        return address + offset;
    }

    public final void read(CodeReader reader) {
        super.read(reader);
        offset = reader.readShort();
    }

    public final void dump(OutputStream wrt) {
        try {
            wrt.write(("   " + address + ":  " + mnemonic() + " " + (address + offset) + "\r\n\r\n").getBytes());
        } catch (Exception e) {
        }
    }
}
