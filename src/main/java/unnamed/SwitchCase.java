/*
 * A switch label group with its statements. It prints one case line per value in cases, or default
 * when cases is null, then the body one level deeper. It ends with a break or a fall-through note,
 * depending on kind. Span, scope, resolution and label search go to the body when there is one,
 * and it has no stack effect.
 */
package unnamed;

final class SwitchCase extends Statement {
  int[] cases;
  private String kind;
  private Statement body;
  
  SwitchCase(final String kind, final Statement body) {
    this.kind = kind;
    this.body = body;
  }
  
  public final int getEnd() {
    if (body != null) {
      return body.getEnd();
    } else {
      return super.getEnd();
    }
  }
  
  public final void setContext(final Scope scope) {
    if (body != null) {
      body.setContext(scope);
    }
  }
  
  public final void resolve() {
    if (body != null) {
      body.resolve();
    }
  }
  
  @Override
  final boolean containsLabel(final LoopLabel label,
                              final int limit) {
    if (body != null) {
      return body.containsLabel(label, limit);
    } else {
      return false;
    }
  }
  
  public final int popCount() {
    return 0;
  }
  
  public final int pushCount() {
    return 0;
  }
  
  public final ContextChain evaluate(final ContextChain chain) {
    return chain;
  }
  
  public final int lineCount() {
    return 0;
  }
  
  public final void print(final CodeWriter out, final int depth) {
    if (cases == null) {
      out.println(LocalVar.indent(depth) + "default:");
    } else {
      for (int i = 0; i < cases.length; i++) {
        out.println(LocalVar.indent(depth) + "case " + cases[i] + ":");
      }
    }
    if (body != null) {
      body.printBody(out, depth + 1, true);
    }
    // Kinds other than B and F print nothing after the body.
    if (kind.equals("B")) {
      out.println(LocalVar.indent(depth + 1) + "break;");
    } else if (kind.equals("F")) {
      out.println("\n" + LocalVar.indent(depth + 1) + "// fall thru");
    }
  }
}
