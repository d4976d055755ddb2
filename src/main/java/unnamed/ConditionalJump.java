package unnamed;

/**
 * A two-way branch on a condition: successor 0 when it is false, successor 1 when it is true.
 */
final class ConditionalJump extends ClauseArray {

  CompositeExpression condition;

  ConditionalJump(CompositeExpression condition, int falseTarget, int trueTarget) {
    this.condition = condition;
    last = falseTarget - 1;
    elements = new int[] {falseTarget, trueTarget};
  }

  final void write(CodeWriter out) {
    out.println("if (" + condition + ") goto " + get(1));
  }
}
