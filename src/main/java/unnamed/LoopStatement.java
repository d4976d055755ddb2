package unnamed;

/**
 * for (; condition; step) body: a loop whose continue jumps go to the step.
 */
final class LoopStatement extends Loop {

  private Target step;

  LoopStatement(CompositeExpression condition, Target step, Instruction body, Watcher start, Watcher end) {
    super(condition, body, start, end);
    this.step = step;
  }

  public final void resolve() {
    super.resolve();
    step.resolve();
  }

  public final void print(CodeWriter out, int indent) {
    writeLabel(out, indent);
    out.println(LocalVar.indent(indent) + "for (; " + condition + "; " + step + ")");
    body.printBody(out, indent + 1, false);
  }
}
