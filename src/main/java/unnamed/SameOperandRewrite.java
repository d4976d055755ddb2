package unnamed;

/**
 * Turns a conditional whose two single-operand branches share the same operand into a ternary.
 */
final class SameOperandRewrite extends Rewrite {
    final ClauseArray apply(ClauseArray clause, Tracer tracer) {
        ClauseArray current = clause;
        if (!(clause instanceof ConditionalExpr)) {
            return null;
        } else {
            ConditionalExpr conditional = (ConditionalExpr)current;
            ClauseArray branch;
            if (!((branch = tracer.resolve(clause.child(0))) instanceof CompositeExpression) || branch.arity() != 1) {
                return null;
            } else {
                CompositeExpression firstBranch = (CompositeExpression)branch;
                if (!((branch = tracer.resolve(clause.child(1))) instanceof CompositeExpression) || branch.arity() != 1) {
                    return null;
                } else {
                    CompositeExpression secondBranch = (CompositeExpression)branch;
                    // Operands are compared by identity, not by equal content.
                    if (firstBranch.child(0) != secondBranch.child(0)) {
                        return null;
                    } else {
                        ++this.applied;
                        // Branches are passed in reverse order: the second branch comes first.
                        TernaryExpr ternary = new TernaryExpr(conditional.condition, secondBranch, firstBranch);
                        Statement statement = ((Statement)ternary).setSource(conditional).finish(firstBranch);
                        tracer.remove(conditional);
                        tracer.remove(secondBranch);
                        tracer.remove(firstBranch);
                        // The shared operand is released once, because both branches are removed.
                        tracer.resolve(secondBranch.child(0)).release();
                        return tracer.replace((ClauseArray)statement);
                    }
                }
            }
        }
    }
}
