package unnamed;

/**
 * Array literal built from its element expressions and the creation it fills. It needs at least
 * one element, because getEnd reads the last entry.
 */
final class ArrayInit extends CompositeExpression {

  private Expression creation;

  ArrayInit(CompositeExpression[] initializer, Expression creation) {

    this.operands = initializer;
    this.creation = creation;
  }

  public final int getEnd() {

    return operands[operands.length - 1].getEnd();
  }

  public final ContextChain evaluate(ContextChain context) {

    return context.push(toExpression());
  }

  public final Expression toExpression() {

    // "new int[3]" becomes "new int[] { ... }", which stands anywhere an expression does
    String text = creation.toString();
    StringBuffer buffer = new StringBuffer(text.substring(0, text.indexOf('[') + 1)).append(text.substring(text.indexOf(']'))).append(" { ");

    for (int i = 0; i < operands.length; i++) {

      if (i != 0) {

       buffer.append(", ");
      }

     buffer.append(operands[i]);
    }

    buffer.append(" }");

    return new LiteralExpression(creation.descriptor, buffer.toString());
  }
}
