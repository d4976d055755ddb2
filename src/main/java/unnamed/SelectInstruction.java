package unnamed;

/**
 * A two-way branch on a condition: to successor 1 when it holds, else on to successor 0.
 */
final class SelectInstruction extends Node {

  CompositeExpression expression;

  SelectInstruction(CompositeExpression expression, int falseTarget, int trueTarget) {
    this.expression = expression;
    elements = new int[] {falseTarget, trueTarget};
    last = falseTarget - 1;
  }

  public final void resolve() {
    expression.adjustOperands();
  }

  final void write(CodeWriter out) {
    out.println("if (" + expression + ") goto " + get(1));
  }
}
