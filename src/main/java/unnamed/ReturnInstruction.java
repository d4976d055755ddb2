package unnamed;

/**
 * xreturn and return: ends the method, with the top value unless the type is V.
 */
final class ReturnInstruction extends RawInstruction {

  String type;

  ReturnInstruction(int pc, String type) {
    super(pc, 1);
    this.type = type;
    elements = new int[0];
  }

  public final int popCount() {
    return type.equals("V") ? 0 : 1;
  }

  public final ContextChain evaluate(ContextChain context) {
    return context.parentAt(popCount());
  }

  final void write(CodeWriter out) {
    out.println("return");
  }
}
