package unnamed;

/**
 * A conditional branch: successor 0 falls through, successor 1 is the absolute target.
 */
abstract class BranchInstruction extends RawInstruction {

  String operator;

  int target;

  LocalTable locals;

  BranchInstruction(int pc, int length, String operator, int target) {
    super(pc, length);
    this.operator = operator;
    this.target = target;
    elements = new int[] {pc + length, target};
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.locals = locals;
  }
}
