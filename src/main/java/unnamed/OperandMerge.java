/*
 * Rewrites a value-making instruction, or a call, together with the popCount expressions just
 * before it into one expression node. A call that pushes nothing becomes a VoidCall instead. When
 * the operands are not all expressions, it returns null.
 */
package unnamed;

/**
 * Folds an instruction that makes a value, or a void call, with the expressions before it that
 * give its operands into one expression.
 */
final class OperandMerge extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        boolean call = clause instanceof InvokeInstruction;
        if (!(call || clause instanceof Literal || clause instanceof LoadInstruction || clause instanceof NewInstruction
                || clause instanceof NewArrayInstr || clause instanceof ArrayLength || clause instanceof TypeTest
                || clause instanceof OperatorInstruction || clause instanceof NewOperator)) {
            return null;
        }
        CompositeExpression[] operands = new CompositeExpression[clause.popCount()];
        Node node = clause;
        // Operands are collected walking back, so the nearest node fills the last slot. A
        // non-expression or a void call stops the merge before the tracer is changed.
        for (int i = operands.length - 1; i >= 0; i--) {
            node = tracer.previous(node);
            if (!(node instanceof CompositeExpression) || node instanceof VoidCall) {
                return null;
            }
            operands[i] = (CompositeExpression) node;
        }
        // applied counts only successful merges. All parts are removed before the merged node
        // replaces them.
        applied++;
        for (int i = 0; i < operands.length; i++) {
            tracer.remove(operands[i]);
        }
        tracer.remove(clause);
        if (call && clause.pushCount() == 0) {
            return tracer.replace(new VoidCall(clause, operands));
        }
        return tracer.replace(new CompositeExpression(clause, operands));
    }
}
