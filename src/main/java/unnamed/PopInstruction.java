package unnamed;

/**
 * pop and pop2: drop the top value, or two for pop2 unless the top is a long or double.
 */
final class PopInstruction extends RawInstruction {

  private boolean two;

  PopInstruction(int pc, boolean two) {
    super(pc, 1);
    this.two = two;
  }

  public final int popCount() {
    return two ? 2 : 1;
  }

  public final ContextChain evaluate(ContextChain context) {
    return context.parentAt(two && context.entry.size() == 1 ? 2 : 1);
  }

  final void write(CodeWriter out) {
    out.println("pop");
  }
}
