package unnamed;

import java.util.Enumeration;

/**
 * An instance member, call or field, reached through an object: "list.size()", "this.count".
 */
final class InstanceMemberExpr extends Expression {

  private Expression receiver;

  private Expression member;

  private LocalTable locals;

  private int pc;

  InstanceMemberExpr(Expression receiver, Expression member, LocalTable locals, int pc) {
    super(member.descriptor, 26);
    this.receiver = receiver;
    this.member = member;
    this.locals = locals;
    this.pc = pc;
  }

  /**
   * A member of this goes without "this." unless a local of the same name hides the field.
   */
  public final String toString() {
    String text = receiver.toString();
    if (text.equals("this") && !(member instanceof LiteralExpression && hidden(locals, pc, member.toString())))
      return member.toString();
    return (receiver.precedence < 26 ? "(" + text + ")" : text) + "." + member;
  }

  static boolean hidden(LocalTable locals, int pc, String name) {
    for (Enumeration e = locals.variablesAt(pc); e.hasMoreElements(); )
      if (e.nextElement().toString().equals(name))
        return true;
    return false;
  }
}
