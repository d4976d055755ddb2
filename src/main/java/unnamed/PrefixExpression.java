package unnamed;

/**
 * A prefix operator before its operand: "-x", "!c", "++i", "(int) d".
 */
final class PrefixExpression extends Expression {

  private Expression operand;

  private String operator;

  PrefixExpression(String descriptor, Expression operand, String operator, int precedence) {
    super(descriptor, precedence);
    this.operand = operand;
    this.operator = operator;
  }

  public final String toString() {
    return operator + operand.format(precedence);
  }
}
