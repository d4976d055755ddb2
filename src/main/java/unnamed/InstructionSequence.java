package unnamed;

/**
 * A call of a void method with its operands: it leaves nothing on the stack and prints as the call.
 */
final class InstructionSequence extends CompositeExpression {

  InstructionSequence(InvokeInstruction call, CompositeExpression[] operands) {
    super(call, operands);
  }

  public final Expression toExpression() {
    ContextChain chain = new ContextChain();
    for (int i = 0; i < operands.length; i++)
      chain = operands[i].evaluate(chain);
    return ((InvokeInstruction) operation).toStatement(chain);
  }
}
