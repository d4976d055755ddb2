/*
 * Rewrites a conditional branch in the tracer's graph, trying the branch-merge case first, then
 * the backward-jump case, then plain if or if/else. apply returns null when nothing matches;
 * otherwise it bumps applied, removes the absorbed nodes from the tracer and returns
 * tracer.replace of the new node, which takes its start from the branch.
 */
package unnamed;

/**
 * A branch over the statement that follows it becomes if, or if/else when that statement jumps
 * over the one at the branch target; a branch into another branch to the same place becomes
 * || or &&.
 */
final class IfRule extends Rewrite {

  final Node apply(Node clause, Tracer tracer) {
    if (!(clause instanceof SelectInstruction))
      return null;
    SelectInstruction jump = (SelectInstruction) clause;
    Node then = tracer.blockAt(jump.get(0));
    int target = jump.get(1);
    // Then must be reached only from this branch and lie before the target, so the branch jumps
    // forward over it.
    if (then == null || then.refs != 1 || target <= then.index())
      return null;
    if (then instanceof SelectInstruction) {
      SelectInstruction second = (SelectInstruction) then;
      CompositeExpression[] operands = {jump.expression, second.expression};
      String operator;
      // Example with a tested first and b second: for || both jump to target when true; for && b
      // falls through to target, so the merged branch reaches second.get(1) only when !a && b,
      // exactly as the two jumps did.
      if (second.get(1) == target) {
        operator = "||";
      } else if (second.get(0) == target) {
        operands[0] = jump.expression.negate();
        operator = "&&";
      } else {
        return null;
      }
      applied++;
      SelectInstruction merged = new SelectInstruction(new CompositeExpression(new BinaryInstruction(0, 0, "Z", operator), operands), second.get(0), second.get(1));
      merged.copyStartFrom(jump);
      // Both branches led into the target and now only the merged one does, so the target is left
      // once.
      tracer.blockAt(target).leave();
      tracer.remove(second);
      return tracer.replace(merged);
    }
    Node away = tracer.blockAt(target);
    // a branch to a block ending in break or continue, placed after a jump back: if, then that jump
    if (then.length() == 1 && then.get(0) < jump.index() && away instanceof Statement && away.refs == 1 && leaves((Statement) away)) {
      applied++;
      IfStatement statement = new IfStatement(jump.expression, (Statement) away, null);
      statement.copyStartFrom(jump);
      statement.last = jump.getEnd();
      statement.elements = new int[] {then.index()};
      tracer.remove(jump);
      tracer.remove(away);
      return tracer.replace(statement);
    }
    if (!(then instanceof Statement))
      return null;
    Statement otherwise = null;
    if (then.length() == 1 && then.get(0) != target) {
      Node after = tracer.blockAt(target);
      int join = then.get(0);
      // An else part needs the target right after then, no other reference to it, a join not
      // before it, and no successor but that join.
      if (join < target || !(after instanceof Statement) || after.refs != 1 || tracer.nextIndex(then.index()) != target
          || after.length() == 1 && after.get(0) != join || after.length() > 1)
        return null;
      otherwise = (Statement) after;
    }
    applied++;
    // Negated, since then runs when the branch is not taken.
    IfStatement statement = new IfStatement(jump.expression.negate(), (Statement) then, otherwise);
    statement.copyStartFrom(jump);
    Node last = otherwise != null ? otherwise : then;
    statement.copyEndFrom(last.length() == 0 ? jump : last);
    // A last part with no successor gets the successor set outright: the join when there is an
    // else part, otherwise the target.
    if (last.length() == 0)
      statement.elements = new int[] {otherwise != null ? then.get(0) : target};
    // When both paths flowed into one node, its two incoming edges become one.
    if (then.length() == 1 && (otherwise == null || otherwise.length() == 1))
      tracer.blockAt(statement.get(0)).leave();
    tracer.remove(jump);
    tracer.remove(then);
    tracer.remove(otherwise);
    return tracer.replace(statement);
  }

  private static boolean leaves(Statement block) {
    // Descends through the last child of each composite node.
    while (block instanceof CompositeNode)
      block = block.childAt(block.childCount() - 1);
    return block instanceof Jump;
  }
}
