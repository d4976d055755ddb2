/*
 * Turns a call that pushes nothing and prints exactly as "super()" into a comment statement
 * holding it, removes the call from the tracer and returns the replacement.
 */
package unnamed;

final class SuperCallRemoval extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        if (!(clause instanceof VoidCall)) {
            return null;
        } else if (clause.pushCount() != 0) {
            return null;
        } else {
            if (!clause.toString().equals("super()")) {
                return null;
            } else {
                ++this.applied;
                Node comment = new CommentStatement(clause);
                tracer.remove(clause);
                return tracer.replace(comment);
            }
        }
    }
}
