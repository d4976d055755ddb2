package unnamed;

/**
 * Makes if and if/else statements of a forward two-way branch and the statements it leads to,
 * joins two branches to one place into one condition with && or ||, and lets a statement or a
 * value that ends in a forward goto lead where the goto does; a goto to a break or continue is one.
 */
final class IfRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (clause instanceof IntArray && clause.length() == 1 && clause.get(0) > clause.index()) {
      ClauseArray jump = tracer.blockAt(clause.get(0));
      if (jump instanceof Jump && jump.depth == 1 && jump.index() <= clause.getEnd()) {
        // a break or continue put inside the goto takes its place
        applied++;
        tracer.remove(clause);
        tracer.remove(jump);
        return tracer.replace(jump.copyStartFrom(clause));
      }
      ClauseArray before = tracer.previous(clause);
      if (!(before instanceof Instruction) && !(before instanceof CompositeExpression))
        return null;
      applied++;
      tracer.remove(clause);
      return before.copyEndFrom(clause);
    }
    if (!(clause instanceof SelectInstruction) || clause.get(1) <= clause.index())
      return null;
    SelectInstruction select = (SelectInstruction) clause;
    int t0 = select.get(0);
    int t1 = select.get(1);
    ClauseArray then = tracer.blockAt(t0);
    if (then == null || then.depth != 1)
      return null;
    if (then instanceof SelectInstruction && then.get(1) > then.index()) {
      SelectInstruction second = (SelectInstruction) then;
      CompositeExpression joined;
      if (second.get(1) == t1) {
        // both go to t1: either condition does
        joined = new CompositeExpression(new BinaryInstruction(select.index(), 0, "Z", "||"), new CompositeExpression[] {select.expression, second.expression});
      } else if (second.get(0) == t1) {
        // the first goes where the second falls through: the second's target needs both to fail
        joined = new CompositeExpression(new BinaryInstruction(select.index(), 0, "Z", "&&"), new CompositeExpression[] {select.expression.negate(), second.expression});
      } else {
        return null;
      }
      applied++;
      tracer.blockAt(t1).leave();
      tracer.remove(second);
      return tracer.replace(new SelectInstruction(joined, second.get(0), second.get(1)).copyStartFrom(select));
    }
    if (!(then instanceof Instruction))
      return null;
    Instruction elsePart = null;
    int after = t1;
    if (then.length() == 1 && then.get(0) != t1) {
      ClauseArray other = tracer.blockAt(t1);
      after = then.get(0);
      if (after < t1 || !(other instanceof Instruction) || other.depth != 1 || other.length() == 1 && other.get(0) != after || other.length() > 1)
        return null;
      elsePart = (Instruction) other;
      if (other.length() == 1)
        tracer.blockAt(after).leave();
      tracer.remove(other);
    } else if (then.length() == 1) {
      tracer.blockAt(t1).leave();
    } else if (then.length() > 1) {
      return null;
    }
    applied++;
    IfStatement statement = new IfStatement(select.expression.negate(), (Instruction) then, elsePart);
    statement.copyStartFrom(select);
    statement.elements = new int[] {after};
    tracer.remove(then);
    return tracer.replace(statement);
  }
}
