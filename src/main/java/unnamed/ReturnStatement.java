/*
 * Prints a bare return statement at the given indentation depth.
 */
package unnamed;

final class ReturnStatement extends Statement {
  public final void print(final CodeWriter out,
                         final int depth) {
    out.println(LocalVar.indent(depth) + "return;");
  }
}
