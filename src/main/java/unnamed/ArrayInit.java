package unnamed;

/**
 * Array literal built from its element expressions. It needs at least one element, because
 * maxDepth and the type read operands[0] and the last entry.
 */
final class ArrayInit extends CompositeExpression {

  /**
   * The creation without its length, "new String[]", written before the elements.
   */
  private String creation;

  ArrayInit(String creation, CompositeExpression[] initializer) {

    this.creation = creation.substring(0, creation.indexOf('[') + 1) + creation.substring(creation.indexOf(']'));
    this.operands = initializer;
  }

  public final int getEnd() {

    return operands[operands.length - 1].getEnd();
  }

  public final ContextChain evaluate(ContextChain context) {

    return context.push(toExpression());
  }

  public final Expression toExpression() {

    StringBuffer buffer = new StringBuffer(creation + " { ");

    for (int i = 0; i < operands.length; i++) {

      if (i != 0) {

       buffer.append(", ");
      }

     buffer.append(operands[i]);
    }

    buffer.append(" }");

    // The array type is "[" plus the first element's descriptor: "I" gives "[I".
    String label = "[" + operands[0].toExpression().descriptor;

    return new LiteralExpression(label, buffer.toString());
  }
}
