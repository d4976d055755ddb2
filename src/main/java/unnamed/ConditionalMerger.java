/*
 * Turns a two-way select that jumps back to itself into a while loop, either directly or through a
 * single-reference statement that leads back to it. The target that loops back decides whether the
 * condition is negated, and the other target becomes the loop's successor. The select and any body
 * statement are then removed from the tracer, and the loop takes their place.
 */
package unnamed;

final class ConditionalMerger extends Rewrite {
  final Node apply(final Node object,
                          final Tracer tracer) {
    final SelectInstruction select;
    if (object instanceof SelectInstruction) {
      select = (SelectInstruction) object;
    } else {
      return null;
    }
    
    final CompositeExpression condition;
    final Node parent, child;
    final int operand;
    parent = tracer.blockAt(select.get(0));
    child = tracer.blockAt(select.get(1));
    Statement body = null;
    // Target 0 looping back uses the negated condition and target 1 looping back uses it as is, in
    // both the direct and the body-statement cases.
    if (select.get(0) == select.index()) {
      condition = select.expression.negate();
      operand = select.get(1);
    } else if (select.get(1) == select.index()) {
      condition = select.expression;
      operand = select.get(0);
    } else if ((parent instanceof Statement) &&
               (parent.refs == 1) &&
               (parent.get(0) == select.index())) {
      condition = select.expression.negate();
      body = (Statement) parent;
      operand = select.get(1);
    } else if ((child instanceof Statement) &&
               (child.refs == 1) &&
               (child.get(0) == select.index())) {
      condition = select.expression;
      body = (Statement) child;
      operand = select.get(0);
    } else {
      return null;
    }
    applied++;
    final LoopLabel start;
    final LoopLabel end;
    start = tracer.startOf(select.index());
    end = tracer.endOf(select.index());
    final WhileLoop item;
    item = new WhileLoop(condition, body, start, end);
    select.leave();
    final Node statement;
    statement = item.copyStartFrom(select);
    statement.set(0, operand);
    tracer.remove(select);
    // body is null when the self-jump was direct.
    tracer.remove(body);
    return tracer.replace(statement);
  }
}
