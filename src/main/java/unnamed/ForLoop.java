package unnamed;

/**
 * for (init; condition; step) body: a loop whose continue jumps go to the step; init or step may
 * be left out.
 */
final class ForLoop extends Loop {

  private ExpressionStatement init;

  private ExpressionStatement step;

  ForLoop(ExpressionStatement init, CompositeExpression condition, ExpressionStatement step, Statement body, LoopLabel start, LoopLabel end) {
    super(condition, body, start, end);
    this.init = init;
    this.step = step;
  }

  public final void resolve() {
    super.resolve();
    if (init != null)
      init.resolve();
    if (step != null)
      step.resolve();
  }

  public final void print(CodeWriter out, int indent) {
    writeLabel(out, indent);
    out.println(LocalVar.indent(indent) + "for (" + (init != null ? init.toString() : "") + "; " + condition + "; " + (step != null ? step.toString() : "") + ")");
    if (body != null)
      body.printBody(out, indent + 1, false);
    else
      out.println(LocalVar.indent(indent + 1) + ";");
  }
}
