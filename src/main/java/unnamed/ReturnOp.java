package unnamed;

final class ReturnOp extends Target
{
  private String name;

  ReturnOp(CompositeExpression compositeExpression, String name)
  {
    super(compositeExpression);
    this.name = name;
  }

  public final void resolve() {
    // The label is set before operands are adjusted.
    node = node.withType(name);
    node.adjustOperands();
  }

  public final void print(CodeWriter writer, int depth) {
    writer.println(LocalVar.indent(depth) + "return " + this + ";");
  }
}
