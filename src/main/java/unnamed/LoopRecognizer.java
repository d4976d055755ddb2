/*
 * Finds a select with a target at or before its own index and records a loop. A break label goes
 * at the forward exit target, covering the range from the backward target to the select. When a
 * continue point can be chosen, a continue label goes there too. Other nodes that jump to the
 * select are counted as sitting before, inside or at or after that range, and the counts pick that
 * point. Nothing is added if the exit already has a break label.
 */
package unnamed;

/**
 * Marks a backward-branching select as a loop by placing labels, and returns the object itself
 * rather than a replacement.
 */
final class LoopRecognizer extends Rewrite {
  final Node apply(final Node object,
                          final Tracer tracer) {
    final SelectInstruction select;
    if (object instanceof SelectInstruction) {
      select = (SelectInstruction) object;
    } else {
      return null;
    }
    
    final int index = select.index();
    final int startPc, endPc, exitPc;
    // Target 0 is checked first, so when both targets go backwards, target 0 becomes the loop
    // start.
    if (select.get(0) <= index) {
      startPc = select.get(0);
      endPc = index;
      exitPc = select.get(1);
    } else if (select.get(1) <= index) {
      startPc = select.get(1);
      endPc = index;
      exitPc = select.get(0);
    } else {
      return null;
    }
    if (tracer.breakLabelAt(exitPc) != null) {
      return null;
    }
    int outside = 0, inside = 0, after = 0;
    Node lastInside = null;
    final BlockIterator iter;
    iter = tracer.blocks();
    while (iter.hasNext()) {
      final Node value = iter.next();
      for (int i = 0; i < value.length(); i++) {
        if (value.get(i) == index) {
          if (value.index() < startPc) {
            outside++;
          } else if (value.index() < endPc) {
            inside++;
            lastInside = value;
          } else {
            after++;
          }
        }
      }
    }
    final int counter;
    String keyword = "do/while";
    // Any reference after the loop means no counter label is added.
    if (after <= 0) {
      // With no jumps from before the range, or more than two from inside it, the select itself is
      // the continue point. Otherwise a last inside jumper that ends in an expression statement
      // gives that statement and the keyword for.
      if (outside == 0) {
        counter = index;
      } else if (inside > 2) {
        counter = index;
      } else if (lastInside instanceof Statement) {
        final Statement jump;
        if ((jump = ((Statement) lastInside)
             .childAt(((Statement) lastInside)
                      .childCount() - 1)) instanceof
            ExpressionStatement) {
          counter = jump.index();
          keyword = "for";
        } else {
          counter = index;
        }
      } else {
        // A counter of -1 skips the second label.
        counter = -1;
      }
    } else {
      counter = -1;
    }
    applied++;
    tracer.addBreakLabel(exitPc,
                      new LoopLabel(index, startPc, endPc,
                                  "for/do/while"));
    if (counter >= 0) {
      tracer.addContinueLabel(counter,
                           new LoopLabel(index, startPc + 1,
                                       counter, keyword));
    }
    return object;
  }
}
