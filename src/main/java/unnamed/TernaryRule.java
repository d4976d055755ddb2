package unnamed;

/**
 * Turns a conditional whose branches are single expressions going on to the same pc into a ternary.
 */
final class TernaryRule extends Rewrite {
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
                    // Both branches must go on to the same pc.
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
                        // The node both branches go on to loses a reference: the ternary leads there once.
                        tracer.blockAt(secondBranch.get(0)).leave();
                        return tracer.replace(statement);
                    }
                }
            }
        }
    }
}
