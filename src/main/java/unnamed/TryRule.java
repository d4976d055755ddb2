package unnamed;

/**
 * Makes try/catch of a statement that covers a handled range and the catch blocks of its
 * handlers: each handler stores (or pops) the exception, then runs its statement; the try body
 * and the catch blocks end the method or go on at the same place.
 */
final class TryRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    ExceptionHandler[] handlers = tracer.handlers;
    int first = -1;
    int count = 0;
    for (int i = 0; i < handlers.length; i++) {
      if (handlers[i].startPc == clause.index() && !handlers[i].getTypeName().startsWith("<")
          && (first < 0 || handlers[i].endPc == handlers[first].endPc)) {
        if (first < 0)
          first = i;
        count++;
      }
    }
    if (first < 0)
      return null;
    // the statement is the only node of the handled range, but for code nothing reaches (a goto
    // after a return), and ends before the handlers
    int next = tracer.indexOf(clause.index());
    while (next >= 0 && next < handlers[first].endPc && tracer.blockAt(next).depth == 0)
      next = tracer.indexOf(next);
    if (next >= 0 && next < handlers[first].endPc || clause.getEnd() >= handlers[first].handlerPc)
      return null;
    // The range ends before the goto over the handlers, or before the return of a value computed
    // in it; those join the try body.
    ClauseArray end = tracer.blockAt(handlers[first].endPc);
    ClauseArray last = clause;
    boolean leadsToEnd = clause.length() == 1 && clause.get(0) == handlers[first].endPc && end != null;
    if (leadsToEnd && end instanceof ReturnInstruction && (end.popCount() == 1
        ? clause instanceof CompositeExpression && !(clause instanceof InstructionSequence) : clause instanceof Instruction)) {
      last = end;
    } else if (leadsToEnd && end instanceof IntArray && end.length() == 1 && clause instanceof Instruction) {
      last = end;
    } else if (!(clause instanceof Instruction)) {
      return null;
    }
    if (last.length() > 1)
      return null;
    int after = last.length() == 1 ? last.get(0) : -1;
    ClauseArray[] stores = new ClauseArray[count];
    ClauseArray[] bodies = new ClauseArray[count];
    for (int i = first, k = 0; k < count; i++) {
      if (handlers[i].startPc != clause.index() || handlers[i].getTypeName().startsWith("<"))
        continue;
      ClauseArray store = tracer.blockAt(handlers[i].handlerPc);
      // reached as the handler only; a range that ends at it counts too
      int in = 1;
      for (int h = 0; h < handlers.length; h++)
        if (handlers[h].endPc == handlers[i].handlerPc)
          in++;
      if (!(store instanceof StoreInstruction || store instanceof LinkedClause) || store.depth != in)
        return null;
      ClauseArray body = tracer.next(store);
      // an empty catch block is the store and a goto, or the store alone going on where the try
      // body does
      if (body instanceof IntArray && body.length() == 1)
        body = body.get(0) == after || after < 0 ? body : null;
      else if (body == null && store.length() == 1 && (store.get(0) == after || after < 0))
        body = store;
      if (!(body instanceof Instruction || body instanceof IntArray || body == store) || body.length() > 1)
        return null;
      if (body.length() == 1) {
        if (after < 0)
          after = body.get(0);
        else if (body.get(0) != after)
          return null;
      }
      stores[k] = store;
      bodies[k++] = body;
    }
    applied++;
    for (int pc = tracer.indexOf(clause.index()); pc >= 0 && pc < handlers[first].endPc; pc = tracer.indexOf(pc))
      tracer.remove(tracer.blockAt(pc));
    LocalTable locals = tracer.locals;
    CatchClause[] catches = new CatchClause[count];
    for (int i = first, k = 0; k < count; i++) {
      if (handlers[i].startPc != clause.index() || handlers[i].getTypeName().startsWith("<"))
        continue;
      String type = handlers[i].getTypeName();
      LocalVar var;
      if (stores[k] instanceof StoreInstruction) {
        StoreInstruction store = (StoreInstruction) stores[k];
        var = locals.variableAt(store.slot, store.getEnd() + 1);
        // the catch header declares the exception variable
        for (int d = 0; locals.scope != null && d < locals.scope.declarations.size(); d++) {
          Variable v = (Variable) locals.scope.declarations.elementAt(d);
          if (v.slot == store.slot && v.pc() == store.getEnd() + 1)
            locals.scope.declarations.removeElementAt(d--);
        }
      } else {
        var = new LocalVar(0, locals.nameFor(type), type, locals.pool);
      }
      Instruction block = bodies[k] instanceof Instruction ? (Instruction) bodies[k] : null;
      if (bodies[k] == stores[k])
        bodies[k] = null;
      catches[k] = new CatchClause(block, TypeUtil.javaType(type, locals.pool), var);
      catches[k].copyStartFrom(stores[k]);
      catches[k].copyEndFrom(bodies[k] != null ? bodies[k] : stores[k]);
      // the handler's own bounds no longer keep the statement apart
      clause.leave();
      if (end != null && end != last)
        end.leave();
      if ((bodies[k] != null ? bodies[k] : stores[k]).length() == 1 && last.length() == 1)
        tracer.blockAt(after).leave();
      tracer.remove(stores[k]);
      tracer.remove(bodies[k]);
      k++;
    }
    Instruction body;
    if (last instanceof ReturnInstruction && last.popCount() == 1) {
      String signature = locals.signature;
      body = new ReturnOp((CompositeExpression) clause, signature.substring(signature.indexOf(')') + 1));
    } else if (last instanceof ReturnInstruction) {
      Instruction done = new ReturnStatement();
      done.copyStartFrom(last);
      done.copyEndFrom(last);
      body = new CompositeNode(new Instruction[] {(Instruction) clause, done});
    } else {
      body = (Instruction) clause;
    }
    body.copyEndFrom(last);
    if (last != clause)
      tracer.remove(last);
    TryStatement statement = new TryStatement(body, catches);
    statement.copyStartFrom(clause);
    statement.elements = after < 0 ? new int[0] : new int[] {after};
    return tracer.replace(statement);
  }
}
