package unnamed;

final class ReturnOp extends ExpressionStatement
{
  private String name;

  ReturnOp(CompositeExpression compositeExpression, String name)
  {
    super(compositeExpression);
    this.name = name;
  }

  public final void resolve() {
    // The label is set before operands are adjusted.
    node = node.setLabel(name);
    node.adjustOperands();
  }

  public final void print(CodeWriter writer, int depth) {
    writer.println(LocalVar.indent(depth) + "return " + this + ";");
  }
}
