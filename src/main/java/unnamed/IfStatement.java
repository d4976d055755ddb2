package unnamed;

/**
 * "if (condition) thenPart else elsePart"; the else part may be null.
 */
final class IfStatement extends Instruction {

  private CompositeExpression condition;

  private Instruction thenPart;

  private Instruction elsePart;

  IfStatement(CompositeExpression condition, Instruction thenPart, Instruction elsePart) {
    this.condition = condition;
    this.thenPart = thenPart;
    this.elsePart = elsePart;
  }

  public final int getEnd() {
    return (elsePart != null ? elsePart : thenPart).getEnd();
  }

  /**
   * Counted as more than one statement, so an if that is a body gets braces and an else never
   * goes to the wrong if.
   */
  public final int lineCount() {
    return 2;
  }

  public final void setContext(Scope scope) {
    thenPart.setContext(scope);
    if (elsePart != null)
      elsePart.setContext(scope);
  }

  public final void resolve() {
    condition.adjustOperands();
    thenPart.resolve();
    if (elsePart != null)
      elsePart.resolve();
  }

  final boolean containsLabel(Watcher watcher, int weight) {
    boolean found = thenPart.containsLabel(watcher, weight);
    if (elsePart != null && elsePart.containsLabel(watcher, weight))
      found = true;
    return found;
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "if (" + condition + ")");
    thenPart.printBody(out, indent + 1, false);
    if (elsePart != null) {
      out.println(LocalVar.indent(indent) + "else");
      elsePart.printBody(out, indent + 1, false);
    }
  }
}
