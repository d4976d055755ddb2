package unnamed;

/**
 * A call of a void method: it leaves no value, so it is written through the call's toStatement.
 */
final class VoidCall extends CompositeExpression {
    VoidCall(Node operation, CompositeExpression[] operands) {
        super(operation, operands);
    }

    public final Expression toExpression() {
        ContextChain chain = new ContextChain();
        for (int i = 0; i < operands.length; i++) {
            chain = operands[i].evaluate(chain);
        }
        return ((InvokeInstruction) operation).toStatement(chain);
    }
}
