package unnamed;

final class CompareInstruction extends BinaryInstruction {
    CompareInstruction(int offset, int dest, String type) {
        super(offset, 1, type, "<>");
    }

    /**
     * Replaces the name given at construction.
     */
    final void setName(String newName) {
        operator = newName;
    }
}
