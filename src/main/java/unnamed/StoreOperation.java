package unnamed;

/**
 * An instruction that stores the value on top of the stack: into a local, a field or an array.
 */
abstract class StoreOperation extends RawInstruction {

  StoreOperation(int pc, int length) {
    super(pc, length);
  }

  /**
   * The stored-to place built from the operands below the value (object, array and index).
   */
  abstract Expression buildExpression(CompositeExpression[] operands);

  /**
   * The local written, or null for a field or array store.
   */
  Object getLocal() {
    return null;
  }
}
