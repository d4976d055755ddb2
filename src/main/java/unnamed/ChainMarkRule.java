/*
 * For a clause that is a CompositeExpression with a BinaryInstruction (an ExpressionStatement is
 * unwrapped first), looks among its first two operands for a ChainReference. If it finds one, it
 * sets that reference's marked flag, counts the change and returns the clause; otherwise it
 * returns null.
 */
package unnamed;

/**
 * Marks an unmarked chain reference used as operand of a comparison.
 */
final class ChainMarkRule extends Rewrite {

    final Node apply(Node clause, Tracer tracer) {
        CompositeExpression chain;
        Node target = clause;
        ChainReference referenced;

        if (clause instanceof ExpressionStatement)
            target = ((ExpressionStatement) target).node;
        if (!(target instanceof CompositeExpression))
            return null;
        if (!((chain = (CompositeExpression) target).operation instanceof BinaryInstruction))
            return null;

        referenced = null;
        // A reference whose isMarked() is true is reset to null, so the loop goes on to the second
        // operand.
        for (int i = 0; i < 2 && referenced == null; i++) {
            Node back;

            if ((back = chain.getOperand(i).operation) instanceof ChainReference
                    && (referenced = (ChainReference) back).isMarked())
                referenced = null;
        }

        // The marked field is checked separately, so a reference already flagged gives null and is
        // not counted twice.
        if (referenced != null && !referenced.marked) {
            applied++;
            referenced.marked = true;
            return clause;
        }

        return null;
    }
}
