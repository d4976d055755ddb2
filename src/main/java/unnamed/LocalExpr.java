package unnamed;

/**
 * Expression referring to an entry of a local table.
 */
final class LocalExpr extends Expression {
    /**
     * The table holding the referenced entry.
     */
    private LocalTable source;

    /**
     * The index of the referenced entry in its table.
     */
    int index;

    /**
     * The column in the table to which the reference is issued.
     */
    private int column;

    /**
     * Creates a new reference with the supplied arguments.
     *
     * @param source -
     *            the table holding the entry
     * @param index -
     *            the index of the referenced entry in the table
     * @param column -
     *            column to which the reference is issued
     */
    LocalExpr(LocalTable source, int index, int column) {
        // "?" is only a placeholder, because the real type is looked up after the fields are set.
        super("?", 100);
        this.source = source;
        this.index = index;
        this.column = column;
        // The type comes from the table entry at index and column; that same entry also supplies
        // the printed form.
        super.descriptor = source.variableAt(index, column).descriptor;
    }

    /**
     * Takes the type the entry has now; uses found while resolving may have narrowed it.
     */
    final void retype() {
        super.descriptor = source.variableAt(index, column).descriptor;
    }

    public final String toString() {
        return source.variableAt(index, column).toString();
    }
}
