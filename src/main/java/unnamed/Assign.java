package unnamed;

final class Assign extends Target {

  private LocalVar target;

  Assign(LocalVar target, CompositeExpression value) {

    super(value);
    this.target = target;
  }

  /**
   * Must run before toInstr, so the value carries the target's type.
   */
  public final void resolve() {

    super.value = super.value.setLabel(target.descriptor);

    super.value.adjustOperands();
  }

  public final Expression toInstr() {

    LiteralExpression label = new LiteralExpression(target.descriptor, target.toLocal().toString());

    Expression operand = super.value.toExpression();

    // The assignment takes the target's descriptor; 11 is the precedence passed to
    // InfixExpression.
    return new InfixExpression(label.descriptor, label, operand, "=", 11);

  }
}
