package unnamed;

/**
 * The lock kept in a local, monitorenter, the body, the local's monitorexit, and a handler of any
 * exception that does the monitorexit and throws again, become synchronized (lock) body.
 */
final class SyncRule extends Rewrite {

  final Node apply(Node clause, Tracer tracer) {
    if (!(clause instanceof MonitorInstruction) || clause.popCount() != 1 || clause.length() != 1)
      return null;
    Node lock = tracer.previous(clause);
    Node body = tracer.blockAt(clause.get(0));
    if (!(lock instanceof Assignment) || !(body instanceof Statement) || body.length() != 1)
      return null;
    Node load = tracer.blockAt(body.get(0));
    Node exit = load == null ? null : tracer.next(load);
    if (!(load instanceof CompositeExpression) || !(exit instanceof MonitorInstruction) || exit.length() != 1)
      return null;
    int after = exit.get(0);
    Node jump = tracer.blockAt(after);
    if (jump instanceof NopInstruction && jump.length() == 1 && after == tracer.nextIndex(exit.index())) {
      after = jump.get(0);
    } else {
      jump = null;
    }
    ExceptionHandler handler = null;
    for (int i = 0; i < tracer.handlers.length; i++)
      if (tracer.handlers[i].startPc == body.index() && tracer.handlers[i].getTypeName().startsWith("<"))
        handler = tracer.handlers[i];
    if (handler == null)
      return null;
    Node store = tracer.blockAt(handler.handlerPc);
    Node reload = store == null || store.length() != 1 ? null : tracer.blockAt(store.get(0));
    // older compilers leave the exception on the stack under the lock
    if (store instanceof CompositeExpression) {
      reload = store;
      store = null;
    }
    Node release = reload == null ? null : tracer.next(reload);
    // the handler's own range may end at the throw
    Node rethrow = release == null || release.length() != 1 ? null : tracer.blockAt(release.get(0));
    if (store != null && !(store instanceof StoreInstruction) || !(reload instanceof CompositeExpression) || !(release instanceof MonitorInstruction)
        || !(rethrow instanceof ThrowStatement) && !(store == null && rethrow instanceof ThrowInstr))
      return null;
    applied++;
    SynchronizedStatement statement = new SynchronizedStatement(((Assignment) lock).right, (Statement) body);
    statement.copyStartFrom(lock);
    statement.last = rethrow.getEnd();
    statement.elements = new int[] {after};
    int end = statement.last;
    for (int pc = lock.index(); pc >= 0 && pc <= end; pc = tracer.nextIndex(pc))
      tracer.remove(tracer.blockAt(pc));
    tracer.remove(jump);
    return tracer.replace(statement);
  }
}
