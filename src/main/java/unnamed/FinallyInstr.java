package unnamed;

final class FinallyInstr extends Operand {

    private int slot;

    private LocalTable locals;

    /**
     * k is the local slot holding the return address; j is the instruction size.
     */
    FinallyInstr(int i, int j, int k) {
        super(i, j);
        slot = k;
    }

    public final void bind(ConstantPool constantpool, LocalTable localtable) {
        locals = localtable;
    }

    public final void emit(ContextChain context, Tracer tracer) {
        if (emitted == null) {
            // Marks the slot as holding a return address at this pc; this runs only on the first
            // emit.
            locals.recordLoad(slot, pc, "<returnAddress>");
            super.emit(context, tracer);
        }
    }

    /**
     * Leaves the operand stack unchanged.
     */
    public final ContextChain evaluate(ContextChain block2chain) {
        return block2chain;
    }

    final void write(CodeWriter wrt) {
        wrt.println((new StringBuffer()).append("endfinalize ").append(locals.variableAt(slot, pc)).toString());
    }
}
