package unnamed;

/**
 * Drops an assignment to a local by moving its label onto the local and leaving a comment in its
 * place.
 */
final class AssignBlockRewrite extends Rewrite {
    final ClauseArray apply(ClauseArray clause, Tracer tracer) {
        if (!(clause instanceof ExpressionStatement)) {
            return null;
        } else {
            CompositeExpression expression = ((ExpressionStatement)clause).expression;
            if (!(expression instanceof Assignment)) {
                return null;
            } else {
                Assignment assignment = (Assignment)expression;
                // Only stores that resolve to a local qualify; anything else yields null and is
                // left unchanged.
                Object local = assignment.target instanceof StackOperation ? ((StackOperation)assignment.target).getLocal() : null;
                if (local == null) {
                    return null;
                } else {
                    ++this.applied;
                    ((JumpTarget)local).label = assignment.label;
                    return tracer.replace((ClauseArray)(new CommentStatement(clause)));
                }
            }
        }
    }
}
