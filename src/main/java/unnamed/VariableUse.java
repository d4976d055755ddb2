package unnamed;

/**
 * xload: pushes a local variable.
 */
final class VariableUse extends LoadInstruction {

  private int slot;

  private String type;

  private LocalTable locals;

  VariableUse(int pc, int length, int slot, String type) {
    super(pc, length);
    this.slot = slot;
    this.type = type;
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.locals = locals;
  }

  public final void emit(ContextChain context, Tracer tracer) {
    if (emitted == null) {
      locals.recordLoad(slot, pc, type);
      super.emit(context, tracer);
    }
  }

  public final ContextChain evaluate(ContextChain context) {
    return context.push(new LocalExpr(locals, slot, pc));
  }

  /**
   * A use that needs a boolean, char, byte or short gives the local that type.
   */
  final void noteType(String type) {
    if (type.length() == 1 && "ZCBS".indexOf(type) >= 0)
      locals.recordLoad(slot, pc, type);
  }

  /**
   * Matches a store into the same variable: the same slot, and the same variable before and after.
   */
  final boolean matches(RawInstruction o) {
    if (!(o instanceof StoreInstruction) || ((StoreInstruction) o).slot != slot)
      return false;
    return locals.variableAt(slot, pc) == locals.variableAt(slot, o.getEnd() + 1);
  }

  /**
   * Matches an iinc of the same local.
   */
  final boolean matches(IncrementInstruction o) {
    return o.slot == slot;
  }

  final void write(CodeWriter out) {
    out.println("push " + locals.variableAt(slot, pc));
  }
}
