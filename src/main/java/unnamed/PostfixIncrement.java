/*
 * Postfix operator on the assignee alone; it has no right operand, so arity is 0.
 */
package unnamed;

final class PostfixIncrement extends Assignment {

  PostfixIncrement(Expression left, Node value, String operator) {

    super(left, value, operator, null);
  }

  public final Expression toExpression() {

    // Precedence 26 binds tighter than the 11 used for assignments.
    return new SuffixExpression(left.descriptor, left, operator, 26);
  }

 public final int arity() {

   return 0; 
  }
}
