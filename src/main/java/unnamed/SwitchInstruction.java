/*
 * Models a switch opcode that pops its key. Successor 0 is the default jump; each key maps to the
 * successor one place after it.
 */
package unnamed;

/**
 * tableswitch and lookupswitch: pops the key; successor 0 is the default, successor i + 1 the
 * target of keys[i].
 */
final class SwitchInstruction extends RawInstruction {

  int[] keys;

  SwitchInstruction(int pc, int length, int[] keys, int[] targets, int defaultTarget) {
    super(pc, length);
    this.keys = keys;
    // Example: targets {10, 20} with default 30 give elements {30, 10, 20}, so key i jumps to
    // elements[i + 1].
    elements = new int[targets.length + 1];
    elements[0] = defaultTarget;
    System.arraycopy(targets, 0, elements, 1, targets.length);
  }

  public final int popCount() {
    return 1;
  }

  public final ContextChain evaluate(ContextChain context) {
    // The key is the only value taken, so the parent chain is the stack after the switch.
    return context.parent;
  }

  final void write(CodeWriter out) {
    // Example output: "switch 1: goto 10, 2: goto 20, default: goto 30".
    StringBuffer text = new StringBuffer("switch");
    for (int i = 0; i < keys.length; i++)
      text.append(' ').append(keys[i]).append(": goto ").append(elements[i + 1]).append(',');
    out.println(text.append(" default: goto ").append(elements[0]).toString());
  }
}
