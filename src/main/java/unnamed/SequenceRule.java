package unnamed;

import java.util.Vector;

/**
 * A goto or nop is folded into the node before it; a statement and the statement it flows into
 * become one sequence.
 */
final class SequenceRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (clause instanceof IntArray && clause.getEnd() >= clause.index()) {
      ClauseArray before = tracer.previous(clause);
      if (!(before instanceof Instruction) && !(before instanceof CompositeExpression))
        return null;
      applied++;
      tracer.remove(clause);
      return before.copyEndFrom(clause);
    }
    if (!(clause instanceof Instruction))
      return null;
    ClauseArray after = tracer.next(clause);
    if (!(after instanceof Instruction))
      return null;
    applied++;
    Vector children = new Vector();
    add(children, (Instruction) clause);
    add(children, (Instruction) after);
    Instruction[] statements = new Instruction[children.size()];
    children.copyInto(statements);
    tracer.remove(clause);
    tracer.remove(after);
    return tracer.replace(new CompositeNode(statements));
  }

  private static void add(Vector children, Instruction statement) {
    if (statement instanceof CompositeNode) {
      for (int i = 0; i < statement.childCount(); i++)
        children.addElement(statement.childAt(i));
    } else {
      children.addElement(statement);
    }
  }
}
