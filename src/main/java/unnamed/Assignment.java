package unnamed;

/**
 * An assignment, "left = right", compound "left += right" or an increment. right may be null, as
 * PostfixIncrement and PrefixIncrement pass it. contains and adjustOperands check for null;
 * toExpression does not and relies on being overridden.
 */
class Assignment extends CompositeExpression {

 Expression left; 

 Node op;

 String operator;

 CompositeExpression right;

  Assignment(Expression left, Node op, String operator, CompositeExpression right) {

    this.left = left; 
    this.op = op;
    this.operator =  operator;
    this.right = right;
  }

  public final int getEnd() {

    return op.getEnd();
  }

  public final ContextChain evaluate(ContextChain context) {

    return context.push(toExpression());
  }

  public Expression toExpression() {

    Expression argument = right.toExpression();

    // The result takes the right operand's descriptor; 11 is the precedence passed to
    // InfixExpression.
    return new InfixExpression(argument.descriptor, left, argument, operator, 11);
  }

  /**
   * Matches on printed text: the whole expression, then left, then the right operand recursively.
   */
  final boolean contains(Expression loc) {

    if (toString().equals(loc.toString())) {

      return true;
    }

    if (left.toString().equals(loc.toString()))  {

      return true;
    }

    if (right != null) {

      return right.contains(loc);
    }

    return false;
  }

  public int arity() {

    return 1;
  }

  final CompositeExpression getOperand(int i) {

    return right;
  }

  public final void adjustOperands() {

    if (left instanceof LocalExpr) {

      ((LocalExpr) left).retype();
    }

    if (right != null) {

      // Gives the right operand the left operand's type before its own operands are adjusted.
      right = right.withType(left.descriptor);
      right.adjustOperands();
    }
  }

  final Expression getAssignee() {

    return left;
  }
}
