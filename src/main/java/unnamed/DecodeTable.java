/*
 * Holds a value array sized at construction (two by default), a counter and two sixteen-entry
 * integer arrays.
 */
package unnamed;

public final class DecodeTable {

    int top;
    protected int values[];
    final int[] limits = new int[16];
    final int[] positions = new int[16];

    public DecodeTable(int n) {
        values = new int[n];
    }

    public DecodeTable() {
        this(2);
    }
}
