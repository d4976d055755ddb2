package unnamed;

/**
 * iinc: adds a constant to an int local; no stack effect.
 */
final class IncrementInstruction extends RawInstruction {

  int slot;

  int delta;

  private LocalTable locals;

  IncrementInstruction(int pc, int length, int slot, int delta) {
    super(pc, length);
    this.slot = slot;
    this.delta = delta;
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.locals = locals;
  }

  /**
   * Counted as a read of the local: the value it adds to comes from the earlier stores.
   */
  public final void emit(ContextChain context, Tracer tracer) {
    if (emitted == null) {
      locals.recordLoad(slot, pc, "I");
      super.emit(context, tracer);
    }
  }

  final Expression target() {
    return new LocalExpr(locals, slot, pc);
  }

  final void write(CodeWriter out) {
    out.println("inc " + locals.variableAt(slot, pc) + " by " + delta);
  }
}
