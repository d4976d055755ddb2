package unnamed;

/**
 * Class whose subclasses represent conditional comparisons and tests.
 */
abstract class LoadInstruction extends Operand {
    /**
     * Constructs a condition test.
     *
     * @param opcode the instruction opcode
     * @param operandSize the operand size
     */
    LoadInstruction(int opcode, int operandSize) {
        // Stores the opcode and operand size through Operand.
        super(opcode, operandSize);
    }

    /**
     * Returns one.
     *
     * @return one
     */
    public final int pushCount() {
        // Every condition test reports a result size of one.
        return 1;
    }

    /**
     * The method that subclasses implement to execute the condition test.
     *
     * @param s the instruction to test against
     * @return true if condition is met, otherwise false
     */
    abstract boolean matches(Operand s);
}
