/*
 * Handles a clause that is an Assignment, unwrapping an ExpressionStatement first. If the
 * assignment's right side has a ChainReference operation, it sets that reference's marked flag,
 * counts the change and returns the clause. It returns null when isMarked() is true or the flag is
 * already set.
 */
package unnamed;

/**
 * Marks the chain reference that forms the body of an expression clause.
 */
final class ReferenceMarkRule extends Rewrite {

    final Node apply(Node clause, Tracer tracer) {
        Node target = clause;
        if (clause instanceof ExpressionStatement)
            target = ((ExpressionStatement) target).node;
        if (!(target instanceof Assignment))
            return null;

        CompositeExpression value = ((Assignment) target).right;
        if (value == null)
            return null;

        Node operation;
        if (!((operation = value.operation) instanceof ChainReference))
            return null;

        ChainReference reference;
        if (((reference = (ChainReference) operation).isMarked()))
            return null;

        if (reference.marked)
            return null;

        applied++;
        reference.marked = true;
        return clause;
    }
}
