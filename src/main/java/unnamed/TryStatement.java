/*
 * Holds a try body and its catch clauses, which are statements too. setContext, resolve and
 * containsLabel pass the same call to the body first and then to each clause in order. print
 * writes "try" and a brace, then the body one level deeper, then each clause at the try's own
 * indent.
 */
package unnamed;

/**
 * try with its body and the catch clauses after it.
 */
final class TryStatement extends Statement {

  private Statement body;

  private Statement[] catches;

  TryStatement(Statement body, Statement[] catches) {
    this.body = body;
    this.catches = catches;
  }

  public final void setContext(Scope scope) {
    body.setContext(scope);
    for (int i = 0; i < catches.length; i++)
      catches[i].setContext(scope);
  }

  public final void resolve() {
    body.resolve();
    for (int i = 0; i < catches.length; i++)
      catches[i].resolve();
  }

  final boolean containsLabel(LoopLabel label, int weight) {
    // Uses |= so every clause is visited even after the body or an earlier clause already holds
    // the label.
    boolean found = body.containsLabel(label, weight);
    for (int i = 0; i < catches.length; i++)
      found |= catches[i].containsLabel(label, weight);
    return found;
  }

  public final int lineCount() {
    return 2;
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "try");
    out.println(LocalVar.indent(indent) + "{");
    body.printBody(out, indent + 1, true);
    out.println(LocalVar.indent(indent) + "}");
    for (int i = 0; i < catches.length; i++)
      catches[i].print(out, indent);
  }
}
