package unnamed;

/**
 * A two-operand operator: arithmetic, shifts, bit operations and comparisons.
 */
class BinaryInstruction extends OperatorInstruction {

  private static final String[] OPERATORS = {"||", "&&", "|", "^", "&", "== !=", "< > <= >= instanceof", "<< >> >>>", "+ -", "* / %"};

  BinaryInstruction(int pc, int length, String type, String operator) {
    super(pc, length, type, operator);
  }

  public final int popCount() {
    return 2;
  }

  public final ContextChain evaluate(ContextChain context) {
    // &, | and ^ of two booleans is a boolean
    String result = "&|^".indexOf(operator) >= 0 && context.entryAt(1).descriptor.equals("Z") && context.entryAt(0).descriptor.equals("Z") ? "Z" : type;
    return context.parentAt(2).push(new InfixExpression(result, context.entryAt(1), context.entryAt(0), operator, precedenceOf(operator)));
  }

  /**
   * Java's binding order: || is 13, the multiplicative operators 22.
   */
  static int precedenceOf(String operator) {
    for (int i = 0; i < OPERATORS.length; i++) {
      String list = " " + OPERATORS[i] + " ";
      if (list.indexOf(" " + operator + " ") >= 0)
        return 13 + i;
    }
    return 13;
  }
}
