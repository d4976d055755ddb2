package unnamed;

/**
 * Loops as javac writes them. A goto back to a condition that leaves right after the goto closes a
 * while loop: first its break and continue watchers are placed, then the loop is made of the condition
 * and the body between. A condition at the bottom that goes back to a body leading straight into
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
      tracer.insertWatcher(start, new Watcher(start, start + 1, clause.index() - 1, "while"));
      return clause;
    }
    Instruction body = null;
    if (select.get(0) != clause.index()) {
      ClauseArray before = tracer.previous(clause);
      if (!(before instanceof Instruction) || before.index() != select.get(0))
        return null;
      body = (Instruction) before;
    }
    applied++;
    WhileLoop loop = new WhileLoop(select.expression.negate(), body, tracer.startOf(start), tracer.endOf(start));
    loop.copyStartFrom(select);
    // the goto back is gone
    loop.leave();
    loop.set(0, exit);
    tracer.remove(select);
    tracer.remove(body);
    tracer.remove(clause);
    return tracer.replace(loop);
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
