package unnamed;

/**
 * "throw x;" at the given depth.
 */
final class ThrowStatement extends ExpressionStatement {
  ThrowStatement(CompositeExpression value) {
    super(value);
  }

  public final void print(CodeWriter writer, int depth) {
    writer.println(LocalVar.indent(depth) + "throw " + this + ";");
  }
}
