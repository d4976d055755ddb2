package unnamed;

/**
 * invokestatic: no receiver on the stack.
 */
final class InvokeStatic extends InvokeInstruction {

  InvokeStatic(int pc, int index) {
    super(pc, 3, index);
  }

  boolean isStatic() {
    return true;
  }
}
