/*
 * Represents monitorenter or monitorexit as a one-byte instruction that consumes one value from
 * the simulated operand stack.
 */
package unnamed;

/**
 * monitorenter and monitorexit: pop the object locked or unlocked.
 */
final class MonitorInstruction extends RawInstruction {

  private boolean lock;

  MonitorInstruction(int pc, boolean lock) {
    super(pc, 1);
    this.lock = lock;
  }

  public final int popCount() {
    return 1;
  }

  /**
   * Drops the top stack entry by returning the parent chain.
   */
  public final ContextChain evaluate(ContextChain context) {
    return context.parent;
  }

  final void write(CodeWriter out) {
    out.println(lock ? "monitorenter" : "monitorexit");
  }
}
