/*
 * Keeps a growable list of names with a parallel array of kinds, both filled from index 0 up to
 * size. Every constructor and resize leaves the arrays at least one slot longer than size.
 * capacity holds the index of that last slot; add grows the arrays by 100 once it is filled, and
 * trimCapacity shrinks them to ten spare slots. The spare slot lets removeAt shift size-index
 * entries without reading past the end. sortByName orders any inclusive subrange of such a pair of
 * arrays.
 */
package unnamed;

public final class ListPage {
    public String[] names;
    public int[] kinds;
    public final String name;
    public int size;
    /**
     * Always one less than names.length, so size is at most capacity after each add, and
     * names[size] can be written.
     */
    private int capacity;
    public int cursor = 1;
    public int row = 1;
    /**
     * Shared by every sortByName call, recursive ones included; each call reads them back before
     * it recurses.
     */
    private static String pivotName;
    private static int pivotKind;

    /**
     * Sorts the inclusive range lower..upper ignoring case, and kinds move with their names.
     */
    public static void sortByName(String[] names, int[] kinds, int lower, int upper) {
        int j;
        int m;
        // A range of zero or one element, or upper below lower, ends the recursion.
        if (upper - lower < 1) {
            return;
        }
        pivotName = names[lower];
        pivotKind = kinds[lower];
        m = lower;
        j = upper;
        String temp = names[lower].toLowerCase();
        // Holes move between the two ends until they meet, and the pivot then fills the last hole.
        // Example: b, A, c has pivot b; upper stops at A, which moves to slot 0; lower advances to
        // 1; b goes to slot 1, giving A, b, c.
        while (lower < upper) {
            while (lower < upper && names[upper].toLowerCase().compareTo(temp) >= 0) {
                upper--;
            }
            names[lower] = names[upper];
            kinds[lower] = kinds[upper];
            while (lower < upper && names[lower].toLowerCase().compareTo(temp) <= 0) {
                lower++;
            }
            names[upper] = names[lower];
            kinds[upper] = kinds[lower];
        }
        names[lower] = pivotName;
        kinds[lower] = pivotKind;
        sortByName(names, kinds, m, lower);
        sortByName(names, kinds, lower + 1, j);
    }

    final void removeAt(int index) {
        // Moves slots index+1 to size down by one. The slot at size is included, which the spare
        // slot makes valid. Example: with size 3 and index 1, slots 2 and 3 move to 1 and 2.
        System.arraycopy(names, index + 1, names, index, size - index);
        System.arraycopy(kinds, index + 1, kinds, index, size - index);
        size--;
    }

    final void trimCapacity() {
        // Example: size 5 in a 100-slot array becomes 15 slots with capacity 14.
        if (names.length - size >= 10) {
            String[] newNames = new String[size + 10];
            int[] newKinds = new int[size + 10];
            capacity = size + 9;
            System.arraycopy(names, 0, newNames, 0, size);
            System.arraycopy(kinds, 0, newKinds, 0, size);
            names = newNames;
            kinds = newKinds;
        }
    }

    /**
     * The stored kind is one above the argument. After the last slot fills, both arrays grow by
     * 100.
     */
    public final void add(String name, int kind) {
        names[size] = name;
        kinds[size++] = kind + 1;
        // Example: a new list has capacity 99, so the 100th add writes slot 99 and then grows the
        // arrays to 200 slots with capacity 199.
        if (size > capacity) {
            String[] newNames = new String[capacity + 101];
            int[] newKinds = new int[capacity + 101];
            capacity += 100;
            System.arraycopy(names, 0, newNames, 0, size);
            System.arraycopy(kinds, 0, newKinds, 0, size);
            names = newNames;
            kinds = newKinds;
        }
    }

    public ListPage(String name) {
        capacity = 99;
        this.name = name;
        names = new String[100];
        kinds = new int[100];
    }

    /**
     * Copies the given arrays into ones with the spare slot that add and removeAt rely on; size is
     * the number of names.
     */
    public ListPage(String name, String[] names, int[] kinds) {
        this.name = name;
        this.size = names.length;
        this.capacity = size;
        this.names = new String[size + 1];
        this.kinds = new int[size + 1];
        System.arraycopy(names, 0, this.names, 0, size);
        System.arraycopy(kinds, 0, this.kinds, 0, size);
    }

    public final void removeByName(String name) {
        // Removes at most one entry, the first equal name from index 1 on. If no name matches, the
        // list is left unchanged.
        for (int i = 1; i < size; i++) {
            if (name.equals(names[i])) {
                removeAt(i);
                return;
            }
        }
    }
}
