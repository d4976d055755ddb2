/*
 * Prints a synchronized block with the lock expression in its header, the body printed inside
 * braces, and scope, resolution and label checks passed on to the body.
 */
package unnamed;

/**
 * synchronized (lock) body.
 */
final class SynchronizedStatement extends Statement {

  private CompositeExpression lock;

  private Statement body;

  SynchronizedStatement(CompositeExpression lock, Statement body) {
    this.lock = lock;
    this.body = body;
  }

  public final void setContext(Scope scope) {
    // The body's scopes go straight into the enclosing scope; the block adds none of its own.
    body.setContext(scope);
  }

  public final void resolve() {
    // The lock's operands are fixed before those of the body.
    lock.adjustOperands();
    body.resolve();
  }

  final boolean containsLabel(LoopLabel label, int weight) {
    return body.containsLabel(label, weight);
  }

  public final int lineCount() {
    return 2;
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "synchronized (" + lock + ")");
    out.println(LocalVar.indent(indent) + "{");
    body.printBody(out, indent + 1, true);
    out.println(LocalVar.indent(indent) + "}");
  }
}
