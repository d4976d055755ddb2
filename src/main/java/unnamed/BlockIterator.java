package unnamed;

/**
 * Walks the nodes of a Tracer in pc order.
 */
final class BlockIterator {

  private ClauseArray[] nodes;

  private int index;

  BlockIterator(ClauseArray[] nodes) {
    this.nodes = nodes;
    skip();
  }

  private void skip() {
    while (index < nodes.length && nodes[index] == null)
      index++;
  }

  final boolean hasNext() {
    return index < nodes.length;
  }

  final ClauseArray next() {
    ClauseArray node = nodes[index++];
    skip();
    return node;
  }
}
