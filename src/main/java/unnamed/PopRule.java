package unnamed;

final class PopRule extends Rewrite {

    PopRule() {
    }

    /**
     * Makes a statement of an expression whose value a pop drops. Returns null, leaving the tracer
     * untouched, when the clause is not a pop or the node leading into it is not an expression.
     */
    final Node apply(Node clause, Tracer tracer) {
        if (!(clause instanceof PopInstruction))
            return null;
        Node partner = tracer.previous(clause);
        if (!(partner instanceof CompositeExpression)) {
            return null;
        } else {
            // Incremented only when a merge really happens.
            applied++;
            CompositeExpression replacement = (CompositeExpression) partner;
            ExpressionStatement result = new ExpressionStatement(replacement);
            result.copyEndFrom(clause);
            // Both originals are removed before the merged node is inserted, so neither stays
            // reachable beside it.
            tracer.remove(replacement);
            tracer.remove(clause);
            return tracer.replace(result);
        }
    }
}
