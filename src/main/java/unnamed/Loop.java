package unnamed;

/**
 * A loop statement with its condition, its body (may be null) and the labels its continue and
 * break jumps refer to.
 */
abstract class Loop extends Statement {

  CompositeExpression condition;

  Statement body;

  LoopLabel start;

  LoopLabel end;

  Loop(CompositeExpression condition, Statement body, LoopLabel start, LoopLabel end) {
    this.condition = condition;
    this.body = body;
    this.start = start;
    this.end = end;
    // the loop goes on to one place, its exit
    elements = new int[1];
  }

  public int getEnd() {
    return body != null ? body.getEnd() : super.getEnd();
  }

  public void setContext(Scope scope) {
    if (body != null)
      body.setContext(scope);
  }

  public void resolve() {
    condition.adjustOperands();
    if (body != null)
      body.resolve();
  }

  /**
   * A jump in the body to another loop's label lies one loop deeper.
   */
  boolean containsLabel(LoopLabel label, int weight) {
    return body != null && body.containsLabel(label, weight + 1);
  }

  /**
   * The label goes before the loop when a jump in a nested loop leaves or continues this one.
   */
  final void writeLabel(CodeWriter out, int indent) {
    if (body != null && (body.containsLabel(start, 1) | body.containsLabel(end, 1)))
      out.println(LocalVar.indent(indent) + start + ":");
  }
}
