/*
 * Holds one local slot's value, type descriptor and pc range, and builds a LocalRef from them
 * using the class file it belongs to; it also hosts the four-space indent helper the printers use.
 */
package unnamed;

final class LocalVar {
  int slot;
  Object value;
  String descriptor;
  int startPc;
  int endPc;
  
  private ClassFile pool;
  
  LocalVar(final int slot, final Object value,
           final String descriptor, final int startPc,
           final int endPc, final ClassFile pool) {
    this.startPc = startPc;
    this.endPc = endPc;
    this.pool = pool;
    this.value = value;
    this.descriptor = descriptor;
    this.slot = slot;
  }
  
  LocalVar(final int slot, final Object value,
           final String descriptor, final ClassFile pool) {
    // Without a range, the variable covers pc 0 up to Integer.MAX_VALUE.
    this(slot, value, descriptor, 0, Integer.MAX_VALUE, pool);
  }
  
  final int size() {
    // Descriptors D and J take two slots; every other descriptor takes one.
    return (descriptor.equals("D") ||
      descriptor.equals("J")) ? 2 : 1;
  }
  
  public final String toString() {
    return value.toString();
  }
  
  final LocalRef toLocal() {
    if (descriptor.startsWith("<")) {
      return null;
    }
    return new LocalRef(value.toString(), descriptor, pool);
  }
  
  static final String indent(final int length) {
    final StringBuffer buf;
    buf = new StringBuffer(length * 4);
    for (int i = 0; i < length; i++) {
      buf.append("    ");
    }
    return buf.toString();
  }
  
  final boolean isLiveAt(final int pc) {
    return startPc <= pc;
  }
}
