package unnamed;

/**
 * An operation that is marked once where it is read by a comparison or assigned.
 */
abstract class ChainReference extends RawInstruction {

  boolean marked;

  ChainReference(int pc, int length) {
    super(pc, length);
  }

  abstract boolean isMarked();
}
