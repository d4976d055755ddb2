package unnamed;

/**
 * Loops as javac writes them. A goto back to a condition that leaves right after the goto closes a
 * while loop: first its break and continue watchers are placed, then the loop is made of the condition
 * and the body between; a goto inside to one statement right before the goto back makes it a for
 * loop with that statement as its step. A condition at the bottom that goes back to a body leading straight into
 * it closes a do-while loop.
 */
final class LoopRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (clause instanceof SelectInstruction && clause.get(1) < clause.index())
      return doWhile((SelectInstruction) clause, tracer);
    if (!(clause instanceof IntArray) || clause.length() != 1 || clause.get(0) >= clause.index())
      return null;
    int start = clause.get(0);
    ClauseArray head = tracer.blockAt(start);
    if (!(head instanceof SelectInstruction) || head.get(1) != clause.getEnd() + 1 || head.get(0) > clause.index())
      return null;
    SelectInstruction select = (SelectInstruction) head;
    int exit = select.get(1);
    if (tracer.ownerOf(exit) == null) {
      applied++;
      tracer.addWatcher(exit, new Watcher(start, start + 1, clause.index(), "for/do/while"));
      // a for loop's continue goes to its step: the last place inside that a goto from before reaches
      int step = -1;
      for (int pc = select.get(0); pc < clause.index(); pc++) {
        ClauseArray node = tracer.blockAt(pc);
        if (node instanceof IntArray && node.get(0) > pc && node.get(0) < clause.index() && node.get(0) > step)
          step = node.get(0);
      }
      // unless a branch inside goes there too: then it is where an if or an inner loop ends
      for (int pc = select.get(0); pc < clause.index(); pc++) {
        ClauseArray node = tracer.blockAt(pc);
        if ((node instanceof BranchInstruction || node instanceof SelectInstruction) && node.get(1) == step)
          step = -1;
      }
      if (step < 0 || !oneStatement(tracer, step, clause.index()))
        tracer.insertWatcher(start, new Watcher(start, start + 1, clause.index() - 1, "while"));
      else
        tracer.insertWatcher(step, new Watcher(start, start + 1, step - 1, "for"));
      return clause;
    }
    Instruction body = null;
    if (select.get(0) != clause.index()) {
      ClauseArray before = tracer.previous(clause);
      if (!(before instanceof Instruction) || before.index() != select.get(0))
        return null;
      body = (Instruction) before;
    }
    Watcher next = tracer.startOf(start);
    Loop loop;
    if (body != null && next.hasLabel("for")) {
      // the statements from the continue point on are the step: one expression statement
      int split = 0;
      while (split < body.childCount() && body.childAt(split).index() < next.end + 1)
        split++;
      if (split != body.childCount() - 1 || !(body.childAt(split) instanceof Target) || body.childAt(split) instanceof ReturnOp)
        return null;
      Instruction[] rest = new Instruction[split];
      for (int i = 0; i < split; i++)
        rest[i] = body.childAt(i);
      Instruction inner = split == 0 ? null : split == 1 ? rest[0] : new CompositeNode(rest);
      loop = new LoopStatement(null, select.expression.negate(), (Target) body.childAt(split), inner, next, tracer.endOf(start));
    } else {
      loop = new WhileLoop(select.expression.negate(), body, next, tracer.endOf(start));
    }
    applied++;
    loop.copyStartFrom(select);
    // the goto back is gone
    loop.leave();
    loop.set(0, exit);
    tracer.remove(select);
    tracer.remove(body);
    tracer.remove(clause);
    return tracer.replace(loop);
  }

  /**
   * True if the code from pc up to end runs straight through and ends one statement.
   */
  private static boolean oneStatement(Tracer tracer, int pc, int end) {
    int statements = 0;
    for (ClauseArray node = tracer.blockAt(pc); node.index() < end; node = tracer.blockAt(node.get(0))) {
      if (node.length() != 1 || node.get(0) != node.getEnd() + 1)
        return false;
      if (node instanceof Instruction || node instanceof StackOperation || node instanceof IncrementInstruction || node instanceof LinkedClause
          || node instanceof InvokeInstruction && node.pushCount() == 0)
        statements++;
    }
    return statements == 1;
  }

  private ClauseArray doWhile(SelectInstruction select, Tracer tracer) {
    ClauseArray body = tracer.blockAt(select.get(1));
    if (!(body instanceof Instruction) || body.length() != 1 || body.get(0) != select.index() || select.depth != 1)
      return null;
    applied++;
    DoWhile loop = new DoWhile(select.expression, (Instruction) body, tracer.startOf(select.index()), tracer.endOf(select.index()));
    loop.copyStartFrom(body);
    loop.leave();
    loop.set(0, select.get(0));
    tracer.remove(body);
    tracer.remove(select);
    return tracer.replace(loop);
  }
}
