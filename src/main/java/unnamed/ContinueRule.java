package unnamed;

final class ContinueRule extends Rewrite {

   /**
    * Returns null when no jump was redirected, otherwise the clause at index 0 after counting
    * one application.
    */
   final Node apply(Node clause, Tracer tracer) {
      boolean changed = false;
      int count = clause.length();
      int at = clause.index();

      for(int index = 0; index < count; ++index) {
         int target;
         // Targets that are just the next node are skipped.
         if ((target = clause.get(index)) != tracer.nextIndex(at)) {
            LoopLabel label = tracer.continueLabelAt(target);
            if (label != null && label.isActive(at)) {
               int assigned = tracer.freeIndex(at, target);
               tracer.replace(new ContinueJump(assigned, label));
               tracer.blockAt(target).leave();
               clause.set(index, assigned);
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
