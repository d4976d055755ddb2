/*
 * Holds an if statement whose parts are already statements; setContext and resolve pass down to
 * then and to the else part when present, and print writes the condition line with each part's
 * body one level deeper.
 */
package unnamed;

/**
 * if (condition) then, with an optional else part.
 */
final class IfStatement extends Statement {

  private CompositeExpression condition;

  private Statement then;

  private Statement otherwise;

  IfStatement(CompositeExpression condition, Statement then, Statement otherwise) {
    this.condition = condition;
    this.then = then;
    this.otherwise = otherwise;
  }

  public final void setContext(Scope scope) {
    then.setContext(scope);
    if (otherwise != null)
      otherwise.setContext(scope);
  }

  public final void resolve() {
    // The condition is forced to boolean before its operands are adjusted.
    condition = condition.withType("Z");
    condition.adjustOperands();
    then.resolve();
    if (otherwise != null)
      otherwise.resolve();
  }

  final boolean containsLabel(LoopLabel label, int weight) {
    // The non-short-circuit | still checks then, and else only when present.
    return then.containsLabel(label, weight) | (otherwise != null && otherwise.containsLabel(label, weight));
  }

  public final int lineCount() {
    return 2;
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "if (" + condition + ")");
    then.printBody(out, indent + 1, false);
    if (otherwise != null) {
      out.println(LocalVar.indent(indent) + "else");
      otherwise.printBody(out, indent + 1, false);
    }
  }
}
