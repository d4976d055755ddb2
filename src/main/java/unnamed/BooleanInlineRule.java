/*
 * Folds a CompareIf (two operands) or an IfNullOp (one operand, compared with a null literal) into
 * one SelectInstruction, together with the composite expressions traced just before it. The new
 * condition is a boolean BinaryInstruction that uses the branch's operator and keeps its targets.
 * Operands are found by walking back through the tracer. The branch and the consumed operands are
 * then removed, and the new jump replaces them. Any other clause kind, or a predecessor that is
 * not a CompositeExpression, returns null before the tracer is touched.
 */
package unnamed;

/**
 * Replaces a conditional branch and the expressions it consumes
 * by a conditional jump on an explicit comparison.
 */
final class BooleanInlineRule extends Rewrite {

    final Node apply(Node clause, Tracer tracer) {
        final int numberOfOperands;
        int i;
        BranchInstruction node;
        CompositeExpression[] comparison;
        Node previous;
        CompositeExpression operand;
        CompositeExpression equation;
        SelectInstruction conditional;

        // CompareIf consumes two preceding expressions; IfNullOp consumes one and gets null as its
        // second operand.
        if (clause instanceof CompareIf)
            numberOfOperands = 2;
        else if (clause instanceof IfNullOp)
            numberOfOperands = 1;
        else
            return null;

        node = (BranchInstruction) clause;
        comparison = new CompositeExpression[2];
        previous = clause;

        // Operands are filled from the end because the walk goes backward, so comparison[0] holds
        // the earliest expression; with two operands the nearest predecessor lands in index 1.
        for (i = 0; i < numberOfOperands; i++) {
            if (!((previous = tracer.previous(previous))
                                instanceof CompositeExpression))
                return null;
            else
                comparison[numberOfOperands - i - 1] =
                    ((CompositeExpression) previous);
        }
        // Counted only once every operand is found, since each failure above returns before
        // anything changes.
        applied++;

        // a single-operand branch compares against null
        if (numberOfOperands < 2) {
            operand = new CompositeExpression(
                                   new Literal(0, 0, "A", "null"),
                                   new CompositeExpression[0]);
            comparison[1] = operand;
        }

        equation = new CompositeExpression(
                               new BinaryInstruction(node.index(), 0,
                                              "Z", node.operator),
                                              comparison);

        conditional = new SelectInstruction(equation, node.get(0),
                node.get(1));

        // The jump's start is copied from comparison[0], the earliest consumed expression.
        Node jump =
            conditional.copyStartFrom(comparison[0]);

        // The branch and every consumed operand leave the tracer before the jump replaces them.
        tracer.remove(node);
        i = 0;
        while (i < numberOfOperands) {
            tracer.remove(comparison[i]);

            i++;
        }

        return tracer.replace(jump);
    }
}
