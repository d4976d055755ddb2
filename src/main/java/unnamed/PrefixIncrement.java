package unnamed;

/**
 * Assignment rendered as a tree node with fixed code 24 and precedence 0.
 */
final class PrefixIncrement extends BinaryExpr {
  PrefixIncrement(final Expression target,
                  final Node value,
                  final String operator) {
    super(target, value, operator, null);
  }
  
  public final Expression toExpression() {
    return
      new PrefixExpression(left.descriptor, left,
                          text, 24);
  }
  
  public final int arity() {
    return 0;
  }
}
