package unnamed;

/**
 * throw of the value of an expression.
 */
final class ThrowStatement extends Target {

  ThrowStatement(CompositeExpression value) {
    super(value);
  }

  public final void print(CodeWriter out, int indent) {
    out.println(LocalVar.indent(indent) + "throw " + this + ";");
  }
}
