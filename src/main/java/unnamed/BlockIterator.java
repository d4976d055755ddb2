package unnamed;

/**
 * Walks the nodes of a Tracer in pc order.
 */
final class BlockIterator {

  private Node[] nodes;

  private int index;

  BlockIterator(Node[] nodes) {
    this.nodes = nodes;
  }

  private void skip() {
    while (index < nodes.length && nodes[index] == null)
      index++;
  }

  /**
   * Nodes removed meanwhile are passed over.
   */
  final boolean hasNext() {
    skip();
    return index < nodes.length;
  }

  final Node next() {
    skip();
    return nodes[index++];
  }
}
