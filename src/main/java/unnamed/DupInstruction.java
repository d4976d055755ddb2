package unnamed;

/**
 * The dup family: copies the top width slots and inserts the copy start slots deeper.
 */
final class DupInstruction extends RawInstruction {

  int start;

  private int width;

  DupInstruction(int pc, int start, int width) {
    super(pc, 1);
    this.start = start;
    this.width = width;
  }

  public final int popCount() {
    return start + width;
  }

  public final int pushCount() {
    return start + 2 * width;
  }

  public final ContextChain evaluate(ContextChain context) {
    // a long or double is one entry of two slots
    int copied = 0;
    for (int slots = 0; slots < width; copied++)
      slots += context.entryAt(copied).size();
    int passed = copied;
    for (int slots = 0; slots < start; passed++)
      slots += context.entryAt(passed).size();
    ContextChain result = context.parentAt(passed);
    for (int i = copied - 1; i >= 0; i--)
      result = result.push(context.entryAt(i));
    for (int i = passed - 1; i >= 0; i--)
      result = result.push(context.entryAt(i));
    return result;
  }

  final void write(CodeWriter out) {
    out.println("dup " + width + " at " + start);
  }
}
