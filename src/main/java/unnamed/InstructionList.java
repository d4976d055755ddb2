package unnamed;

import java.util.Vector;

/**
 * The nodes of a method graph in pc order, printed one after the other; a raw instruction prints
 * as its own line.
 */
final class InstructionList extends Instruction {

  private ClauseArray[] nodes;

  /**
   * The rules in the order they must be tried at a node; the generic operand merge comes after
   * those that need the raw instructions.
   */
  static final Rewrite[] RULES = {
    new InvokeRewrite(), new CompoundAssignRewrite(), new IncrementRewriter(), new OperandMerge(), new StringConcatOptimizer(), new SuperCallRemoval(),
    new ReplaceRule(), new StatementRule(), new BooleanInlineRule(), new ComparisonRewriteRule(), new SameOperandRewrite(), new IfRule(), new ConditionalMerger(), new ArrayInitRule(), new TryRule(), new SwitchRule()
  };

  /**
   * Runs the rules over the nodes in pc order until a whole pass changes nothing.
   */
  static void reduce(Tracer graph) {
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int pc = 0; pc < graph.nodes.length; pc++) {
        for (int r = 0; graph.nodes[pc] != null && r < RULES.length; r++) {
          ClauseArray result = RULES[r].apply(graph.nodes[pc], graph);
          if (result != null) {
            changed = true;
            r = -1;
            // a node made from earlier ones is tried again where it starts
            if (result.index() < pc)
              pc = result.index();
          }
        }
      }
    }
  }

  InstructionList(Tracer graph) {
    Vector left = new Vector();
    BlockIterator blocks = graph.blocks();
    while (blocks.hasNext()) {
      ClauseArray node = blocks.next();
      if (node.getEnd() >= node.index())
        left.addElement(node);
    }
    nodes = new ClauseArray[left.size()];
    left.copyInto(nodes);
  }

  final String error() {
    for (int i = 0; i < nodes.length; i++)
      if (!(nodes[i] instanceof Instruction))
        return "not reduced at " + nodes[i].index();
    return null;
  }

  public final void setContext(Scope scope) {
    for (int i = 0; i < nodes.length; i++)
      nodes[i].setContext(scope);
  }

  public final void resolve() {
    for (int i = 0; i < nodes.length; i++)
      nodes[i].resolve();
  }

  public final void print(CodeWriter out, int indent) {
    for (int i = 0; i < nodes.length; i++)
      nodes[i].print(out, indent);
  }
}
