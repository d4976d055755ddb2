package unnamed;

/**
 * Joins an operation with the expressions that push its operands into one expression; a void call
 * becomes a call statement. Branches, stores, returns and the stack shuffles stay for the other
 * rules.
 */
final class ExpressionMerge extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (clause instanceof InstructionSequence) {
      applied++;
      return tracer.replace(new Target((CompositeExpression) clause));
    }
    if (!(clause instanceof Operand) || clause instanceof BranchInstruction || clause instanceof StackOperation
        || clause instanceof SlotRange || clause instanceof PopMarker || clause instanceof LinkedClause)
      return null;
    boolean call = clause instanceof InvokeInstruction && clause.pushCount() == 0;
    if (clause.pushCount() != 1 && !call)
      return null;
    CompositeExpression[] operands = new CompositeExpression[clause.popCount()];
    ClauseArray node = clause;
    for (int i = operands.length - 1; i >= 0; i--) {
      node = tracer.previous(node);
      if (!(node instanceof CompositeExpression))
        return null;
      operands[i] = (CompositeExpression) node;
    }
    applied++;
    CompositeExpression expression = call ? new InstructionSequence((InvokeInstruction) clause, operands) : new CompositeExpression(clause, operands);
    for (int i = 0; i < operands.length; i++)
      tracer.remove(operands[i]);
    tracer.remove(clause);
    return tracer.replace(expression);
  }
}
