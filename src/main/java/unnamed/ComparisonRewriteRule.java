/*
 * Handles an IfGoto by building a SelectInstruction from the CompositeExpression traced just
 * before it. A CompareInstruction takes the branch's operator. A boolean ("Z") value is used as is
 * for "!=" and negated for "==". Any other value is compared with integer literal 0 under the
 * branch's operator. Both the value and the branch are then removed, and the jump replaces them.
 */
package unnamed;

/**
 * Replaces a branch on a single value and the expression it consumes
 * by a conditional jump on an explicit comparison.
 */
final class ComparisonRewriteRule extends Rewrite {

    final Node apply(Node clause, Tracer tracer) {
        CompositeExpression expr;
        Node operation;
        CompositeExpression[] operands;
        CompositeExpression equation;

        if (!(clause instanceof IfGoto))
            return null;

        BranchInstruction node = (BranchInstruction) clause;
        Node previous;
        if (!((previous = tracer.previous(clause)) instanceof CompositeExpression))
            return null;

        operation = (expr = (CompositeExpression) previous).operation;
        equation = expr;

        // The operator is written into the existing instruction, so equation stays expr itself.
        if (operation instanceof CompareInstruction)
            ((CompareInstruction) operation).setOperator(node.operator);
        else if (expr.toExpression().descriptor.equals("Z")) {
            // "==" on a boolean means jump when false, hence the negation; any other operator on a
            // boolean returns null.
            if (node.operator.equals("=="))
                equation = equation.negate();
            else if (!node.operator.equals("!="))
                return null;
        } else {
            // non-boolean values are compared against zero
            operands = new CompositeExpression[2];
            operands[0] = expr;
            operands[1] = new CompositeExpression(new Literal(0, 0, "I", "0"),
                                                  new CompositeExpression[0]);
            equation = new CompositeExpression(
                    new BinaryInstruction(node.index(), 0, "Z", node.operator), operands);
        }

        // Reached only in the three accepted cases.
        applied++;

        Node jump = new SelectInstruction(equation, node.get(0),
                node.get(1)).copyStartFrom(expr);

        tracer.remove(expr);
        tracer.remove(node);

        return (tracer.replace(jump));
    }
}
