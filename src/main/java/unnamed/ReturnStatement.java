package unnamed;

/**
 * Void return, written as "return;" at the given depth.
 */
final class ReturnStatement extends Instruction {
  public final void print(final CodeWriter out,
                         final int depth) {
    out.println(new StringBuffer().append(LocalVar.indent(depth))
                    .append("return;")
                    .toString());
  }
}
