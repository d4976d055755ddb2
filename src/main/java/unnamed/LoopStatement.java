package unnamed;

/**
 * "for (init; condition; step) body"; init and body may be null.
 */
final class LoopStatement extends Loop {

  private Target init;

  private Target step;

  LoopStatement(Target init, CompositeExpression condition, Target step, Instruction body, Watcher start, Watcher end) {
    super(condition, body, start, end);
    this.init = init;
    this.step = step;
  }

  public final void resolve() {
    super.resolve();
    step.resolve();
  }

  public final void print(CodeWriter writer, int indent) {
    writeLabel(writer, indent);
    writer.print(LocalVar.indent(indent) + "for (" + (init != null ? init.toString() : "") + "; " + condition + "; " + step + ")");
    if (body != null) {
      writer.newLine();
      body.printBody(writer, indent + 1, false);
    } else {
      writer.println(" ;");
    }
  }
}
