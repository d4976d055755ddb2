package unnamed;

class IntArray extends ArrayBase {

  protected int[] elements;

  /**
   * Replaces any earlier contents with one value per clause.
   */
  final ArrayBase load(ClauseArray clauses) {

    int length = clauses.count();

    elements = new int[length];

    for (int i = 0; i < elements.length; i++) {

       elements[i] = clauses.valueAt(i);
    }

    return this;
  }

  public final int length() {

    return elements.length;
  }

  public final int get(int i) {

   return elements[i];
  }

  public final void set(int i, int element) {

    elements[i] = element;
  }

  public final int zero() {

    return 0;
  }

  public final int zero2() {

     return 0;
    }

  /**
   * Has no stack effect; the context is returned unchanged.
   */
  public final ContextChain execute(ContextChain context) {

   return context;
  }
}
