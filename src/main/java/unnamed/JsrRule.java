/*
 * Inlines a finally subroutine. A store with one successor, which some jsr targets, has its body
 * and ret found. Each calling jsr is replaced by a composite holding that body and leading to the
 * jsr's return point. The store, body and ret nodes are then removed.
 */
package unnamed;

import java.util.Vector;

/**
 * A finally subroutine (the return address stored, the body, ret) is written where each jsr
 * calls it.
 */
final class JsrRule extends Rewrite {

  final Node apply(Node clause, Tracer tracer) {
    if (!(clause instanceof StoreInstruction) || clause.length() != 1)
      return null;
    Vector calls = new Vector();
    // Visits every node in order; a negative index from nextIndex ends the walk.
    for (int pc = 0; pc >= 0; pc = tracer.nextIndex(pc)) {
      Node node = tracer.blockAt(pc);
      if (node instanceof JsrInstruction && node.get(1) == clause.index())
        calls.addElement(node);
    }
    if (calls.size() == 0)
      return null;
    Node body = tracer.blockAt(clause.get(0));
    Node ret = body;
    // The body counts only as a single statement reached once with one successor, which must be
    // the ret.
    if (body instanceof Statement && body.refs == 1 && body.length() == 1)
      ret = tracer.blockAt(body.get(0));
    else
      body = null;
    if (!(ret instanceof FinallyInstr))
      return null;
    applied++;
    Node first = null;
    for (int i = 0; i < calls.size(); i++) {
      Node call = (Node) calls.elementAt(i);
      // With no body the copy holds nothing and just passes on to the jsr's return point.
      CompositeNode copy = new CompositeNode(body == null ? new Statement[0] : new Statement[] {(Statement) body});
      copy.copyStartFrom(call);
      copy.last = call.getEnd();
      copy.elements = new int[] {call.get(0)};
      tracer.replace(copy);
      if (first == null)
        first = copy;
    }
    tracer.remove(clause);
    tracer.remove(body);
    tracer.remove(ret);
    return first;
  }
}
