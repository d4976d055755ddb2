/*
 * Wraps fixed text as an expression; precedence 100 means format adds parentheses only when the
 * caller's precedence is above 100.
 */
package unnamed;

final class LiteralExpression extends Expression {
    private String text;

    LiteralExpression(String descriptor, String text) {
        super(descriptor, 100);
        this.text = text;
    }

    public final String toString() {
        return text;
    }
}
