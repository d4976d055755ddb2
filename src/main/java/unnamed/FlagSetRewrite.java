/*
 * Marks the inner flag operand of an expression whose own operation and whose first operand's
 * operation both report isSet, and returns the clause itself as the result.
 */
package unnamed;

final class FlagSetRewrite extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        Object current = clause;
        if (clause instanceof ExpressionStatement) {
            current = ((ExpressionStatement)current).node;
        }

        if (!(current instanceof CompositeExpression)) {
            return null;
        } else {
            CompositeExpression expression;
            if (!((expression = (CompositeExpression)current).operation instanceof FlagOperand)) {
                return null;
            } else if (!((FlagOperand)expression.operation).isSet()) {
                return null;
            } else {
                Object inner;
                if (!((inner = expression.getOperand(0).operation) instanceof FlagOperand)) {
                    return null;
                } else {
                    FlagOperand flag;
                    // An inner flag already marked is rejected, so later visits return null and
                    // are not counted again.
                    if ((flag = (FlagOperand)inner).isSet() && !flag.set) {
                        ++this.applied;
                        flag.set = true;
                        return clause;
                    } else {
                        return null;
                    }
                }
            }
        }
    }
}
