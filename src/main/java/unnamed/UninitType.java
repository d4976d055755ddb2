package unnamed;

final class UninitType extends BinaryInstruction {
    UninitType(int offset, int dest, String name) {
        super(offset, 1, name, "<>");
    }

    /**
     * Replaces the name given at construction.
     */
    final void setName(String newName) {
        operator = newName;
    }
}
