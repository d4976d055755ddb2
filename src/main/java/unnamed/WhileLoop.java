/*
 * While loop that prints its condition and then either an indented body or an empty statement.
 */
package unnamed;

final class WhileLoop extends Loop {

  WhileLoop(CompositeExpression condition, Statement body, LoopLabel start, LoopLabel end) {

    super(condition, body, start, end);
  }

  public final void print(CodeWriter writer, int indent) {

    writeLabel(writer, indent);

    writer.print(LocalVar.indent(indent) + "while (" + condition + ")");

    if (body != null) {

      writer.newLine();

      body.printBody(writer, indent + 1, false);

    } else {

      // Without a body, the statement ends on the condition line, so the printed loop stays
      // complete.
      writer.println(" /* null body */ ;");
    }
  }
}
