package unnamed;

/**
 * Assignment rendered as a tree node with fixed code 24 and precedence 0.
 */
final class IncrementAssign extends Assignment {
  IncrementAssign(final Expression target,
                  final ClauseArray value,
                  final String operator) {
    super(target, value, operator, null);
  }
  
  public final Expression toTree() {
    return
      new FieldExpression(target.descriptor, target,
                          operator, 24);
  }
  
  public final int precedence() {
    return 0;
  }
}
