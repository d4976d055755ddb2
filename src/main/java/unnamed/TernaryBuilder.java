package unnamed;

final class TernaryBuilder extends Rewrite {
  final ClauseArray apply(final ClauseArray object,
                          final Tracer tracer) {
    final SelectInstruction select;
    if (object instanceof SelectInstruction) {
      select = (SelectInstruction) object;
    } else {
      return null;
    }
    
    final Instruction condition;
    final int min;
    // The smaller branch target is examined as the body, and the select is negated; min keeps the
    // other target.
    final boolean negate =
      select.get(0) < select.get(1);
    final ClauseArray object0;
    if (negate) {
      object0 = tracer.blockAt(select.get(0));
      min = select.get(1);
    } else {
      object0 = tracer.blockAt(select.get(1));
      min = select.get(0);
    }
    // A body that is the select itself leaves condition null.
    if (object0.index() == select.index()) {
      condition = null;
    } else if ((object0 instanceof Instruction) &&
               (object0.refs == 1)) {
      if (object0.length() == 0) {
        condition = (Instruction) object0;
      } else if (object0.get(0) ==
                 select.index()) {
        condition = (Instruction) object0;
      } else {
        return null;
      }
    } else {
      return null;
    }
    final Watcher start;
    Instruction sampleValue;
    Target step;
    Expression e0;
    boolean bl0;
    start = tracer.startOf(select.index());
    step = null;
    e0 = null;
    bl0 = true;
    if (start != null) {
      if (condition == null) {
        return null;
      }
      // A body that contains the start label within a limit of 1000 is accepted only when the
      // label is "for", and then bl0 turns off the later step check.
      if (condition.containsLabel(start, 1000)) {
        if (!start.hasLabel("for")) {
          return null;
        }
        bl0 = false;
      }
    }
    sampleValue = condition;
    // A body with no arguments requires a separate expression statement with no results that
    // points back at the select, or the rewrite fails.
    if ((condition != null) && (condition.length() == 0)) {
      final BlockIterator iter;
      iter = tracer.blocks();
      while (iter.hasNext() && (step == null)) {
        final ClauseArray value;
        if ((value = iter.next()) instanceof Target) {
          if ((value.refs == 0) &&
                (value.get(0) == select.index())) {
            step = (Target) value;
          }
        }
      }
      if (step == null) {
        return null;
      }
    } else if ((condition != null) &&
               (condition.length() == 1)) {
      // A one-argument body takes its last child as the step; the remaining children, if any,
      // become the sample block.
      final int length = condition.childCount() - 1;
      final Instruction value2;
      value2 = condition.childAt(length);
      if (value2 instanceof Target) {
        step = (Target) value2;
        e0 = step.node.getAssignee();
        if (length == 0) {
          sampleValue = null;
        } else {
          final Instruction[] array;
          array = new Instruction[length];
          for (int i = 0; i < array.length; i++) {
            array[i] = condition.childAt(i);
          }
          sampleValue = new CompositeNode(array);
        }
      }
    }
    Instruction init = null;
    Target init2 = null;
    Expression expression = null;
    final BlockIterator iter;
    iter = tracer.blocks();
    // Only the first clause before the select with a single argument pointing at it is examined as the
    // initializer (one in the body flows back too); the loop breaks after it.
    while (iter.hasNext()) {
      ClauseArray value0;
      if (((value0 = iter.next()).length() != 1) ||
            (value0.get(0) != select.index()) ||
            (value0.index() > select.index())) {
        continue;
      }
      if (value0 instanceof Instruction) {
        if (value0 instanceof CompositeNode) {
          init = (Instruction) value0;
          final CompositeNode block;
          block = (CompositeNode) value0;
          value0 = block.children[block.children.length - 1];
        }
        if (value0 instanceof Target) {
          if (((Target) value0)
                .node instanceof BinaryExpr) {
            init2 = (Target) value0;
            expression = init2.node.getAssignee();
          }
        }
      }
      break;
    }
    final CompositeExpression e2;
    e2 = select.expression;
    // The initializer's assigned variable is kept only when it equals the step's or appears in the
    // condition.
    if ((expression != null) &&
          (expression != e0) &&
          !e2.contains(expression)) {
      expression = null;
      init2 = null;
      init = null;
    }
    // A step whose variable matches neither the initializer nor the condition is dropped, except
    // when bl0 is false.
    if ((step != null) && bl0 &&
          ((e0 == null) || (e0 != expression)) &&
          ((e0 == null) || !e2.contains(e0))) {
      step = null;
      sampleValue = condition;
    }
    // At least one of step or initializer must be left, or the rewrite fails.
    if ((step == null) && (init2 == null)) {
      return null;
    }
    applied++;
    final CompositeExpression condition0;
    if (negate) {
      condition0 = e2.negate();
    } else {
      condition0 = e2;
    }
    final Watcher end;
    end = tracer.endOf(select.index());
    final LoopStatement loop;
    loop = new LoopStatement(init2, condition0, step,
                             sampleValue, start, end);
    loop.set(0, min);
    select.leave();
    if (init2 != null) {
      loop.copyStartFrom(init2);
      if (init != null) {
        final Instruction[] instructions;
        // From an initializer block only the last statement goes into the loop; the earlier ones
        // are re-added as a block.
        instructions = new Instruction[init.childCount() - 1];
        for (int i = 0; i < instructions.length; i++) {
          instructions[i] = init.childAt(i);
        }
        tracer.replace(new CompositeNode(instructions));
      } else {
        tracer.remove(init2);
      }
    } else {
      loop.copyStartFrom(select);
    }
    tracer.remove(select);
    tracer.remove(condition);
    // A separate step statement is removed only on the no-argument path; on the one-argument path
    // it is part of the body.
    if ((condition != null) && (condition.length() == 0)) {
      tracer.remove(step);
    }
    return tracer.replace(loop);
  }
}
