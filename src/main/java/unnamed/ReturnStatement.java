package unnamed;

/**
 * Void return, written as "return;" at the given depth.
 */
final class ReturnStatement extends Instruction {
  public final void emit(final CodeWriter out,
                         final int depth) {
    out.writeLine(new StringBuffer().append(Statement.indentString(depth))
                    .append("return;")
                    .toString());
  }
}
