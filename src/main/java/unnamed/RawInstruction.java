package unnamed;

/**
 * A raw bytecode instruction of the given length at pc.
 */
abstract class RawInstruction extends Node {

  RawInstruction(int pc, int length) {
    super(pc, length);
  }

  /**
   * Gives the instruction the pool and the locals it reads; the decoder calls it on each.
   */
  public void bind(ClassFile pool, LocalTable locals) {
  }
}
