package unnamed;

/**
 * A local variable at a pc, printed as the local table names it there.
 */
final class LocalExpr extends Expression {
    /**
     * The table holding the local.
     */
    private LocalTable source;

    /**
     * The local's slot.
     */
    int slot;

    /**
     * The pc at which the local is read or written.
     */
    private int pc;

    /**
     * Creates a new reference with the supplied arguments.
     *
     * @param source -
     *            the table holding the local
     * @param slot -
     *            the local's slot
     * @param pc -
     *            the pc at which the local is read or written
     */
    LocalExpr(LocalTable source, int slot, int pc) {
        // "?" is only a placeholder, because the real type is looked up after the fields are set.
        super("?", 100);
        this.source = source;
        this.slot = slot;
        this.pc = pc;
        // The type comes from the table entry at slot and pc; that same entry also supplies
        // the printed form.
        super.descriptor = source.variableAt(slot, pc).descriptor;
    }

    /**
     * Takes the type the entry has now; uses found while resolving may have narrowed it.
     */
    final void retype() {
        super.descriptor = source.variableAt(slot, pc).descriptor;
    }

    public final String toString() {
        return source.variableAt(slot, pc).toString();
    }
}
