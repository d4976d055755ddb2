/*
 * Records the right-hand side of an assignment statement that stores into a local on that local's
 * value, then turns the statement into a comment; any other clause yields null, meaning no
 * rewrite.
 */
package unnamed;

final class AssignBlockRewrite extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        if (!(clause instanceof ExpressionStatement)) {
            return null;
        } else {
            CompositeExpression expression = ((ExpressionStatement)clause).node;
            if (!(expression instanceof Assignment)) {
                return null;
            } else {
                Assignment assignment = (Assignment)expression;
                Object local = assignment.op instanceof StoreOperation ? ((StoreOperation)assignment.op).getLocal() : null;
                if (local == null) {
                    return null;
                } else {
                    // Counted before rewriting; the original clause survives only inside the
                    // CommentStatement.
                    ++this.applied;
                    ((LocalVar)local).value = assignment.right;
                    return tracer.replace(new CommentStatement(clause));
                }
            }
        }
    }
}
