package unnamed;

/**
 * An instance member, call or field, reached through an object: "list.size()", "this.count".
 */
final class ReceiverCallExpression extends Expression {

  private Expression receiver;

  private Expression member;

  ReceiverCallExpression(Expression receiver, Expression member, LocalTable locals, int pc) {
    super(member.descriptor, 26);
    this.receiver = receiver;
    this.member = member;
  }

  public final String toString() {
    return receiver.format(26) + "." + member;
  }
}
