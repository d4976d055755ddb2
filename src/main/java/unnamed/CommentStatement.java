package unnamed;

/**
 * Wraps a clause that is written only as a block comment, and only while BytecodeProcessor.enabled
 * is set.
 */
final class CommentStatement extends Instruction {
  private ClauseArray inner;
  
  CommentStatement(final ClauseArray inner) {
    this.inner = inner;
    if (inner != null) {
      link(inner);
      attach(inner);
    }
  }
  
  public final int precedence() {
    return 0;
  }
  
  public final int countChildren() {
    return 0;
  }
  
  public final int length() {
    if (inner != null) {
      return inner.length();
    } else {
      return ownLength();
    }
  }
  
  public final void visit(final Visitor visitor) {
    if (inner != null) {
      inner.visit(visitor);
    }
  }
  
  public final ContextChain simplify(final ContextChain chain) {
    return chain;
  }
  
  public final int lineCount() {
    if ((inner != null) && BytecodeProcessor.enabled) {
      return 2;
    } else {
      return 0;
    }
  }
  
  public final void emit(final CodeWriter out, final int depth) {
    if ((inner != null) && BytecodeProcessor.enabled) {
      out.writeLine("/*");
      inner.printBody(out, depth, true);
      out.writeLine("*/");
    }
  }
}
