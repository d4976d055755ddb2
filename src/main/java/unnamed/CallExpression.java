/*
 * An expression with precedence 26 that prints a method name and its comma-separated arguments in
 * parentheses.
 */
package unnamed;

/**
 * A call without its receiver: "name(a, b)".
 */
final class CallExpression extends Expression {

  private String name;

  Expression[] arguments;

  CallExpression(String descriptor, String name, Expression[] arguments) {
    super(descriptor, 26);
    this.name = name;
    this.arguments = arguments;
  }

  public final String toString() {
    StringBuffer buffer = new StringBuffer(name).append('(');
    for (int i = 0; i < arguments.length; i++) {
      if (i > 0)
        buffer.append(", ");
      // Each argument is printed through its toString, and an empty array gives "name()".
      buffer.append(arguments[i]);
    }
    return buffer.append(')').toString();
  }
}
