package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Loops: a branch out of a body that jumps back to it (while, for), a branch back to the start of
 * a body (do/while) or to the body after a jump to the condition (while). First the other jumps
 * in the body to the exit or to the continue point become break and continue.
 */
final class LoopRule extends Rewrite {

  /**
   * Set by the driver once nothing else applies: only then is a jump to the last statement of a
   * body taken for a continue to the step, or a do/while body not yet one statement given its
   * breaks and continues, as by then every if/else has been joined.
   */
  boolean late;

  private Hashtable labels = new Hashtable();

  private Hashtable steps = new Hashtable();

  private Hashtable breaks = new Hashtable();

  final Node apply(Node clause, Tracer tracer) {
    if (clause instanceof Statement && clause.refs >= 2)
      return forever(clause, tracer);
    if (!(clause instanceof SelectInstruction))
      return null;
    Node made = loop((SelectInstruction) clause, tracer);
    // a condition the loop starts with may also lead out of a while (true)
    return made != null || clause.refs < 2 ? made : forever(clause, tracer);
  }

  private Node loop(SelectInstruction jump, Tracer tracer) {
    int exit = jump.get(1);
    if (exit > jump.index()) {
      int at = jump.index();
      int last = at;
      for (int pc = at; pc >= 0 && pc < exit; pc = tracer.nextIndex(pc))
        last = pc;
      Node tail = tracer.blockAt(last);
      if (last == at || tail.length() != 1 || tail.get(0) != at)
        return null;
      LoopLabel label = label(at, exit);
      if (jumps(tracer, label, at, exit, at, tail.index()))
        return jump;
      Node body = tracer.blockAt(jump.get(0));
      int back = exit;
      while (back >= 0 && tracer.blockAt(back).get(0) != at)
        back = tracer.nextIndex(back);
      // an empty body is only the jump back; when the code after the loop also jumps back, that is a
      // while (true) and the jump its continue
      if (body == tail && body instanceof NopInstruction && body.refs == 1 && back < 0)
        return make(tracer, new WhileLoop(jump.expression.negate(), null, label, label), jump, jump.refs - 1, body, exit);
      if (body != tail || !(body instanceof Statement) || body.refs != 1)
        return null;
      Loop loop;
      if (steps.get(label) != null) {
        loop = step(jump.expression.negate(), (Statement) body, label);
        if (loop == null)
          return null;
      } else {
        loop = new WhileLoop(jump.expression.negate(), (Statement) body, label, label);
      }
      return make(tracer, loop, jump, jump.refs - 1, body, exit);
    }
    Node body = tracer.blockAt(exit);
    int after = jump.get(0);
    if (body == null || !(body instanceof Statement) && body != jump && !late)
      return null;
    LoopLabel label = label(jump.index(), after);
    if (body != jump && jumps(tracer, label, exit - 1, jump.index(), jump.index(), -1))
      return jump;
    if (!(body instanceof Statement) && body != jump)
      return null;
    // a condition that jumps back to itself does all the work
    if (body == jump)
      return make(tracer, new WhileLoop(jump.expression, null, label, label), jump, jump.refs - 1, jump, after);
    if (body.length() != 1 || body.get(0) != jump.index())
      return null;
    if (body.refs >= 2 && jump.refs == 1)
      return make(tracer, new DoWhile(jump.expression, (Statement) body, label, label), body, body.refs - 1, jump, after);
    int start = -1;
    for (int pc = 0; pc >= 0 && pc < exit; pc = tracer.nextIndex(pc))
      start = pc;
    Node entry = start < 0 ? null : tracer.blockAt(start);
    if (body.refs == 1 && jump.refs == 2 && entry != null && entry.length() == 1 && entry.get(0) == jump.index()) {
      WhileLoop loop = new WhileLoop(jump.expression, (Statement) body, label, label);
      if (entry instanceof NopInstruction) {
        tracer.remove(body);
        return make(tracer, loop, entry, entry.refs, jump, after);
      }
      // the jump to the condition went into the statement before: that now leads into the loop
      entry.set(0, exit);
      return make(tracer, loop, body, 1, jump, after);
    }
    return null;
  }

  /**
   * A statement the end of a body jumps back to without a condition: while (true), left by its
   * breaks to the node after that jump, or to where the condition it starts with leads past it.
   */
  private Node forever(Node clause, Tracer tracer) {
    int at = clause.index();
    int last = -1;
    for (int pc = at; pc >= 0; pc = tracer.nextIndex(pc)) {
      Node node = tracer.blockAt(pc);
      if (node.length() == 1 && node.get(0) == at)
        last = pc;
    }
    if (last < 0)
      return null;
    Node tail = tracer.blockAt(last);
    int exit = tracer.nextIndex(last);
    // a condition leading past that node ends the loop there, if only the loop reaches what lies between
    if (clause instanceof SelectInstruction && clause.get(1) > exit) {
      if (!inside(tracer, at, exit, clause.get(1)))
        return null;
      exit = clause.get(1);
    }
    LoopLabel label = label(at, exit);
    if (jumps(tracer, label, at, exit < 0 ? tracer.nodes.length : exit, at, tail.index()))
      return clause;
    if (tail != clause || !(clause instanceof Statement))
      return null;
    CompositeExpression always = new CompositeExpression(new Literal(at, 0, "Z", "true"), new CompositeExpression[0]);
    Loop loop = new WhileLoop(always, (Statement) clause, label, label);
    if (steps.get(label) != null && (loop = step(always, (Statement) clause, label)) == null)
      return null;
    Node made = make(tracer, loop, clause, clause.refs - 1, clause, exit);
    // without a break nothing follows the loop; with them the loop leads to the exit in their place
    if (breaks.get(label) == null)
      made.elements = new int[0];
    else
      tracer.blockAt(exit).refs++;
    return made;
  }

  /**
   * Whether the nodes from index from up to end are reached only from the nodes from at up to end.
   */
  private static boolean inside(Tracer tracer, int at, int from, int end) {
    for (int pc = from; pc >= 0 && pc < end; pc = tracer.nextIndex(pc)) {
      int count = 0;
      for (int i = at; i >= 0 && i < end; i = tracer.nextIndex(i))
        for (int j = 0; j < tracer.blockAt(i).length(); j++)
          if (tracer.blockAt(i).get(j) == pc)
            count++;
      if (count != tracer.blockAt(pc).refs)
        return false;
    }
    return true;
  }

  /**
   * A for loop, as a continue goes to the step: the last statement, however the sequences nest,
   * is the step. Null when the body does not end in one.
   */
  private Loop step(CompositeExpression condition, Statement block, LoopLabel label) {
    Vector list = new Vector();
    flatten(block, list);
    if (list.size() < 2 || !(list.lastElement() instanceof ExpressionStatement))
      return null;
    Statement[] statements = new Statement[list.size() - 1];
    for (int i = 0; i < statements.length; i++)
      statements[i] = (Statement) list.elementAt(i);
    Statement inner = statements.length == 1 ? statements[0] : new CompositeNode(statements);
    return new ForLoop(null, condition, (ExpressionStatement) list.lastElement(), inner, label, label);
  }

  private static void flatten(Statement statement, Vector list) {
    if (statement instanceof CompositeNode) {
      for (int i = 0; i < statement.childCount(); i++)
        flatten(statement.childAt(i), list);
    } else {
      list.addElement(statement);
    }
  }

  private LoopLabel label(int at, int exit) {
    Integer key = new Integer(at);
    LoopLabel label = (LoopLabel) labels.get(key);
    if (label == null || label.end != exit) {
      label = new LoopLabel(at, at, exit, "while");
      labels.put(key, label);
    }
    return label;
  }

  private Node make(Tracer tracer, Loop loop, Node first, int refs, Node last, int exit) {
    applied++;
    loop.copyStartFrom(first);
    loop.refs = refs;
    loop.copyEndFrom(last);
    loop.elements = new int[] {exit};
    tracer.remove(first);
    tracer.remove(last);
    return tracer.replace(loop);
  }

  /**
   * Turns the jumps inside from to end that go to the exit into break, those to the continue
   * point or the step into continue; the natural flow of the last node back is left.
   */
  private boolean jumps(Tracer tracer, LoopLabel label, int from, int end, int next, int step) {
    boolean changed = false;
    int exit = label.end;
    for (int pc = tracer.nextIndex(from); pc >= 0 && pc < end; pc = tracer.nextIndex(pc)) {
      Node node = tracer.blockAt(pc);
      if (pc == step || node.length() == 0)
        continue;
      int to = node.get(node.length() - 1);
      String keyword = to == exit ? "break" : to == next ? "continue" : null;
      if (node instanceof SelectInstruction) {
        // a branch down to the condition of a do/while ends an if there, not a continue
        if (keyword == null || to == next && to > pc || tracer.blockAt(pc + 1) != null)
          continue;
        Jump goal = new Jump(pc + 1, label, keyword);
        goal.refs = 1;
        goal.last = pc + 1;
        SelectInstruction test = new SelectInstruction(((SelectInstruction) node).expression.negate(), pc + 1, node.get(0));
        test.copyStartFrom(node);
        tracer.replace(test);
        tracer.replace(goal);
      } else if (node.length() == 1 && (node instanceof NopInstruction || node instanceof Statement)) {
        if (keyword == null && late && to == step && step >= 0 && tracer.nextIndex(pc) != step) {
          keyword = "continue";
          steps.put(label, label);
        }
        if (keyword == null || to == next && tracer.nextIndex(pc) == end)
          continue;
        Jump goal = new Jump(node.getEnd(), label, keyword);
        goal.last = node.getEnd();
        Node statement = goal;
        if (node instanceof Statement) {
          statement = new CompositeNode(new Statement[] {(Statement) node, goal});
          statement.copyStartFrom(node);
        } else {
          goal.copyStartFrom(node);
        }
        statement.elements = new int[0];
        tracer.replace(statement);
      } else {
        continue;
      }
      tracer.blockAt(to).leave();
      if (keyword.equals("break"))
        breaks.put(label, label);
      changed = true;
    }
    if (changed)
      applied++;
    return changed;
  }
}
