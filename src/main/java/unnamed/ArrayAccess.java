package unnamed;

/**
 * An array element, "a[i]", typed by the element descriptor.
 */
final class ArrayAccess extends Expression {

  private Expression array;

  private Expression index;

  ArrayAccess(String descriptor, Expression array, Expression index) {
    super(descriptor, 26);
    this.array = array;
    this.index = index;
  }

  public final String toString() {
    return array.format(26) + "[" + index + "]";
  }
}
