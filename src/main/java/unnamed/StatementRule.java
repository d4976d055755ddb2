package unnamed;

/**
 * Makes statements: a void call, a return with or without its value, a throw.
 */
final class StatementRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    Instruction statement;
    ClauseArray value = tracer.previous(clause);
    if (clause instanceof InstructionSequence) {
      statement = new Target((CompositeExpression) clause);
    } else if (clause instanceof ReturnInstruction && clause.popCount() == 0) {
      // a return at the end of the code goes without saying
      statement = clause.getEnd() == tracer.nodes.length - 2 ? (Instruction) new CommentStatement(clause) : new ReturnStatement();
      statement.copyStartFrom(clause);
    } else if (!(value instanceof CompositeExpression) || value instanceof InstructionSequence) {
      return null;
    } else if (clause instanceof ReturnInstruction) {
      String signature = tracer.locals.signature;
      statement = new ReturnOp((CompositeExpression) value, signature.substring(signature.indexOf(')') + 1));
    } else if (clause instanceof ThrowInstr) {
      statement = new ThrowStatement((CompositeExpression) value);
    } else {
      return null;
    }
    applied++;
    statement.copyEndFrom(clause);
    if (statement instanceof ReturnOp || statement instanceof ThrowStatement)
      tracer.remove(value);
    tracer.remove(clause);
    return tracer.add(statement);
  }
}
