package unnamed;

/**
 * A node of a method graph: a raw instruction, an expression or a statement. It covers the pcs from
 * its start to its end, counts the references made to it and lists the pcs that follow it.
 */
abstract class Node {

  /**
   * First pc covered.
   */
  int pc;

  /**
   * Last pc covered.
   */
  int last;

  /**
   * References to this node: edges into it, the method entry and handler bounds.
   */
  int refs;

  /**
   * The pcs that follow this node.
   */
  protected int[] elements = new int[0];

  /**
   * The operand stack met on the first simulated visit; null until then.
   */
  ContextChain emitted;

  Node() {
  }

  Node(int pc, int length) {
    this.pc = pc;
    last = pc + length - 1;
  }

  final int index() {
    return pc;
  }

  public int getEnd() {
    return last;
  }

  /**
   * Takes the start and the references of the given node.
   */
  final Node copyStartFrom(Node node) {
    pc = node.pc;
    refs = node.refs;
    return this;
  }

  /**
   * Takes the end and the following pcs of the given node.
   */
  final Node copyEndFrom(Node node) {
    last = node.getEnd();
    elements = new int[node.length()];
    for (int i = 0; i < elements.length; i++)
      elements[i] = node.get(i);
    return this;
  }

  public final int length() {
    return elements.length;
  }

  /**
   * The i-th following pc, or -1 when there is none.
   */
  public final int get(int i) {
    return i < elements.length ? elements[i] : -1;
  }

  public final void set(int i, int element) {
    elements[i] = element;
  }

  /**
   * Counts one more reference and forgets the simulation state.
   */
  public void reset() {
    refs++;
    emitted = null;
  }

  public void leave() {
    refs--;
  }

  public int popCount() {
    return 0;
  }

  public int pushCount() {
    return 0;
  }

  /**
   * The operand stack after this node.
   */
  public ContextChain evaluate(ContextChain context) {
    return context;
  }

  public void emit(ContextChain context, Tracer tracer) {
    emitted = context;
  }

  /**
   * Runs the operand stack through this node and everything that follows it, each node once.
   */
  public final void simulate(ContextChain context, Tracer graph) {
    Node node = this;
    while (node.emitted == null) {
      node.emit(context, graph);
      context = node.evaluate(context);
      if (node.length() != 1) {
        for (int k = 0; k < node.length(); k++)
          graph.blockAt(node.get(k)).simulate(context, graph);
        return;
      }
      node = graph.blockAt(node.get(0));
    }
  }

  /**
   * Adds this node, its pcs and its successors, to the blocks the locals' flow analysis walks.
   */
  public void record(Scope scope) {
    scope.addBlock(pc, getEnd(), elements);
  }

  public void setContext(Scope scope) {
  }

  public void resolve() {
  }

  /**
   * True if a jump inside targets the label; see Jump.
   */
  boolean containsLabel(LoopLabel label, int weight) {
    return false;
  }

  public int lineCount() {
    return 1;
  }

  /**
   * One line for a node that was not turned into Java.
   */
  void write(CodeWriter out) {
  }

  public void print(CodeWriter out, int indent) {
    out.print(LocalVar.indent(indent));
    write(out);
  }

  /**
   * Prints as the body of a statement: in braces unless bracesDone or it is a single statement.
   */
  public void printBody(CodeWriter out, int indent, boolean bracesDone) {
    if (bracesDone || lineCount() == 1) {
      print(out, indent);
    } else {
      out.println(LocalVar.indent(indent - 1) + "{");
      print(out, indent);
      out.println(LocalVar.indent(indent - 1) + "}");
    }
  }
}
