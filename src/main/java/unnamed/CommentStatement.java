/*
 * Wraps a node so it prints inside a block comment and otherwise acts as nothing: no stack effect,
 * the chain comes back unchanged, and its span and scope come from the wrapped node.
 */
package unnamed;

final class CommentStatement extends Statement {
  private Node inner;
  
  CommentStatement(final Node inner) {
    this.inner = inner;
    if (inner != null) {
      copyStartFrom(inner);
      copyEndFrom(inner);
    }
  }
  
  public final int popCount() {
    return 0;
  }
  
  public final int pushCount() {
    return 0;
  }
  
  public final int getEnd() {
    if (inner != null) {
      return inner.getEnd();
    } else {
      return super.getEnd();
    }
  }
  
  public final void setContext(final Scope scope) {
    if (inner != null) {
      inner.setContext(scope);
    }
  }
  
  public final ContextChain evaluate(final ContextChain chain) {
    return chain;
  }
  
  /**
   * Counts only the two comment-marker lines, and only under the same condition print uses to emit
   * them.
   */
  public final int lineCount() {
    if ((inner != null) && BytecodeProcessor.enabled) {
      return 2;
    } else {
      return 0;
    }
  }
  
  public final void print(final CodeWriter out, final int depth) {
    if ((inner != null) && BytecodeProcessor.enabled) {
      out.println("/*");
      inner.printBody(out, depth, true);
      out.println("*/");
    }
  }
}
