package unnamed;

/**
 * One switch label group with an optional body; a null cases array means default.
 */
final class SwitchCase extends Statement {
  int[] cases;
  private String kind;
  private Instruction body;
  
  SwitchCase(final String kind, final Instruction body) {
    this.kind = kind;
    this.body = body;
  }
  
  public final int length() {
    if (body != null) {
      return body.length();
    } else {
      return ownLength();
    }
  }
  
  public final void visit(final Visitor visitor) {
    if (body != null) {
      body.visit(visitor);
    }
  }
  
  public final void reset() {
    if (body != null) {
      body.reset();
    }
  }
  
  @Override
  final boolean containsLabel(final Watcher watcher,
                              final int limit) {
    if (body != null) {
      return body.containsLabel(watcher, limit);
    } else {
      return false;
    }
  }
  
  public final int precedence() {
    return 0;
  }
  
  public final int countChildren() {
    return 0;
  }
  
  public final ContextChain simplify(final ContextChain chain) {
    return chain;
  }
  
  public final int lineCount() {
    return 0;
  }
  
  public final void emit(final CodeWriter out, final int depth) {
    if (cases == null) {
      out.writeLine(new StringBuffer().append(indentString(depth))
                      .append("default:")
                      .toString());
    } else {
      for (int i = 0; i < cases.length; i++) {
        out.writeLine(new StringBuffer().append(indentString(depth))
                        .append("case ")
                        .append(cases[i])
                        .append(":")
                        .toString());
      }
    }
    if (body != null) {
      body.printBody(out, depth + 1, true);
    }
    // Kind "B" adds a break; kind "F" adds a fall-through comment after a blank line; any other
    // kind adds nothing.
    if (kind.equals("B")) {
      out.writeLine(new StringBuffer().append(indentString(depth + 1))
                      .append("break;")
                      .toString());
    } else if (kind.equals("F")) {
      out.writeLine(new StringBuffer().append("\n")
                      .append(indentString(depth + 1))
                      .append("// fall thru")
                      .toString());
    }
  }
}
