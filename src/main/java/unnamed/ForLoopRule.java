package unnamed;

final class ForLoopRule extends Rewrite {
  final Node apply(final Node clause,
                          final Tracer tracer) {
    final SelectInstruction select;
    if (clause instanceof SelectInstruction) {
      select = (SelectInstruction) clause;
    } else {
      return null;
    }
    
    final Statement body;
    final int exit;
    // The smaller branch target is examined as the body, and the select is negated; exit keeps the
    // other target.
    final boolean negate =
      select.get(0) < select.get(1);
    final Node branch;
    if (negate) {
      branch = tracer.blockAt(select.get(0));
      exit = select.get(1);
    } else {
      branch = tracer.blockAt(select.get(1));
      exit = select.get(0);
    }
    // A body that is the select itself leaves body null.
    if (branch.index() == select.index()) {
      body = null;
    } else if ((branch instanceof Statement) &&
               (branch.refs == 1)) {
      if (branch.length() == 0) {
        body = (Statement) branch;
      } else if (branch.get(0) ==
                 select.index()) {
        body = (Statement) branch;
      } else {
        return null;
      }
    } else {
      return null;
    }
    final LoopLabel start;
    Statement loopBody;
    ExpressionStatement step;
    Expression stepVariable;
    boolean checkStep;
    start = tracer.startOf(select.index());
    step = null;
    stepVariable = null;
    checkStep = true;
    if (start != null) {
      if (body == null) {
        return null;
      }
      // A body that contains the start label within a limit of 1000 is accepted only when the
      // label's keyword is "for", and then checkStep turns off the later step check.
      if (body.containsLabel(start, 1000)) {
        if (!start.hasKeyword("for")) {
          return null;
        }
        checkStep = false;
      }
    }
    loopBody = body;
    // A body that goes on nowhere requires a separate expression statement with no references that
    // goes on to the select, or the rewrite fails.
    if ((body != null) && (body.length() == 0)) {
      final BlockIterator iter;
      iter = tracer.blocks();
      while (iter.hasNext() && (step == null)) {
        final Node value;
        if ((value = iter.next()) instanceof ExpressionStatement) {
          if ((value.refs == 0) &&
                (value.get(0) == select.index())) {
            step = (ExpressionStatement) value;
          }
        }
      }
      if (step == null) {
        return null;
      }
    } else if ((body != null) &&
               (body.length() == 1)) {
      // A body with one successor takes its last child as the step; the remaining children, if any,
      // become the loop body.
      final int length = body.childCount() - 1;
      final Statement last;
      last = body.childAt(length);
      if (last instanceof ExpressionStatement) {
        step = (ExpressionStatement) last;
        stepVariable = step.node.getAssignee();
        if (length == 0) {
          loopBody = null;
        } else {
          final Statement[] array;
          array = new Statement[length];
          for (int i = 0; i < array.length; i++) {
            array[i] = body.childAt(i);
          }
          loopBody = new CompositeNode(array);
        }
      }
    }
    Statement init = null;
    ExpressionStatement initStatement = null;
    Expression initVariable = null;
    final BlockIterator iter;
    iter = tracer.blocks();
    // Only the first clause before the select that goes on to it alone is examined as the
    // initializer (one in the body flows back too); the loop breaks after it.
    while (iter.hasNext()) {
      Node entry;
      if (((entry = iter.next()).length() != 1) ||
            (entry.get(0) != select.index()) ||
            (entry.index() > select.index())) {
        continue;
      }
      if (entry instanceof Statement) {
        if (entry instanceof CompositeNode) {
          init = (Statement) entry;
          final CompositeNode block;
          block = (CompositeNode) entry;
          entry = block.children[block.children.length - 1];
        }
        if (entry instanceof ExpressionStatement) {
          if (((ExpressionStatement) entry)
                .node instanceof Assignment) {
            initStatement = (ExpressionStatement) entry;
            initVariable = initStatement.node.getAssignee();
          }
        }
      }
      break;
    }
    final CompositeExpression test;
    test = select.expression;
    // The initializer's assigned variable is kept only when it equals the step's or appears in the
    // condition.
    if ((initVariable != null) &&
          (initVariable != stepVariable) &&
          !test.contains(initVariable)) {
      initVariable = null;
      initStatement = null;
      init = null;
    }
    // A step whose variable matches neither the initializer nor the condition is dropped, except
    // when checkStep is false.
    if ((step != null) && checkStep &&
          ((stepVariable == null) || (stepVariable != initVariable)) &&
          ((stepVariable == null) || !test.contains(stepVariable))) {
      step = null;
      loopBody = body;
    }
    // At least one of step or initializer must be left, or the rewrite fails.
    if ((step == null) && (initStatement == null)) {
      return null;
    }
    applied++;
    final CompositeExpression condition;
    if (negate) {
      condition = test.negate();
    } else {
      condition = test;
    }
    final LoopLabel end;
    end = tracer.endOf(select.index());
    final ForLoop loop;
    loop = new ForLoop(initStatement, condition, step,
                             loopBody, start, end);
    loop.set(0, exit);
    select.leave();
    if (initStatement != null) {
      loop.copyStartFrom(initStatement);
      if (init != null) {
        final Statement[] statements;
        // From an initializer block only the last statement goes into the loop; the earlier ones
        // are re-added as a block.
        statements = new Statement[init.childCount() - 1];
        for (int i = 0; i < statements.length; i++) {
          statements[i] = init.childAt(i);
        }
        tracer.replace(new CompositeNode(statements));
      } else {
        tracer.remove(initStatement);
      }
    } else {
      loop.copyStartFrom(select);
    }
    tracer.remove(select);
    tracer.remove(body);
    // A separate step statement is removed only when the body goes on nowhere; when it goes on to
    // one pc the step is part of the body.
    if ((body != null) && (body.length() == 0)) {
      tracer.remove(step);
    }
    return tracer.replace(loop);
  }
}
