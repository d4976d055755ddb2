/*
 * An operator with one operand and one result: evaluate replaces the top context entry with a
 * LiteralExpression "A" labelled new(entry), and write always writes new "...".
 */
package unnamed;

final class NewOperator
      extends RawInstruction {
   NewOperator(final int code, final int visibility) {
      super(code, 1);
   }
   
   public final int popCount() {
      return 1;
   }
   
   public final int pushCount() {
      return 1;
   }
   
   @Override
   public final ContextChain evaluate(final ContextChain parent) {
      final String label = "new(" + parent.entry.toString() + ")";
      
      return parent.parent.push(new LiteralExpression("A", label));
   }
   
   /*package*/ final void write(final CodeWriter writer) {
      writer.println("new \"...\"");
   }
}
