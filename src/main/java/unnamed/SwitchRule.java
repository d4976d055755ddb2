/*
 * Turns a switch opcode and the value before it into a switch statement when the targets lie one
 * after another as single statements. It tries twice: first with the default target as the common
 * end, then with the end found from the bodies. A match removes the bodies, selector and opcode
 * and corrects the end's reference count.
 */
package unnamed;

import java.util.Vector;

/**
 * A switch on a value whose targets each hold one statement, falling into the next, leaving to
 * the common end or not going on, becomes a switch statement with its case groups. Without a
 * default group the default target is the end.
 */
final class SwitchRule extends Rewrite {

  final Node apply(Node clause, Tracer tracer) {
    if (!(clause instanceof SwitchInstruction))
      return null;
    Node selector = tracer.previous(clause);
    if (!(selector instanceof CompositeExpression))
      return null;
    SwitchInstruction jump = (SwitchInstruction) clause;
    int fallback = jump.get(0);
    // Collects the distinct targets in ascending order: targets {30, 10, 20, 10} give [10, 20,
    // 30].
    Vector targets = new Vector();
    for (int i = 0; i < jump.length(); i++) {
      Integer target = new Integer(jump.get(i));
      int at = 0;
      while (at < targets.size() && ((Integer) targets.elementAt(at)).intValue() < target.intValue())
        at++;
      if (!targets.contains(target))
        targets.insertElementAt(target, at);
    }
    // the end is the default target when that follows every case, else where the cases leave to
    for (int pass = 0; pass < 2; pass++) {
      // Pass 0 works only when the default is the highest target, which then is the end and gets
      // no group. In pass 1 the end is unknown (-1) and every target, the default included,
      // becomes a group.
      int end = pass == 0 ? fallback : -1;
      if (pass == 0 && fallback != ((Integer) targets.lastElement()).intValue())
        continue;
      int count = pass == 0 ? targets.size() - 1 : targets.size();
      String[] kinds = new String[count];
      boolean fits = count > 0;
      for (int i = 0; i < count && fits; i++) {
        int at = ((Integer) targets.elementAt(i)).intValue();
        int following = i + 1 < count ? ((Integer) targets.elementAt(i + 1)).intValue() : end;
        Node body = tracer.blockAt(at);
        // Each body must be one statement with at most one successor, and the block after it must
        // be the next target, so the bodies sit side by side.
        fits = body instanceof Statement && body.length() <= 1 && (following < 0 || tracer.nextIndex(at) == following);
        if (!fits || body.length() == 0) {
          // "" marks a body that goes nowhere; a body that did not fit only stops the loop.
          kinds[i] = "";
        } else if (body.get(0) == following && i + 1 < count) {
          // "F" falls into the next group.
          kinds[i] = "F";
        } else if (end < 0 || body.get(0) == end) {
          // The first body that leaves fixes the end in pass 1; "B" then marks a break, which the
          // last group does not need.
          end = body.get(0);
          kinds[i] = i + 1 < count ? "B" : "";
        } else {
          fits = false;
        }
      }
      // The last group must also be followed directly by the end block.
      if (!fits || end >= 0 && count > 0 && tracer.nextIndex(((Integer) targets.elementAt(count - 1)).intValue()) != end)
        continue;
      applied++;
      Vector groups = new Vector();
      // Counts the jumps that reach the end; in pass 0 the switch's own default jump is one of
      // them.
      int flows = pass == 0 ? 1 : 0;
      for (int i = 0; i < count; i++) {
        int at = ((Integer) targets.elementAt(i)).intValue();
        Node body = tracer.blockAt(at);
        Vector keys = new Vector();
        for (int k = 0; k < jump.keys.length; k++)
          if (jump.get(k + 1) == at && at != fallback)
            keys.addElement(new Integer(jump.keys[k]));
        SwitchCase group = new SwitchCase(at == fallback ? "" : kinds[i], at == fallback ? null : (Statement) body);
        group.cases = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++)
          group.cases[k] = ((Integer) keys.elementAt(k)).intValue();
        if (keys.size() > 0)
          groups.addElement(group);
        // The default target yields one group without case keys.
        if (at == fallback) {
          SwitchCase other = new SwitchCase(kinds[i], (Statement) body);
          groups.addElement(other);
        }
        if (body.length() == 1 && body.get(0) == end)
          flows++;
        tracer.remove(body);
      }
      Statement[] cases = new Statement[groups.size()];
      groups.copyInto(cases);
      SwitchStatement statement = new SwitchStatement((CompositeExpression) selector, cases);
      statement.copyStartFrom(selector);
      statement.last = end >= 0 ? end - 1 : clause.getEnd();
      statement.elements = end >= 0 ? new int[] {end} : new int[0];
      // Each extra jump into the end drops one reference, so the new statement leads there only
      // once.
      for (int i = 1; i < flows; i++)
        tracer.blockAt(end).leave();
      tracer.remove(selector);
      tracer.remove(clause);
      return tracer.replace(statement);
    }
    return null;
  }
}
