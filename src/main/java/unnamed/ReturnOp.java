package unnamed;

final class ReturnOp extends ExpressionStatement
{
  private String returnType;

  ReturnOp(CompositeExpression compositeExpression, String returnType)
  {
    super(compositeExpression);
    this.returnType = returnType;
  }

  public final void resolve() {
    // The label is set before operands are adjusted.
    node = node.withType(returnType);
    node.adjustOperands();
  }

  public final void print(CodeWriter writer, int depth) {
    writer.println(LocalVar.indent(depth) + "return " + this + ";");
  }
}
