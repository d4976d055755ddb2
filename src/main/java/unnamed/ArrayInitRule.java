package unnamed;

import java.util.Vector;

/**
 * Makes an array initialiser of a new array whose every element is stored right after it: new,
 * then per element dup, index, value, store.
 */
final class ArrayInitRule extends Rewrite {

  final ClauseArray apply(ClauseArray clause, Tracer tracer) {
    if (!(clause instanceof CompositeExpression) || !(((CompositeExpression) clause).operation instanceof NewArrayInstr) || clause.popCount() != 0)
      return null;
    CompositeExpression creation = (CompositeExpression) clause;
    if (creation.operands.length != 1)
      return null;
    Vector values = new Vector();
    Vector used = new Vector();
    ClauseArray node = creation;
    while (true) {
      ClauseArray dup = tracer.next(node);
      ClauseArray index = tracer.next(dup);
      ClauseArray value = tracer.next(index);
      ClauseArray store = tracer.next(value);
      if (!(dup instanceof SlotRange) || ((SlotRange) dup).start != 0 || dup.popCount() != 1 || !(index instanceof CompositeExpression)
          || !index.toString().equals("" + values.size()) || !(value instanceof CompositeExpression) || !(store instanceof PopArrayOp))
        break;
      values.addElement(value);
      used.addElement(dup);
      used.addElement(index);
      used.addElement(value);
      used.addElement(store);
      node = store;
    }
    if (values.size() == 0 || !creation.operands[0].toString().equals("" + values.size()))
      return null;
    CompositeExpression[] elements = new CompositeExpression[values.size()];
    values.copyInto(elements);
    applied++;
    ArrayInit init = new ArrayInit(elements, creation.toExpression());
    init.copyStartFrom(creation);
    init.copyEndFrom(node);
    for (int i = 0; i < used.size(); i++)
      tracer.remove((ClauseArray) used.elementAt(i));
    tracer.remove(creation);
    return tracer.replace(init);
  }
}
