package unnamed;

final class DoWhile extends Loop {

  DoWhile(CompositeExpression condition, Instruction body, Watcher start, Watcher end) {

    super(condition, body, start, end);
  }

  /**
   * One more than the body, since the condition follows the body.
   */
  public final int chainLength() {

    return body.chainLength() + 1;
  }

  public final void write(CodeWriter writer, int indent) {

    writeLabel(writer, indent);

    writer.println(ArrayBase.indent(indent) + "do");

    body.writeBlock(writer, indent + 1, false);

    // The condition is printed after the body and ends with a semicolon.
    writer.println(ArrayBase.indent(indent) + "while (" + condition + ");");
  }
}
