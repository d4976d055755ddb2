package unnamed;

final class LiteralPropagator extends Rewrite {

   /**
    * Returns null when no literal was reassigned, otherwise the clause at index 0 after counting
    * one propagation.
    */
   final ClauseArray apply(ClauseArray clauses, Tracer tracer) {
      boolean changed = false;
      int count = clauses.literalCount();
      int level = clauses.level();

      for(int index = 0; index < count; ++index) {
         int literal;
         // Literals already equal to this level's true literal are skipped.
         if ((literal = clauses.literalAt(index)) != tracer.trueLiteral(level)) {
            Watcher watcher = tracer.watchersOf(literal);
            if (watcher != null && watcher.isActive(level)) {
               int assigned = tracer.assign(level, literal);
               tracer.record(new Implication(assigned, watcher));
               tracer.clauseAt(literal).reset();
               clauses.setLiteral(index, assigned);
               changed = true;
            }
         }
      }

      if (!changed) {
         return null;
      } else {
         ++this.propagationCount;
         return tracer.clauseAt(0);
      }
   }
}
