/*
 * Array load that pops the array and the index and pushes an ArrayAccess whose type is the array's
 * descriptor without its first character. It pairs only with a PopArrayOp of the same type name.
 */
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
   * Pops the array and the index.
   */
  public final int popCount() {
    return 2;
  }

  public final ContextChain evaluate(ContextChain context)
  {
    Expression array = context.entryAt(1);
    Expression index = context.entryAt(0);
    String elementType = array.descriptor;
    // E.g. "[I" gives "I"; a descriptor of length 1 or less gives "?".
    elementType = elementType.length() > 1 ? elementType.substring(1) : "?";

    // parentAt(2) drops the two popped operands before the access is pushed.
    return context.parentAt(2).push(new ArrayAccess(elementType, array, index));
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
