package unnamed;

/**
 * Collapses a store, handler, unlock and throw sequence into one substitution; every structural
 * mismatch returns null and leaves the tracer untouched.
 */
final class FinallyInliner extends Rewrite {
  final ClauseArray apply(final ClauseArray object,
                          final Tracer tracer) {
    final StoreInstruction store;
    if (object instanceof StoreInstruction) {
      store = (StoreInstruction) object;
    } else {
      return null;
    }
    
    final ClauseArray consumer0;
    // The store's consumer must be a composite expression; its rendered text is the name every
    // later match compares against.
    if (!((consumer0 = tracer.previous(store)) instanceof CompositeExpression)) {
      return null;
    }
    final CompositeExpression assign;
    final String name;
    name = (assign = (CompositeExpression) consumer0).toExpression()
      .toString();
    ClauseArray consumer;
    consumer = tracer.previous(assign);
    CompositeNode assignBlock = null;
    if (consumer instanceof CompositeNode) {
      final CompositeNode block;
      block = (CompositeNode) consumer;
      assignBlock = block;
      // When the consumer is a block, only its last statement is matched; the earlier statements
      // are kept later.
      consumer = block.children[block.children.length - 1];
    }
    if (!(consumer instanceof Target)) {
      return null;
    }
    final Target handlerEnd;
    if (!((handlerEnd = (Target) consumer).node instanceof BinaryExpr)) {
      return null;
    }
    final BinaryExpr handler;
    if (!(handler = (BinaryExpr) handlerEnd.node).left.toString()
          .equals(name)) {
      return null;
    }
    final CompositeExpression value;
    if ((value = handler.right) == null) {
      return null;
    }
    final ClauseArray value5;
    if (!((value5 = tracer.blockAt(store.get(0))) instanceof Instruction)) {
      return null;
    }
    final Instruction load;
    load = (Instruction) value5;
    final int loadIndex;
    loadIndex = load.index();
    final ExceptionHandler[] handlers;
    handlers = tracer.handlers;
    int handler2 = -1;
    // Takes the first handler whose range starts at the load and whose type name is
    // "<anyException>"; the loop stops once one is found.
    for (int k = 0; (handler2 < 0) &&
      (k < handlers.length); k++) {
      if ((handlers[k].startPc == loadIndex) &&
            handlers[k].getTypeName()
              .equals("<anyException>")) {
        handler2 = k;
      }
    }
    if (handler2 < 0) {
      return null;
    }
    final ClauseArray target;
    if (!((target = tracer.blockAt(handlers[handler2].handlerPc)) instanceof CompositeExpression)) {
      return null;
    }
    final CompositeExpression target3;
    if (!(target3 = (CompositeExpression) target).toExpression()
          .toString()
          .equals(name)) {
      return null;
    }
    final ClauseArray handlerStart;
    if (!((handlerStart = tracer.next(target3)) instanceof UnlockItem)) {
      return null;
    }
    final UnlockItem unlock;
    unlock = (UnlockItem) handlerStart;
    final ClauseArray target0;
    if (!((target0 = tracer.next(unlock)) instanceof ThrowInstr)) {
      return null;
    }
    final ThrowInstr throwInst;
    throwInst = (ThrowInstr) target0;
    LinkedClause pop = null;
    FinallyInstr handlerHead = null;
    final CompositeExpression endTarget;
    final UnlockItem unlock0;
    // A negative first argument on the load means the end is reached through the instruction after
    // the throw, which must be a pop.
    if (load.get(0) < 0) {
      final int s;
      if ((s = tracer.indexOf(throwInst.index())) < 0) {
        return null;
      }
      final ClauseArray end;
      if (!((end = tracer.blockAt(s)) instanceof LinkedClause)) {
        return null;
      }
      pop = (LinkedClause) end;
      final ClauseArray target1;
      if (!((target1 = tracer.next(pop)) instanceof CompositeExpression)) {
        return null;
      }
      if (!(endTarget = (CompositeExpression) target1).toExpression()
            .toString()
            .equals(name)) {
        return null;
      }
      final ClauseArray unlock1;
      if (!((unlock1 = tracer.next(endTarget)) instanceof UnlockItem)) {
        return null;
      }
      unlock0 = (UnlockItem) unlock1;
      final ClauseArray finallyInstr;
      if (!((finallyInstr = tracer.next(unlock0)) instanceof FinallyInstr)) {
        return null;
      }
      handlerHead = (FinallyInstr) finallyInstr;
    } else {
      final ClauseArray target4;
      if (!((target4 = tracer.blockAt(load.get(0))) instanceof CompositeExpression)) {
        return null;
      }
      if (!(endTarget = (CompositeExpression) target4).toExpression()
            .toString()
            .equals(name)) {
        return null;
      }
      final ClauseArray target5;
      if (!((target5 = tracer.next(endTarget)) instanceof UnlockItem)) {
        return null;
      }
      unlock0 = (UnlockItem) target5;
    }
    // Past this point nothing returns null, so the counter counts only rewrites that go on to
    // change the tracer.
    applied++;
    final LocalTable table0;
    table0 = tracer.locals;
    final Expression expression;
    expression = assign.toExpression();
    final int i;
    i = store.index();
    // A temporary is declared only while the local table is still open and the assigned expression
    // is a field reference.
    if (!table0.hasTable &&
        (expression instanceof LocalExpr)) {
      table0.setType(((LocalExpr) expression).slot, i,
                     "<temporary>", 'T');
    }
    load.leave();
    final ClauseArray value4;
    // The instruction at the handler's end may be absent; it is detached only when present.
    if ((value4 = tracer.blockAt(handlers[handler2].endPc)) != null) {
      value4.leave();
    }
    final Substitution substitution;
    (substitution = new Substitution(value, load)).copyEndFrom(unlock0);
    if (assignBlock != null) {
      final Instruction[] array;
      // The block is rebuilt without its last statement, so a block of three statements keeps its
      // first two.
      array = new Instruction[(assignBlock.children.length) - 1];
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
    tracer.remove(unlock0);
    tracer.remove(target3);
    tracer.remove(unlock);
    tracer.remove(throwInst);
    // pop and handlerHead stay null on the non-negative path and are passed to remove as they are.
    tracer.remove(pop);
    tracer.remove(handlerHead);
    return tracer.replace(substitution);
  }
}
