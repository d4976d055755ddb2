package unnamed;

import java.util.Vector;

/**
 * A body covered by handlers of named exception types, each handler storing the exception and
 * going on where the body goes on, becomes try with its catch clauses.
 */
final class TryRule extends Rewrite {

  private Vector done = new Vector();

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (!(clause instanceof Instruction))
      return null;
    int start = clause.index();
    int end = -1;
    ExceptionHandler[] handlers = tracer.handlers;
    for (int i = 0; i < handlers.length; i++)
      if (handlers[i].startPc == start && !done.contains(handlers[i]) && !handlers[i].getTypeName().startsWith("<")
          && (end < 0 || handlers[i].endPc < end))
        end = handlers[i].endPc;
    if (end < 0)
      return null;
    Vector group = new Vector();
    for (int i = 0; i < handlers.length; i++)
      if (handlers[i].startPc == start && handlers[i].endPc == end)
        group.addElement(handlers[i]);
    // the body ends at the end of the range or at a goto there that leads on
    int next = tracer.indexOf(start);
    ClauseArray jump = null;
    int after = clause.length() == 1 ? clause.get(0) : -1;
    if (next == end && after == end && tracer.blockAt(end) instanceof IntArray && tracer.blockAt(end).length() == 1) {
      jump = tracer.blockAt(end);
      after = jump.get(0);
      next = tracer.indexOf(end);
    } else if (next < end || clause.length() > 1) {
      return null;
    }
    Instruction[] catches = new Instruction[group.size()];
    Vector parts = new Vector();
    int flows = after >= 0 ? 1 : 0;
    for (int i = 0; i < catches.length; i++) {
      ExceptionHandler handler = (ExceptionHandler) group.elementAt(i);
      ClauseArray store = tracer.blockAt(handler.handlerPc);
      if (handler.handlerPc != next || !(store instanceof StoreInstruction) || store.length() != 1)
        return null;
      ClauseArray body = tracer.blockAt(store.get(0));
      next = tracer.indexOf(store.index());
      if (body instanceof Instruction && body.depth == 1 && body.index() == next) {
        next = tracer.indexOf(body.index());
      } else {
        body = null;
      }
      ClauseArray last = body != null ? body : store;
      if (last.length() > 1 || last.length() == 1 && (after >= 0 && last.get(0) != after || body == null && last.get(0) != next && last.get(0) != after))
        return null;
      if (last.length() == 1) {
        after = last.get(0);
        flows++;
      }
      CatchClause clauseOf = new CatchClause((Instruction) body);
      clauseOf.copyStartFrom(store);
      clauseOf.last = last.getEnd();
      catches[i] = clauseOf;
      parts.addElement(store);
      parts.addElement(body);
    }
    if (after >= 0 && next != after && next >= 0 && next < after)
      return null;
    applied++;
    TryStatement statement = new TryStatement((Instruction) clause, catches);
    statement.copyStartFrom(clause);
    statement.depth -= group.size();
    statement.last = catches[catches.length - 1].getEnd();
    statement.elements = after >= 0 ? new int[] {after} : new int[0];
    for (int i = 0; i < group.size(); i++) {
      done.addElement(group.elementAt(i));
      if (jump == null && tracer.blockAt(end) != null)
        tracer.blockAt(end).leave();
    }
    for (int i = 1; i < flows; i++)
      tracer.blockAt(after).leave();
    tracer.remove(clause);
    tracer.remove(jump);
    for (int i = 0; i < parts.size(); i++)
      tracer.remove((ClauseArray) parts.elementAt(i));
    return tracer.replace(statement);
  }
}
