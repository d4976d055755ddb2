/*
 * Models arraylength, one byte long, which pops one array and pushes one int.
 */
package unnamed;

/**
 * arraylength: replaces the array on top with its length.
 */
final class ArrayLength extends RawInstruction {

  ArrayLength(int pc) {
    super(pc, 1);
  }

  public final int popCount() {
    return 1;
  }

  public final int pushCount() {
    return 1;
  }

  public final ContextChain evaluate(ContextChain context) {
    // Builds a member expression named "length", typed I, on the array taken from the top.
    return context.parent.push(new InstanceMemberExpr(context.entry, new LiteralExpression("I", "length"), null, pc));
  }

  final void write(CodeWriter out) {
    out.println("length");
  }
}
