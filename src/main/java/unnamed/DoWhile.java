/*
 * Do-while loop whose body prints before its condition, so the condition line closes the
 * statement.
 */
package unnamed;

final class DoWhile extends Loop {

  DoWhile(CompositeExpression condition, Statement body, LoopLabel start, LoopLabel end) {

    super(condition, body, start, end);
  }

  public final int lineCount() {

    // One line is added to the body's count for the closing while line.
    return body.lineCount() + 1;
  }

  public final void print(CodeWriter writer, int indent) {

    writeLabel(writer, indent);

    writer.println(LocalVar.indent(indent) + "do");

    body.printBody(writer, indent + 1, false);

    writer.println(LocalVar.indent(indent) + "while (" + condition + ");");
  }
}
