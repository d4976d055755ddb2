/*
 * Instruction that closes a finally block: on its first emit it records a load of its
 * return-address local, it leaves the stack unchanged, and it prints as endfinalize followed by
 * that local's name.
 */
package unnamed;

final class FinallyInstr extends RawInstruction {

    private int slot;

    private LocalTable locals;

    /**
     * slot is the local holding the return address; length is the instruction size.
     */
    FinallyInstr(int pc, int length, int slot) {
        super(pc, length);
        this.slot = slot;
    }

    /**
     * Only the local table is kept, and it must be set before emit or write use it.
     */
    public final void bind(ClassFile pool, LocalTable locals) {
        this.locals = locals;
    }

    public final void emit(ContextChain context, Tracer tracer) {
        if (emitted == null) {
            locals.recordLoad(slot, pc, "<returnAddress>");
            super.emit(context, tracer);
        }
    }

    public final ContextChain evaluate(ContextChain context) {
        return context;
    }

    final void write(CodeWriter wrt) {
        wrt.println("endfinalize " + locals.variableAt(slot, pc));
    }
}
