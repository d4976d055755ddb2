package unnamed;

final class ContinueRule extends Rewrite {

   /**
    * Returns null when no jump was redirected, otherwise the clause at index 0 after counting
    * one application.
    */
   final Node apply(Node clauses, Tracer tracer) {
      boolean changed = false;
      int count = clauses.length();
      int at = clauses.index();

      for(int index = 0; index < count; ++index) {
         int target;
         // Targets that are just the next node are skipped.
         if ((target = clauses.get(index)) != tracer.nextIndex(at)) {
            LoopLabel label = tracer.continueLabelAt(target);
            if (label != null && label.isActive(at)) {
               int assigned = tracer.freeIndex(at, target);
               tracer.replace(new ContinueJump(assigned, label));
               tracer.blockAt(target).leave();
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
