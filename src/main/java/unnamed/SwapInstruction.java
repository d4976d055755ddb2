/*
 * Models the swap opcode: it takes two stack values and puts both back in reverse order.
 */
package unnamed;

/**
 * swap: exchanges the two values on top.
 */
final class SwapInstruction extends RawInstruction {

  SwapInstruction(int pc) {
    super(pc, 1);
  }

  public final int popCount() {
    return 2;
  }

  public final int pushCount() {
    return 2;
  }

  public final ContextChain evaluate(ContextChain context) {
    // Pushes the old top first onto the stack below both values, so the old second value ends on
    // top.
    return context.parentAt(2).push(context.entry).push(context.entryAt(1));
  }

  final void write(CodeWriter out) {
    out.println("swap");
  }
}
