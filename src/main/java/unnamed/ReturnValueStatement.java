/*
 * Return of a value: resolve retypes the expression to the given return type before adjusting its
 * operands, and print writes "return", the statement's text and a semicolon at the given depth.
 */
package unnamed;

final class ReturnValueStatement extends ExpressionStatement
{
  private String returnType;

  ReturnValueStatement(CompositeExpression compositeExpression, String returnType)
  {
    super(compositeExpression);
    this.returnType = returnType;
  }

  public final void resolve() {
    // The type is set before the operands are adjusted.
    node = node.withType(returnType);
    node.adjustOperands();
  }

  public final void print(CodeWriter writer, int depth) {
    writer.println(LocalVar.indent(depth) + "return " + this + ";");
  }
}
