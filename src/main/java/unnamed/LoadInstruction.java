package unnamed;

/**
 * Class whose subclasses read a value onto the stack: a local, a field or an array element.
 */
abstract class LoadInstruction extends RawInstruction {
    /**
     * Constructs a load.
     *
     * @param pc the instruction's pc
     * @param length the instruction's length
     */
    LoadInstruction(int pc, int length) {
        // Stores the pc and length through RawInstruction.
        super(pc, length);
    }

    /**
     * Returns one.
     *
     * @return one
     */
    public final int pushCount() {
        // Every load reports a result size of one.
        return 1;
    }

    /**
     * The method that subclasses implement to tell whether a store writes the place this load reads.
     *
     * @param s the instruction to test against
     * @return true if condition is met, otherwise false
     */
    abstract boolean matches(RawInstruction s);
}
