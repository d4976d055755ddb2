/*
 * Prints a switch statement: the selector in parentheses, then each case group indented inside
 * braces.
 */
package unnamed;

/**
 * switch (selector) with its case groups.
 */
final class SwitchStatement extends Statement {

  private CompositeExpression selector;

  private Statement[] cases;

  SwitchStatement(CompositeExpression selector, Statement[] cases) {
    this.selector = selector;
    this.cases = cases;
  }

  public final void setContext(Scope scope) {
    // Records the child count first, so only the scopes that the case groups add get marked.
    int first = scope.children.size();
    for (int i = 0; i < cases.length; i++)
      cases[i].setContext(scope);
    // the case groups print in one block
    for (int i = first; i < scope.children.size(); i++)
      ((Scope) scope.children.elementAt(i)).caseGroup = true;
  }

  public final void resolve() {
    // The selector's operands are fixed before those of any case.
    selector.adjustOperands();
    for (int i = 0; i < cases.length; i++)
      cases[i].resolve();
  }

  final boolean containsLabel(LoopLabel label, int weight) {
    boolean found = false;
    for (int i = 0; i < cases.length; i++)
      found |= cases[i].containsLabel(label, weight);
    return found;
  }

  public final int lineCount() {
    return 2;
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "switch (" + selector + ")");
    out.println(LocalVar.indent(indent) + "{");
    // Case groups print one level deeper than the switch line and its braces.
    for (int i = 0; i < cases.length; i++)
      cases[i].print(out, indent + 1);
    out.println(LocalVar.indent(indent) + "}");
  }
}
