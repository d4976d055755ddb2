package unnamed;

import java.util.Vector;

/**
 * A body covered by handlers, each handler storing the exception and going on where the body goes
 * on, becomes try with its catch clauses. The statements a body or a clause flows into before the
 * next handler (a finally block the compiler copied there) go with it. Handlers of any exception
 * (finally) are taken around the try statements made from the others, as catch (Throwable).
 */
final class TryRule extends Rewrite {

  private Vector done = new Vector();

  private int covered;

  private boolean joined;

  final Node apply(Node clause, Tracer tracer) {
    if (!joined)
      join(tracer);
    if (!(clause instanceof Statement))
      return null;
    int start = clause.index();
    ExceptionHandler[] handlers = tracer.handlers;
    Vector group = new Vector();
    int end = -1;
    for (int any = 0; any < 2 && end < 0; any++) {
      for (int i = 0; i < handlers.length; i++)
        if (handlers[i].startPc == start && !done.contains(handlers[i]) && handlers[i].getTypeName().startsWith("<") == (any == 1)
            && (end < 0 || handlers[i].endPc < end))
          end = any == 1 ? handlers[i].handlerPc : handlers[i].endPc;
      for (int i = 0; i < handlers.length; i++)
        if (end >= 0 && !done.contains(handlers[i]) && (any == 0 ? handlers[i].startPc == start && handlers[i].endPc == end
            && !handlers[i].getTypeName().startsWith("<") : handlers[i].handlerPc == end && handlers[i].startPc >= start))
          group.addElement(handlers[i]);
    }
    if (end < 0)
      return null;
    int first = ((ExceptionHandler) group.elementAt(0)).handlerPc;
    Node body = extend(tracer, clause, first);
    // the body ends at the end of the range or at a goto there that leads on
    int next = tracer.nextIndex(covered);
    Node jump = null;
    int after = body.length() == 1 ? body.get(0) : -1;
    if (next == after && tracer.blockAt(after) instanceof NopInstruction && tracer.blockAt(after).length() == 1 && after < first) {
      jump = tracer.blockAt(after);
      after = jump.get(0);
      next = tracer.nextIndex(jump.index());
    }
    if (next != first || body.length() > 1)
      return null;
    Statement[] catches = new Statement[0];
    Vector parts = new Vector();
    int flows = after >= 0 ? 1 : 0;
    int reach = -1;
    for (int i = 0; i < group.size(); i++) {
      ExceptionHandler handler = (ExceptionHandler) group.elementAt(i);
      if (i > 0 && handler.handlerPc == ((ExceptionHandler) group.elementAt(i - 1)).handlerPc)
        continue;
      Node store = tracer.blockAt(handler.handlerPc);
      if (handler.handlerPc != next || !(store instanceof StoreInstruction) || store.length() != 1)
        return null;
      int limit = i + 1 < group.size() ? ((ExceptionHandler) group.elementAt(i + 1)).handlerPc : after >= 0 ? after : tracer.nodes.length;
      Node part = tracer.blockAt(store.get(0));
      next = tracer.nextIndex(store.index());
      if (part instanceof Statement && part.refs == 1 + bounds(tracer, part.index()) && part.index() == next) {
        part = extend(tracer, part, limit);
        next = tracer.nextIndex(covered);
      } else {
        part = null;
      }
      Node last = part != null ? part : store;
      // after a body that does not go on, a clause is whole once it goes on by a jump or to where more lead
      Node on = last.length() == 1 ? tracer.blockAt(last.get(0)) : null;
      if (last.length() > 1 || on != null && (after >= 0 ? last.get(0) != after
          : !(on instanceof NopInstruction) && on.refs == 1 + bounds(tracer, on.index())))
        return null;
      if (last.length() == 1) {
        after = last.get(0);
        flows++;
      }
      if (handler.getTypeName().startsWith("<"))
        tracer.locals.variableAt(((StoreInstruction) store).slot, store.getEnd() + 1).descriptor = "Ljava/lang/Throwable;";
      CatchClause catchClause = new CatchClause((Statement) part);
      catchClause.copyStartFrom(store);
      // the variable's range starts after its store
      catchClause.last = last.getEnd() + 1;
      reach = last.getEnd();
      Statement[] more = new Statement[catches.length + 1];
      System.arraycopy(catches, 0, more, 0, catches.length);
      more[catches.length] = catchClause;
      catches = more;
      parts.addElement(store);
      parts.addElement(last);
    }
    // what lies between the last clause and where they go on can only be another handler
    if (after >= 0 && next != after && next >= 0 && next < after && bounds(tracer, next) == 0)
      return null;
    applied++;
    TryStatement statement = new TryStatement((Statement) body, catches);
    statement.copyStartFrom(clause);
    statement.last = catches[catches.length - 1].getEnd();
    statement.elements = after >= 0 ? new int[] {after} : new int[0];
    for (int i = 0; i < group.size(); i++) {
      done.addElement(group.elementAt(i));
      if (((ExceptionHandler) group.elementAt(i)).startPc == start)
        statement.refs--;
    }
    for (int i = 1; i < flows; i++)
      tracer.blockAt(after).leave();
    for (int pc = start; pc >= 0 && pc <= reach; pc = tracer.nextIndex(pc))
      tracer.remove(tracer.blockAt(pc));
    tracer.remove(jump);
    return tracer.replace(statement);
  }

  /**
   * A return leaves a try with a finally through a copy of the finally block that its handlers do
   * not cover: a range that ends where such a copy and its return follow (not at a handler) goes on
   * over them, as one range with the next range of its handler that starts there unless a catch
   * clause does, so the try body is built whole.
   */
  private void join(Tracer tracer) {
    joined = true;
    for (int i = 0; i < tracer.handlers.length; i++) {
      ExceptionHandler[] handlers = tracer.handlers;
      int pc = handlers[i].endPc;
      while (tracer.blockAt(pc).length() == 1 && tracer.blockAt(pc).get(0) == tracer.nextIndex(pc))
        pc = tracer.nextIndex(pc);
      int end = tracer.nextIndex(pc);
      boolean copy = tracer.blockAt(pc) instanceof ReturnInstruction;
      int next = -1;
      for (int j = 0; j < handlers.length; j++) {
        copy &= handlers[j].handlerPc != handlers[i].endPc;
        if (handlers[j].startPc == end && handlers[j].handlerPc == handlers[i].handlerPc
            && handlers[j].getTypeName().equals(handlers[i].getTypeName()))
          next = j;
      }
      for (int j = 0; j < handlers.length; j++)
        if (handlers[j].handlerPc == end)
          next = -1;
      if (!copy)
        continue;
      tracer.blockAt(handlers[i].endPc).leave();
      if (next >= 0) {
        tracer.blockAt(end).leave();
        tracer.blockAt(handlers[next].handlerPc).leave();
        handlers[i].endPc = handlers[next].endPc;
        tracer.handlers = new ExceptionHandler[handlers.length - 1];
        System.arraycopy(handlers, 0, tracer.handlers, 0, next);
        System.arraycopy(handlers, next + 1, tracer.handlers, next, handlers.length - next - 1);
        i = -1;
      } else {
        tracer.blockAt(end).refs++;
        handlers[i].endPc = end;
      }
    }
  }

  /**
   * The handler bounds not yet made into statements that fall on pc: each one counts as a
   * reference to the node there.
   */
  private int bounds(Tracer tracer, int pc) {
    int count = 0;
    for (int i = 0; i < tracer.handlers.length; i++) {
      ExceptionHandler handler = tracer.handlers[i];
      if (!done.contains(handler))
        count += (handler.startPc == pc ? 1 : 0) + (handler.endPc == pc ? 1 : 0) + (handler.handlerPc == pc ? 1 : 0);
    }
    return count;
  }

  /**
   * The node with the statements after it that it alone flows into, up to limit; covered is left
   * at the pc of the last of them.
   */
  private Node extend(Tracer tracer, Node node, int limit) {
    Node next;
    covered = node.index();
    while (node.length() == 1 && (next = tracer.blockAt(node.get(0))) instanceof Statement && next.index() < limit
        && next.index() == tracer.nextIndex(covered) && next.length() <= 1 && next.refs == 1 + bounds(tracer, next.index())) {
      CompositeNode block = new CompositeNode(new Statement[] {(Statement) node, (Statement) next});
      block.copyStartFrom(node);
      node = block;
      covered = next.index();
    }
    return node;
  }
}
