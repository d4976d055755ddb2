package unnamed;

/**
 * return, return with the value before it, and throw.
 */
final class ReturnRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    Instruction statement;
    if (clause instanceof ReturnInstruction && clause.popCount() == 0) {
      statement = new ReturnStatement();
      statement.copyStartFrom(clause);
    } else if (clause instanceof ReturnInstruction || clause instanceof ThrowInstr) {
      ClauseArray value = tracer.previous(clause);
      if (!(value instanceof CompositeExpression))
        return null;
      if (clause instanceof ThrowInstr) {
        statement = new ThrowStatement((CompositeExpression) value);
      } else {
        String signature = tracer.locals.signature;
        statement = new ReturnOp((CompositeExpression) value, signature.substring(signature.indexOf(')') + 1));
      }
      tracer.remove(value);
    } else {
      return null;
    }
    applied++;
    statement.copyEndFrom(clause);
    tracer.remove(clause);
    return tracer.replace(statement);
  }
}
