package unnamed;

/**
 * jsr and jsr_w: calls the finally subroutine at the target, which starts with the return address
 * pushed; execution goes on after the jsr.
 */
final class JsrInstruction extends RawInstruction {

  private int target;

  JsrInstruction(int pc, int length, int target) {
    super(pc, length);
    this.target = target;
    elements = new int[] {pc + length, target};
  }

  public final void emit(ContextChain context, Tracer tracer) {
    if (emitted == null) {
      super.emit(context, tracer);
      tracer.blockAt(target).simulate(context.push(new LiteralExpression("<returnAddress>", "jsr")), tracer);
    }
  }

  final void write(CodeWriter out) {
    out.println("jsr " + target);
  }
}
