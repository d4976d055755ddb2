package unnamed;

/**
 * A static member, call or field, named through its class: "Math.abs(x)", "System.out".
 */
final class StaticMemberExpr extends Expression {

  private String className;

  private Expression member;

  private ClassFile pool;

  private LocalTable locals;

  private int pc;

  StaticMemberExpr(String className, Expression member, ClassFile pool, LocalTable locals, int pc) {
    super(member.descriptor, 26);
    this.className = className;
    this.member = member;
    this.pool = pool;
    this.locals = locals;
    this.pc = pc;
  }

  /**
   * A member of this class goes without its class name unless a local of the same name hides it.
   */
  public final String toString() {
    if (className.equals(pool.thisClass.toString()) && !(member instanceof LiteralExpression && InstanceMemberExpr.hidden(locals, pc, member.toString())))
      return member.toString();
    return className + "." + member;
  }
}
