package unnamed;

/**
 * An instruction that computes a value with an operator.
 */
abstract class OperatorInstruction extends RawInstruction {

  String type;

  String operator;

  OperatorInstruction(int pc, int length, String type, String operator) {
    super(pc, length);
    this.type = type;
    this.operator = operator;
  }

  public final int pushCount() {
    return 1;
  }

  final void write(CodeWriter out) {
    out.println("operator " + operator);
  }
}
