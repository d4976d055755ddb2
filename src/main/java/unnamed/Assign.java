/*
 * Assignment statement that stores a value expression into a local variable. It retypes the value
 * to the variable's descriptor and renders it as name = value.
 */
package unnamed;

final class Assign extends ExpressionStatement {

  private LocalVar target;

  Assign(LocalVar target, CompositeExpression value) {

    super(value);
    this.target = target;
  }

  /**
   * Must run before toExpression, so the value carries the target's type.
   */
  public final void resolve() {

    // The result of withType replaces node, so adjustOperands then works on the retyped value
    // rather than the old one.
    node = node.withType(target.descriptor);

    node.adjustOperands();
  }

  public final Expression toExpression() {

    LiteralExpression label = new LiteralExpression(target.descriptor, target.toLocal().toString());

    Expression operand = node.toExpression();

    return new InfixExpression(label.descriptor, label, operand, "=", 11);

  }
}
