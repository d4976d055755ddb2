package unnamed;

/**
 * Conditional (ternary) expression built from a condition and two operands.
 */
final class TernaryExpr extends CompositeExpression {

    private CompositeExpression condition;

    /**
     * Creates a ternary expression with the supplied components.
     * The condition is stored negated.
     */
    TernaryExpr(CompositeExpression cond, CompositeExpression ifFalse,
                CompositeExpression ifTrue) {
        // The negated condition is paired with swapped operands, so operands[0] holds the true
        // branch of the stored condition.
        condition = cond.negate();
        super.operands = new CompositeExpression[] {ifTrue, ifFalse};
    }

    /**
     * The end is the later of the two operand ends; the condition is not counted.
     */
    public final int getEnd() {
        int first = super.operands[0].getEnd();
        int second = super.operands[1].getEnd();
        return first > second ? first : second;
    }

    public final ContextChain evaluate(ContextChain chain) {
        return chain.push(toExpression());
    }

    public final Expression toExpression() {
        Expression test = condition.toExpression();
        Expression first = super.operands[0].toExpression();
        Expression second = super.operands[1].toExpression();
        // The result takes its descriptor from the operand in slot 0, and 12 is passed as the
        // precedence of the ?: operator.
        return new TernaryOpExpr(first.descriptor, test, first, second, "?", ":", 12);
    }

    final boolean contains(Expression x) {
        return super.contains(x) ? true : condition.contains(x);
    }

    public final void adjustOperands() {
        // The condition always gets type "Z" before its own operands are adjusted.
        condition = condition.withType("Z");
        condition.adjustOperands();
        super.adjustOperands();
    }

    /**
     * Gives both operands the type; a boolean ternary whose operands
     * are the constants true/false collapses to its condition.
     */
    final CompositeExpression withType(String type) {
        super.operands[0] = super.operands[0].withType(type);
        super.operands[1] = super.operands[1].withType(type);

        // Collapsing is tried only for type "Z", after both operands are retyped, by comparing
        // their printed forms.
        if (type.equals("Z")) {
            String first = super.operands[0].toString();
            String second = super.operands[1].toString();

            if (first.equals("true") && second.equals("false"))
                return condition;
            else if (first.equals("false") && second.equals("true"))
                return condition.negate();
        }
        return this;
    }
}
