package unnamed;

/**
 * xstore: pops the top value into a local variable.
 */
final class StoreInstruction extends StoreOperation {

  int slot;

  private String type;

  private LocalTable locals;

  StoreInstruction(int pc, int length, int slot, String type) {
    super(pc, length);
    this.slot = slot;
    this.type = type;
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.locals = locals;
  }

  public final int popCount() {
    return 1;
  }

  /**
   * The local takes the type of the stored value where that is known; like a LocalVariableTable
   * entry, it starts after the store.
   */
  public final void emit(ContextChain context, Tracer tracer) {
    if (emitted == null) {
      String stored = context.entry.descriptor;
      // null and values of unknown type are typed by the opcode
      locals.recordStore(slot, getEnd() + 1, stored.equals("A") || stored.startsWith("<") ? type : stored);
      super.emit(context, tracer);
    }
  }

  public final ContextChain evaluate(ContextChain context) {
    return context.parent;
  }

  final Expression buildExpression(CompositeExpression[] operands) {
    return new LocalExpr(locals, slot, getEnd() + 1);
  }

  final void write(CodeWriter out) {
    out.println("pop " + locals.variableAt(slot, getEnd() + 1));
  }
}
