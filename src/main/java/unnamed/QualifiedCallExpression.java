package unnamed;

/**
 * A static member, call or field, named through its class: "Math.abs(x)", "System.out".
 */
final class QualifiedCallExpression extends Expression {

  private String className;

  private Expression member;

  QualifiedCallExpression(String className, Expression member, ConstantPool pool, LocalTable locals, int pc) {
    super(member.descriptor, 26);
    this.className = className;
    this.member = member;
  }

  public final String toString() {
    return className + "." + member;
  }
}
