/*
 * Conditional jump on a single stack value: evaluate drops the top entry, and write prints the
 * operator and target. The length argument is ignored because the size is fixed at three bytes.
 */
package unnamed;

final class IfGoto extends BranchInstruction {

    IfGoto(int pc, int length, String operator, int target) {
        super(pc, 3, operator, target);
    }

    public final int popCount() {
        return 1;
    }

    /**
     * noteComparison must see context.entry before the branch pops it, and it acts only when the
     * method has no local table and the operand is a local.
     */
    public final void emit(ContextChain context, Tracer tracer) {
        if (emitted == null) {
            // ordered comparisons against zero imply a numeric operand
            if (!operator.equals("==") && !operator.equals("!="))
                locals.noteComparison(context.entry, pc);
            super.emit(context, tracer);
        }
    }

    public final ContextChain evaluate(ContextChain context) {
        return context.parent;
    }

    final void write(CodeWriter wrt) {
        wrt.println("if " + operator + " goto " + target);
    }
}
