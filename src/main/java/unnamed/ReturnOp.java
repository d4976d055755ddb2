package unnamed;

final class ReturnOp extends Statement
{
  private String name;

  ReturnOp(CompositeExpression compositeExpression, String name)
  {
    super(compositeExpression);
    this.name = name;
  }

  public final void resolve() {
    // The label is set before operands are adjusted.
    expression = expression.setLabel(name);
    expression.adjustOperands();
  }

  public final void emit(CodeWriter writer, int depth) {
    writer.writeLine(StringUtil.indent(depth) + "return " + this + ";");
  }
}
