/*
 * A branch that tests one reference against null: it consumes one stack value, and evaluate drops
 * it by returning the chain's parent.
 */
package unnamed;

final class IfNullOp extends BranchInstruction {
    IfNullOp(int pc, int length, String operator, int target) {
        // The length passed in is ignored; this instruction always reports 3.
        super(pc, 3, operator, target);
    }

    public final int popCount() {
        return 1;
    }

    public final ContextChain evaluate(ContextChain stack) {
        return stack.parent;
    }

    final void write(CodeWriter out) {
        out.println("if " + operator + " null goto " + target);
    }
}
