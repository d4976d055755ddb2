package unnamed;

/**
 * Joins a statement and the statement it leads straight into as one sequence.
 */
final class SequenceRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    ClauseArray after = tracer.next(clause);
    if (!(clause instanceof Instruction) || !(after instanceof Instruction))
      return null;
    Instruction first = (Instruction) clause;
    Instruction second = (Instruction) after;
    Instruction[] children = new Instruction[first.childCount() + second.childCount()];
    for (int i = 0; i < children.length; i++)
      children[i] = i < first.childCount() ? first.childAt(i) : second.childAt(i - first.childCount());
    applied++;
    tracer.remove(first);
    tracer.remove(second);
    return tracer.add(new CompositeNode(children));
  }
}
