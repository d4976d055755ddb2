package unnamed;

final class CompareInstruction extends BinaryInstruction {
    CompareInstruction(int pc, int length, String type) {
        super(pc, 1, type, "<>");
    }

    /**
     * Replaces the operator given at construction.
     */
    final void setOperator(String newOperator) {
        operator = newOperator;
    }
}
