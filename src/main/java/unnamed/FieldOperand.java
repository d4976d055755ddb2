/*
 * Stands for a field store instruction. Evaluate removes the popped entries from the stack
 * context. BuildExpression forms the target field from the pool entry at slot. Bind must run
 * before buildExpression or write, since both read pool.
 */
package unnamed;

/**
 * putfield and putstatic: pops the value, and for putfield the object, into a field.
 */
final class FieldOperand extends StoreOperation {

  int slot;

  boolean isStatic;

  private ClassFile pool;

  private LocalTable locals;

  FieldOperand(int pc, int slot, boolean isStatic) {
    super(pc, 3);
    this.slot = slot;
    this.isStatic = isStatic;
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.pool = pool;
    this.locals = locals;
  }

  public final int popCount() {
    return isStatic ? 1 : 2;
  }

  public final ContextChain evaluate(ContextChain context) {
    // Drops one entry for putstatic, or two (value and object) for putfield.
    return context.parentAt(popCount());
  }

  /**
   * The field, reached through operand 0 unless static.
   */
  final Expression buildExpression(CompositeExpression[] operands) {
    PoolEntry field = pool.entries[slot];
    LiteralExpression member = new LiteralExpression(field.descriptor(), field.name());
    // Static fields are named through their owning class; no operand is read.
    if (isStatic)
      return new StaticMemberExpr(field.owner(), member, pool, locals, pc);
    return new InstanceMemberExpr(operands[0].toExpression(), member, locals, pc);
  }

  final void write(CodeWriter out) {
    out.println("pop " + pool.entries[slot]);
  }
}
