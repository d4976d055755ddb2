package unnamed;

/**
 * invokespecial: constructors, private methods and super calls.
 */
final class InvokeSpecial extends InvokeInstruction {

  InvokeSpecial(int pc, int index) {
    super(pc, 3, index);
  }

  boolean isConstructorCall() {
    return getMember().name().equals("<init>");
  }

  private boolean ownClass() {
    return getMember().owner().equals(constantPool.thisClass.toString());
  }

  /**
   * A call on this of a method of another class is a super call.
   */
  boolean isSuperReference(Expression reference) {
    return reference != null && reference.toString().equals("this") && !ownClass();
  }

  boolean isThisReference(Expression reference) {
    return reference != null && reference.toString().equals("this") && ownClass();
  }
}
