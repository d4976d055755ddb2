/*
 * Jump statement that prints a keyword such as continue, optionally followed by its target label;
 * containsLabel decides whether the label is printed.
 */
package unnamed;

class Jump extends Statement {

  private LoopLabel target;
  private boolean hasLabel = false;
  private String keyword;

  Jump(int position, LoopLabel dest, String keyword) {

     this.pc = position;
     super.statementCount = 1;
     this.target = dest;
     this.keyword = keyword;
  }

  final boolean containsLabel(LoopLabel dest, int weight) {

    // Only the same target with a weight above 1 matches. A weight from 2 to 999 also turns on the
    // label, while 1000 or more matches without one.
    if (dest == target && weight > 1) {

      if (weight < 1000) {

        hasLabel = true;
      }

      return true;

    } else {

      return false;
    }
  }

  public final void print(CodeWriter w, int indent) {

    w.print(LocalVar.indent(indent) + keyword);

    // The label is printed only after containsLabel accepted a weight from 2 to 999.
    if (hasLabel) {

     w.print(" " + target);
    }

    w.println(";");
  }
}
