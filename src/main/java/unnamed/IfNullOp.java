package unnamed;

final class IfNullOp extends Instruction2 {
    IfNullOp(int offset, int dest, String type, int opcode) {
        super(offset, 3, type, opcode);
    }

    public final int getStackCount() {
        return 1;
    }

    /**
     * Pops the one reference the branch tests.
     */
    public final ContextChain applyTo(ContextChain stack) {
        return stack.parent;
    }

    final void print(CodeWriter out) {
        out.println(new StringBuffer().append("if ").append(value).append(" null goto ").append(target).toString());
    }
}
