/*
 * Growable stack of doubles that returns 0.0 instead of failing when it is empty.
 */
package unnamed;

public final class DoubleStack {

 private double[] items;
 private int index;

 DoubleStack() {

  items = new double[30];
  index = 0;
 }

 final void push(double data) {

  int length = items.length; 

   // Grows by 30 slots once fewer than two are free: with 30 slots, pushing at index 29 first
   // copies into 60.
   if (index + 2 > length) {

    double[] tempStack= new double[length + 30];
    System.arraycopy(items, 0, tempStack, 0, length);
    items = tempStack;
   }

  items[index++] = data;
 }

 final double pop() {

   if (index > 0) {

    return items[--index];
   }

   // An empty pop returns 0.0, which callers cannot tell apart from a pushed 0.0.
   return 0.0;
  }

 final double peek() {

  if (index > 0) {

   return items[index - 1];
  }

  return 0.0;
 }

 final boolean isEmpty() {

   if (index <= 0) {

    return true;

    } else {

    return false;
   }
 }

 public final String toString() {

   StringBuffer result = new StringBuffer("");

     // Pops every item, so the stack is empty afterwards; items are appended top first.
     while(!isEmpty()) {

      result.append(pop());
     }

  return result.toString();
 }

}
