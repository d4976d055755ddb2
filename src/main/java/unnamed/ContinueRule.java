package unnamed;

final class ContinueRule extends Rewrite {

   /**
    * Returns null when no literal was reassigned, otherwise the clause at index 0 after counting
    * one propagation.
    */
   final ClauseArray apply(ClauseArray clauses, Tracer tracer) {
      boolean changed = false;
      int count = clauses.length();
      int level = clauses.index();

      for(int index = 0; index < count; ++index) {
         int literal;
         // Literals already equal to this level's true literal are skipped.
         if ((literal = clauses.get(index)) != tracer.indexOf(level)) {
            Watcher watcher = tracer.watchersOf(literal);
            if (watcher != null && watcher.isActive(level)) {
               int assigned = tracer.assign(level, literal);
               tracer.replace(new ContinueJump(assigned, watcher));
               tracer.blockAt(literal).leave();
               clauses.set(index, assigned);
               changed = true;
            }
         }
      }

      if (!changed) {
         return null;
      } else {
         ++this.applied;
         return tracer.blockAt(0);
      }
   }
}
