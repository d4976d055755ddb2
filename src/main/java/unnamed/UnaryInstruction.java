package unnamed;

/**
 * A one-operand prefix operator: negation, "!" and the primitive casts.
 */
final class UnaryInstruction extends OperatorInstruction {

  UnaryInstruction(int pc, int length, String type, String operator) {
    super(pc, length, type, operator);
  }

  public final int popCount() {
    return 1;
  }

  public final ContextChain evaluate(ContextChain context) {
    return context.parent.push(new PrefixExpression(type, context.entry, operator, 24));
  }
}
