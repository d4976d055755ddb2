package unnamed;

final class PushArrayOp extends LoadInstruction
{
  private String typeName;

  PushArrayOp(int pc, int length, String typeName)
  {
    super(pc, 1);
    this.typeName = typeName;
  }

  /**
   * Pops two stack entries although constructed with 1.
   */
  public final int popCount() {
    return 2;
  }

  public final ContextChain evaluate(ContextChain context)
  {
    Expression first = context.entryAt(1);
    Expression second = context.entryAt(0);
    String str = first.descriptor;
    // Drops the descriptor's first character; descriptors of one character or less give "?".
    str = str.length() > 1 ? str.substring(1) : "?";

    // Replaces the top two entries with one value built from both.
    return context.parentAt(2).push(new ArrayAccess(str, first, second));
  }

  final boolean matches(RawInstruction operand) {
    if (!(operand instanceof PopArrayOp)) {
      return false;
    }
    PopArrayOp store = (PopArrayOp)operand;
    return typeName.equals(store.typeName);
  }

  final void write(CodeWriter writer) {
    writer.println("push []");
  }
}
