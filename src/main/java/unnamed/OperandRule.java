package unnamed;

/**
 * Makes an expression of an instruction that computes a value, or calls a void method, and of the
 * expressions right before it that give its operands.
 */
final class OperandRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    boolean call = clause instanceof InvokeInstruction;
    if (!(clause instanceof Operand) || !call && (clause.pushCount() != 1 || clause instanceof SlotRange || clause instanceof PopMarker))
      return null;
    CompositeExpression[] operands = new CompositeExpression[clause.popCount()];
    ClauseArray node = clause;
    for (int i = operands.length - 1; i >= 0; i--) {
      node = tracer.previous(node);
      if (!(node instanceof CompositeExpression) || node instanceof InstructionSequence)
        return null;
      operands[i] = (CompositeExpression) node;
    }
    applied++;
    for (int i = 0; i < operands.length; i++)
      tracer.remove(operands[i]);
    tracer.remove(clause);
    if (call && clause.pushCount() == 0)
      return tracer.add(new InstructionSequence((InvokeInstruction) clause, operands));
    return tracer.add(new CompositeExpression(clause, operands));
  }
}
