package unnamed;

/**
 * Expression accessing a member through super.
 */
final class SuperMemberExpr extends Expression {

    /**
     * The underlying expression.
     */
    private Expression target;

    /**
     * Creates a new super member reference.
     *
     * @param target - the underlying expression
     */
    SuperMemberExpr(Expression target) {
        // The descriptor of the underlying expression is reused, and 26 is passed as the
        // precedence.
        super(target.descriptor, 26);
        this.target = target;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        // The text is "super." followed by the printed form of the underlying expression.
        return "super." + target;
    }
}
