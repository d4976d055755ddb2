/*
 * Turns a new array followed by a store of each of its elements into one ArrayInit node. apply
 * takes the steps after the creation in groups of four through the tracer: a dup of the array, an
 * index, a value and an array store. Each index must print as the count of groups matched so far.
 * The length operand must equal the final count. Every matched node is then removed, and the
 * initialiser takes their place through tracer.replace.
 */
package unnamed;

import java.util.Vector;

/**
 * A new array whose every element is stored right after it, each through a dup of the array,
 * becomes an array initialiser.
 */
final class ArrayInitRule extends Rewrite {

  final Node apply(Node clause, Tracer tracer) {
    if (!(clause instanceof CompositeExpression) || !(((CompositeExpression) clause).operation instanceof NewArrayInstr)
        || ((CompositeExpression) clause).arity() != 1)
      return null;
    CompositeExpression creation = (CompositeExpression) clause;
    Vector parts = new Vector();
    Vector values = new Vector();
    Node node = tracer.next(creation);
    // Only a dup whose start is 0 and that pops one value begins another element; anything else
    // ends the walk.
    while (node instanceof DupInstruction && ((DupInstruction) node).start == 0 && node.popCount() == 1) {
      Node index = tracer.next(node);
      Node value = index == null ? null : tracer.next(index);
      Node store = value == null ? null : tracer.next(value);
      // The index must print as 0, 1, 2 in turn, so an out-of-order or skipped element rejects the
      // whole pattern.
      if (!(index instanceof CompositeExpression) || !index.toString().equals("" + values.size())
          || !(value instanceof CompositeExpression) || !(store instanceof PopArrayOp))
        return null;
      values.addElement(value);
      parts.addElement(node);
      parts.addElement(index);
      parts.addElement(value);
      parts.addElement(store);
      node = tracer.next(store);
    }
    // For example, new int[3] with three stores passes, but new int[4] with three stores returns
    // null, because an initialiser of three values would make an array of length three.
    if (values.size() == 0 || !creation.getOperand(0).toString().equals("" + values.size()))
      return null;
    applied++;
    CompositeExpression[] elements = new CompositeExpression[values.size()];
    values.copyInto(elements);
    ArrayInit init = new ArrayInit(elements, creation.toExpression());
    init.copyStartFrom(creation);
    // The initialiser spans the creation's start through the last store's end.
    init.copyEndFrom((Node) parts.lastElement());
    tracer.remove(creation);
    for (int i = 0; i < parts.size(); i++)
      tracer.remove((Node) parts.elementAt(i));
    return tracer.replace(init);
  }
}
