package unnamed;

/**
 * Two operands around an operator, "a + b"; the right one binds one level tighter.
 */
final class InfixExpression extends Expression {

  private Expression left;

  private Expression right;

  private String operator;

  InfixExpression(String descriptor, Expression left, Expression right, String operator, int precedence) {
    super(descriptor, precedence);
    this.left = left;
    this.right = right;
    this.operator = operator;
  }

  public final String toString() {
    return left.format(precedence) + " " + operator + " " + right.format(precedence + 1);
  }
}
