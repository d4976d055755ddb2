package unnamed;

/**
 * cond ? a : b; the condition binds tighter than ?: and the last operand may be another ?:.
 */
final class TernaryOpExpr extends Expression {

  private Expression condition;

  private Expression first;

  private Expression second;

  private String question;

  private String colon;

  TernaryOpExpr(String descriptor, Expression condition, Expression first, Expression second, String question, String colon, int precedence) {
    super(descriptor, precedence);
    this.condition = condition;
    this.first = first;
    this.second = second;
    this.question = question;
    this.colon = colon;
  }

  public final String toString() {
    return condition.format(precedence + 1) + " " + question + " " + first.format(precedence + 1) + " " + colon + " " + second.format(precedence);
  }
}
