package unnamed;

/**
 * An operation that is set once where it is the first operand of another set one.
 */
abstract class FlagOperand extends RawInstruction {

  boolean set;

  FlagOperand(int pc, int length) {
    super(pc, length);
  }

  abstract boolean isSet();
}
