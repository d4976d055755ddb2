/*
 * One-byte throw instruction: evaluate drops the thrown value from the stack, and write prints
 * throw.
 */
package unnamed;

final class ThrowInstr extends RawInstruction {

    ThrowInstr(int pc, int length) {
        super(pc, 1);
    }

    public final int popCount() {
        return 1;
    }

    public final ContextChain evaluate(ContextChain context) {
        return context.parent;
    }

    final void write(CodeWriter wrt) {
        wrt.println("throw");
    }
}
