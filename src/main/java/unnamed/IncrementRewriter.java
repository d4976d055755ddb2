/*
 * Folds an increment instruction and an adjacent use of the same variable into one increment
 * expression. A matching use right after it gives the prefix form and a matching use right before
 * it the postfix form; with neither, it becomes a standalone statement. The delta picks ++ or --,
 * or a compound += or -= with the magnitude as a literal.
 */
package unnamed;

final class IncrementRewriter extends Rewrite {
  final Node apply(Node value,
                          final Tracer tracer) {
    Node after = value;
    Node before = value;
    boolean postfix = false, prefix = false;
    
    final IncrementInstruction increment;
    if (value instanceof IncrementInstruction) {
      increment = (IncrementInstruction) value;
    } else {
      return null;
    }
    
    // A consumer that is a matching variable use makes this a prefix form that replaces the use,
    // unless the use is the operand of a postfix increment that follows it.
    final Node consumer = tracer.next(increment);
    if ((value = consumer)
          instanceof CompositeExpression) {
      value = ((CompositeExpression) value).operation;
    }
    if (value instanceof VariableUse) {
      final VariableUse use;
      use = (VariableUse) value;
      final Node following = tracer.next(consumer);
      if (use.matches(increment) && !(following instanceof IncrementInstruction
            && use.matches((IncrementInstruction) following))) {
        prefix = true;
        after = use;
      }
    }
    if (!prefix) {
      // Otherwise a matching use just before the increment gives the postfix form; prefix is also
      // set so the result stays an expression rather than being wrapped in a statement.
      if ((value = tracer.previous(increment))
            instanceof CompositeExpression) {
        value = ((CompositeExpression) value).operation;
      }
      if (value instanceof VariableUse) {
        final VariableUse use;
        use = (VariableUse) value;
        if (use.matches(increment)) {
          prefix = true;
          postfix = true;
          before = use;
        }
      }
    }
    
    final String operator;
    boolean unary = false;
    int k = increment.delta;
    switch (k) {
      case -1:
        operator = "--";
        unary = true;
        break;
      case 1:
        operator = "++";
        unary = true;
        break;
      default:
        // Any other delta becomes a compound assignment with its magnitude as a literal: -3 gives
        // "-= 3", 5 gives "+= 5", and 0 gives "+= 0".
        if (k < 0) {
          k = -k;
          operator = "-=";
        } else {
          operator = "+=";
        }
        break;
    }
    applied++;
    final Assignment assignment;
    final Expression target = increment.target();
    if (!unary) {
      assignment = new Assignment(target, before,
                                  operator, new CompositeExpression(new Literal(0, 0, "I", String.valueOf(k)), new CompositeExpression[0]));
    } else if (postfix) {
      assignment = new PostfixIncrement(target, before, operator);
    } else {
      assignment = new PrefixIncrement(target, before, operator);
    }
    
    final Node statement;
    statement = prefix ? assignment : new ExpressionStatement(assignment);
    // With no matching neighbour, before and after both still point at the increment, so the span
    // is its own and both remove calls name it.
    statement.copyEndFrom(after).copyStartFrom(before);
    tracer.remove(after);
    tracer.remove(before);
    return tracer.replace(statement);
  }
}
