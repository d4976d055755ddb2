package unnamed;

/**
 * Represents an expression followed by a suffix operator.
 */
final class SuffixExpression extends Expression {
    /**
     * The expression to post-increment/decrement.
     */
    private Expression inner;

    /**
     * The suffix string.
     */
    private String suffix;

    /**
     * Constructs a new suffix expression.
     *
     * @param descriptor   the JVM type signature
     * @param expr         the expression to post increment/decrement
     * @param suffix       the operator string to postfix
     * @param stackEffect  parameter is unused.
     */
    SuffixExpression(String descriptor, Expression expr, String suffix, int stackEffect) {
        // Precedence 26; an inner expression with lower precedence is parenthesized.
        super(descriptor, 26);
        this.inner = expr;
        this.suffix = suffix;
    }

    /**
     * Returns a string representation of this expression.
     *
     * @return the string
     */
    public final String toString() {
        return inner.format(precedence) + suffix;
    }
}
