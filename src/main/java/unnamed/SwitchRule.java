package unnamed;

/**
 * Makes a switch of a tableswitch or lookupswitch and the statements at its targets, in pc order:
 * each one breaks to the end, falls into the next or ends the method. When the default target is
 * the last one and the others can end there, it is the end and there is no default label.
 */
final class SwitchRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (!(clause instanceof SwitchInstruction))
      return null;
    ClauseArray key = tracer.previous(clause);
    if (!(key instanceof CompositeExpression) || key instanceof InstructionSequence)
      return null;
    // the distinct targets in pc order
    int[] targets = new int[clause.length()];
    int count = 0;
    for (int i = 0; i < clause.length(); i++) {
      int t = clause.get(i);
      int k = count;
      while (k > 0 && targets[k - 1] >= t)
        k--;
      if (k < count && targets[k] == t)
        continue;
      System.arraycopy(targets, k, targets, k + 1, count - k);
      targets[k] = t;
      count++;
    }
    int defaultTarget = clause.get(0);
    int end = -1;
    if (defaultTarget == targets[count - 1] && fits(tracer, clause, targets, count - 1, defaultTarget))
      end = defaultTarget;
    else if (tracer.blockAt(targets[count - 1]) != null && tracer.blockAt(targets[count - 1]).length() == 1
        && fits(tracer, clause, targets, count, tracer.blockAt(targets[count - 1]).get(0)))
      end = tracer.blockAt(targets[count - 1]).get(0);
    else if (fits(tracer, clause, targets, count, -1))
      end = -1;
    else
      return null;
    int bodies = end == defaultTarget ? count - 1 : count;
    SwitchInstruction select = (SwitchInstruction) clause;
    SwitchCase[] cases = new SwitchCase[bodies];
    int n = 0;
    int edges = end == defaultTarget ? 1 : 0;
    for (int i = 0; i < bodies; i++) {
      Instruction body = (Instruction) tracer.blockAt(targets[i]);
      int next = i + 1 < count ? targets[i + 1] : -2;
      String kind = body.length() == 0 ? "" : body.get(0) == next && next != end ? "F" : i == bodies - 1 ? "" : "B";
      if (body.length() == 1 && body.get(0) == end)
        edges++;
      int labels = 0;
      for (int k = 0; k < select.keys.length; k++)
        if (select.get(k + 1) == targets[i])
          labels++;
      int[] keys = new int[labels];
      for (int k = 0, j = 0; k < select.keys.length; k++)
        if (select.get(k + 1) == targets[i])
          keys[j++] = select.keys[k];
      if (targets[i] == defaultTarget) {
        // keys that go where default goes need no label of their own
        cases[n++] = new SwitchCase(kind, body);
      } else {
        cases[n] = new SwitchCase(kind, body);
        cases[n++].cases = keys;
      }
      tracer.remove(body);
    }
    applied++;
    SwitchCase[] all = new SwitchCase[n];
    System.arraycopy(cases, 0, all, 0, n);
    SwitchStatement statement = new SwitchStatement((CompositeExpression) key, all);
    statement.copyStartFrom(key);
    statement.copyEndFrom(clause);
    statement.elements = end < 0 ? new int[0] : new int[] {end};
    for (int i = 1; i < edges; i++)
      tracer.blockAt(end).leave();
    tracer.remove(key);
    tracer.remove(clause);
    return tracer.replace(statement);
  }

  /**
   * True when the first count targets hold statements reached only from the switch or the one
   * before, each going to the next target, to end, or nowhere.
   */
  private static boolean fits(Tracer tracer, ClauseArray select, int[] targets, int count, int end) {
    for (int i = 0; i < count; i++) {
      ClauseArray body = tracer.blockAt(targets[i]);
      if (!(body instanceof Instruction) || body.length() > 1)
        return false;
      int next = i + 1 < targets.length ? targets[i + 1] : -2;
      if (body.length() == 1 && body.get(0) != end && !(body.get(0) == next && i + 1 < count))
        return false;
      // reached by the switch, and by the body before when that falls into it
      ClauseArray before = i > 0 ? tracer.blockAt(targets[i - 1]) : null;
      int in = before != null && before.length() == 1 && before.get(0) == targets[i] ? 1 : 0;
      for (int k = 0; k < select.length(); k++)
        if (select.get(k) == targets[i])
          in++;
      if (body.depth != in)
        return false;
    }
    return end != -1 || count > 0;
  }
}
