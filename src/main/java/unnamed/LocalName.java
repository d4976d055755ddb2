package unnamed;

/**
 * A generated local name: the base alone while the table handed it out once, else base and count.
 */
final class LocalName {
    private String base;
    private int count;
    private LocalTable table;

    LocalName(String base, int count, LocalTable table) {
        this.base = base;
        this.count = count;
        this.table = table;
    }

    public final String toString() {
        Integer total = (Integer) table.nameCounts.get(base);
        return total.intValue() > 1 ? base + count : base;
    }
}
