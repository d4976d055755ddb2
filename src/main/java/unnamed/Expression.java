package unnamed;

/**
 * The base class of all expressions.
 */
class Expression {
    /**
     * The JVM type descriptor for expression evaluation result.
     */
    protected String descriptor;

    /**
     * The operator precedence.
     */
    protected int precedence;

    /**
     * Constructs an expression.
     *
     * @param descriptor  the JVM type descriptor for the result
     * @param precedence  the operator precedence
     */
    Expression(String descriptor, int precedence) {
        this.descriptor = descriptor;
        this.precedence = precedence;
    }

    /**
     * Returns the number of stack positions used by the result of this expression.
     *
     * @return 2 if double or long otherwise 1
     */
    final int size() {
        // Long and double take two stack slots; all other descriptors take one.
        return (descriptor.equals("J") || descriptor.equals("D")) ? 2 : 1;
    }

    /**
     * Formats the expression for output.
     *
     * @param terminatorPrecedence the precedence of the calling parent or terminator
     * @return the formatted expression
     */
    final String format(int terminatorPrecedence) {
        // Parentheses are added only when the surrounding context binds tighter than this
        // expression.
        return (terminatorPrecedence > this.precedence) ? ("(" + toString() + ")") : (toString());
    }
}
