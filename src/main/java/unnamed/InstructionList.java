package unnamed;

import java.util.Vector;

/**
 * The nodes of a method graph in pc order, printed one after the other; a raw instruction prints
 * as its own line.
 */
final class InstructionList extends Statement {

  private Node[] nodes;

  InstructionList(Tracer graph) {
    Vector left = new Vector();
    BlockIterator blocks = graph.blocks();
    while (blocks.hasNext()) {
      Node node = blocks.next();
      if (node.getEnd() >= node.index())
        left.addElement(node);
    }
    nodes = new Node[left.size()];
    left.copyInto(nodes);
  }

  final String error() {
    for (int i = 0; i < nodes.length; i++)
      if (!(nodes[i] instanceof Statement))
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
