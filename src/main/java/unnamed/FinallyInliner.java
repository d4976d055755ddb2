/*
 * Rebuilds a SynchronizedStatement from a fixed instruction pattern: a stored copy of a lock
 * expression, a catch-all handler that reloads it, runs a monitor instruction and throws, and a
 * normal exit that reloads it and runs a monitor instruction. Starting at a store, it walks back
 * to the expression and the assignment that produced it. It then goes forward through the handler
 * table and the handler and exit paths, returning null at the first node that doesn't fit. On a
 * match, each matched node is removed from the tracer and the new statement replaces them.
 */
package unnamed;

final class FinallyInliner extends Rewrite {
  final Node apply(final Node object,
                          final Tracer tracer) {
    final StoreInstruction store;
    if (object instanceof StoreInstruction) {
      store = (StoreInstruction) object;
    } else {
      return null;
    }
    
    final Node stored;
    // The node before the store must be an expression; its rendered text is the name that every
    // later reload must match.
    if (!((stored = tracer.previous(store)) instanceof CompositeExpression)) {
      return null;
    }
    final CompositeExpression assign;
    final String name;
    name = (assign = (CompositeExpression) stored).toExpression()
      .toString();
    Node consumer;
    // When the node before the assignment is a block, only its last child is checked, and the
    // block is kept so that child can be dropped from it later.
    consumer = tracer.previous(assign);
    CompositeNode assignBlock = null;
    if (consumer instanceof CompositeNode) {
      final CompositeNode block;
      block = (CompositeNode) consumer;
      assignBlock = block;
      consumer = block.children[block.children.length - 1];
    }
    if (!(consumer instanceof ExpressionStatement)) {
      return null;
    }
    final ExpressionStatement handlerEnd;
    // That child must be an assignment statement whose left side renders as the same name; its
    // right side becomes the lock value of the result.
    if (!((handlerEnd = (ExpressionStatement) consumer).node instanceof Assignment)) {
      return null;
    }
    final Assignment handler;
    if (!(handler = (Assignment) handlerEnd.node).left.toString()
          .equals(name)) {
      return null;
    }
    final CompositeExpression value;
    if ((value = handler.right) == null) {
      return null;
    }
    final Node afterStore;
    if (!((afterStore = tracer.blockAt(store.get(0))) instanceof Statement)) {
      return null;
    }
    final Statement load;
    load = (Statement) afterStore;
    final int loadIndex;
    loadIndex = load.index();
    final ExceptionHandler[] handlers;
    handlers = tracer.handlers;
    int handlerIndex = -1;
    // Takes the first catch-all handler whose range starts exactly at the statement following the
    // store; the loop stops once one is found.
    for (int k = 0; (handlerIndex < 0) &&
      (k < handlers.length); k++) {
      if ((handlers[k].startPc == loadIndex) &&
            handlers[k].getTypeName()
              .equals("<anyException>")) {
        handlerIndex = k;
      }
    }
    if (handlerIndex < 0) {
      return null;
    }
    final Node target;
    if (!((target = tracer.blockAt(handlers[handlerIndex].handlerPc)) instanceof CompositeExpression)) {
      return null;
    }
    final CompositeExpression handlerLock;
    if (!(handlerLock = (CompositeExpression) target).toExpression()
          .toString()
          .equals(name)) {
      return null;
    }
    final Node handlerStart;
    if (!((handlerStart = tracer.next(handlerLock)) instanceof MonitorInstruction)) {
      return null;
    }
    final MonitorInstruction unlock;
    unlock = (MonitorInstruction) handlerStart;
    final Node afterUnlock;
    if (!((afterUnlock = tracer.next(unlock)) instanceof ThrowInstr)) {
      return null;
    }
    final ThrowInstr throwInst;
    throwInst = (ThrowInstr) afterUnlock;
    PopInstruction pop = null;
    FinallyInstr handlerHead = null;
    final CompositeExpression endTarget;
    final MonitorInstruction endUnlock;
    // A guarded statement with a negative target means the normal exit comes after the handler's
    // throw: a pop, a reload of the name, a monitor instruction, then a FinallyInstr. Otherwise
    // the exit starts at the statement's successor, and only the reload and monitor instruction
    // are needed there.
    if (load.get(0) < 0) {
      final int s;
      if ((s = tracer.nextIndex(throwInst.index())) < 0) {
        return null;
      }
      final Node end;
      if (!((end = tracer.blockAt(s)) instanceof PopInstruction)) {
        return null;
      }
      pop = (PopInstruction) end;
      final Node afterPop;
      if (!((afterPop = tracer.next(pop)) instanceof CompositeExpression)) {
        return null;
      }
      if (!(endTarget = (CompositeExpression) afterPop).toExpression()
            .toString()
            .equals(name)) {
        return null;
      }
      final Node afterEndLock;
      if (!((afterEndLock = tracer.next(endTarget)) instanceof MonitorInstruction)) {
        return null;
      }
      endUnlock = (MonitorInstruction) afterEndLock;
      final Node finallyInstr;
      if (!((finallyInstr = tracer.next(endUnlock)) instanceof FinallyInstr)) {
        return null;
      }
      handlerHead = (FinallyInstr) finallyInstr;
    } else {
      final Node afterLoad;
      if (!((afterLoad = tracer.blockAt(load.get(0))) instanceof CompositeExpression)) {
        return null;
      }
      if (!(endTarget = (CompositeExpression) afterLoad).toExpression()
            .toString()
            .equals(name)) {
        return null;
      }
      final Node afterEndLock;
      if (!((afterEndLock = tracer.next(endTarget)) instanceof MonitorInstruction)) {
        return null;
      }
      endUnlock = (MonitorInstruction) afterEndLock;
    }
    applied++;
    final LocalTable locals;
    locals = tracer.locals;
    final Expression expression;
    expression = assign.toExpression();
    final int i;
    i = store.index();
    // A temporary is declared only while the local table is still open and the assigned expression
    // is a local.
    if (!locals.hasTable &&
        (expression instanceof LocalExpr)) {
      locals.setType(((LocalExpr) expression).slot, i,
                     "<temporary>", 'T');
    }
    load.leave();
    final Node rangeEnd;
    // leave is called on the node at the handler range's end only when a block exists at that pc.
    if ((rangeEnd = tracer.blockAt(handlers[handlerIndex].endPc)) != null) {
      rangeEnd.leave();
    }
    final SynchronizedStatement substitution;
    (substitution = new SynchronizedStatement(value, load)).copyEndFrom(endUnlock);
    // If the assignment ended a block, the block is replaced by one holding its other children, so
    // a block of 3 becomes a block of 2; otherwise the lone assignment statement is removed.
    if (assignBlock != null) {
      final Statement[] array;
      array = new Statement[(assignBlock.children.length) - 1];
      for (int n = 0; n < array.length; n++) {
        array[n] = assignBlock.children[n];
      }
      tracer.remove(assignBlock);
      tracer.replace(new CompositeNode(array));
    } else {
      tracer.remove(handlerEnd);
    }
    tracer.remove(assign);
    tracer.remove(store);
    tracer.remove(load);
    tracer.remove(endTarget);
    tracer.remove(endUnlock);
    tracer.remove(handlerLock);
    tracer.remove(unlock);
    tracer.remove(throwInst);
    // pop and handlerHead are still null when the exit followed the statement's successor, and
    // these two calls then receive null.
    tracer.remove(pop);
    tracer.remove(handlerHead);
    return tracer.replace(substitution);
  }
}
