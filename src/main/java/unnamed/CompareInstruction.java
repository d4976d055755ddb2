package unnamed;

final class CompareInstruction extends BinaryInstruction {
    CompareInstruction(int offset, int dest, String type) {
        super(offset, 1, type, "<>");
    }

    /**
     * Replaces the operator given at construction.
     */
    final void setOperator(String newOperator) {
        operator = newOperator;
    }
}
