package unnamed;

/**
 * Turns a conditional whose two single-operand branches share the same operand into a ternary.
 */
final class SameOperandRewrite extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        if (!(clause instanceof SelectInstruction)) {
            return null;
        } else {
            SelectInstruction conditional = (SelectInstruction)clause;
            Node branch;
            if (!((branch = tracer.blockAt(clause.get(0))) instanceof CompositeExpression) || branch.length() != 1 || branch.refs != 1) {
                return null;
            } else {
                CompositeExpression firstBranch = (CompositeExpression)branch;
                if (!((branch = tracer.blockAt(clause.get(1))) instanceof CompositeExpression) || branch.length() != 1 || branch.refs != 1) {
                    return null;
                } else {
                    CompositeExpression secondBranch = (CompositeExpression)branch;
                    // Operands are compared by identity, not by equal content.
                    if (firstBranch.get(0) != secondBranch.get(0)) {
                        return null;
                    } else {
                        ++this.applied;
                        // Branches are passed in reverse order: the second branch comes first.
                        TernaryExpr ternary = new TernaryExpr(conditional.expression, secondBranch, firstBranch);
                        Node statement = ternary.copyStartFrom(conditional).copyEndFrom(firstBranch);
                        tracer.remove(conditional);
                        tracer.remove(secondBranch);
                        tracer.remove(firstBranch);
                        // The shared operand is released once, because both branches are removed.
                        tracer.blockAt(secondBranch.get(0)).leave();
                        return tracer.replace(statement);
                    }
                }
            }
        }
    }
}
