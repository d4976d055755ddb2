/*
 * An increment applied before the value is read, rendered as a PrefixExpression on the left
 * operand; it reports an arity of zero.
 */
package unnamed;

/**
 * ++x or --x; 24 is the precedence passed to PrefixExpression.
 */
final class PrefixIncrement extends Assignment {
  PrefixIncrement(final Expression target,
                  final Node value,
                  final String operator) {
    super(target, value, operator, null);
  }
  
  public final Expression toExpression() {
    return
      new PrefixExpression(left.descriptor, left,
                          operator, 24);
  }
  
  public final int arity() {
    return 0;
  }
}
