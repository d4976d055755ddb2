package unnamed;

/**
 * A creation with its constructor's arguments: the rendered "new X" is passed as the name to
 * CallExpression, with descriptor "A".
 */
final class InvokeExpression extends CompositeExpression {
  private CompositeExpression target;
  
  InvokeExpression(final CompositeExpression target,
                   final CompositeExpression[] operands,
                   final InvokeInstruction instruction) {
    super(instruction, operands);
    copyStartFrom(target);
    copyEndFrom(instruction);
    this.target = target;
  }
  
  public final ContextChain evaluate(final ContextChain chain) {
    return chain.push(toExpression());
  }
  
  public final Expression toExpression() {
    final Expression[] arguments;
    arguments = new Expression[operands.length];
    for (int i = 0; i < operands.length; i++) {
      arguments[i] = ((InvokeInstruction) operation).argument(operands[i].toExpression(), i);
    }
    return new CallExpression("A", target.toString(), arguments);
  }
  
  public final int precedence() {
    return 0;
  }
}
