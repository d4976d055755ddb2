package unnamed;

/**
 * A jump from inside a loop to the place the loop leaves to becomes a break, put right after the
 * node that jumps.
 */
final class BreakRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    boolean changed = false;
    for (int i = 0; i < clause.length(); i++) {
      int target = clause.get(i);
      Watcher watcher = tracer.ownerOf(target);
      int assigned;
      if (target != tracer.indexOf(clause.index()) && watcher != null && watcher.isActive(clause.index())
          && (assigned = tracer.assign(clause.index(), target)) >= 0) {
        tracer.replace(new Jump(assigned, watcher, "break"));
        tracer.blockAt(target).leave();
        clause.set(i, assigned);
        changed = true;
      }
    }
    if (!changed)
      return null;
    applied++;
    return clause;
  }
}
