package unnamed;

/**
 * A node without stack effect: nop, goto and the end of the code.
 */
class NopInstruction extends RawInstruction {

  NopInstruction(int pc, int length) {
    super(pc, length);
  }

  public final int popCount() {

    return 0;
  }

  public final int pushCount() {

     return 0;
    }

  /**
   * Has no stack effect; the context is returned unchanged.
   */
  public final ContextChain evaluate(ContextChain context) {

   return context;
  }

  final void write(CodeWriter out) {
    out.println(length() == 1 ? "goto " + get(0) : "");
  }
}
