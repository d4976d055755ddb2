/*
 * Growable int stack: push appends and doubles the array when it fills, and pop returns the most
 * recent value.
 */
package unnamed;

/**
 * Int LIFO for the base converter's digits.
 */
final class IntStack {
    private int[] items = new int[64];
    private int size;

    final void push(int v) {
        if (size == items.length) {
            // The 65th push copies the 64 items into a 128-slot array, and so on.
            int[] n = new int[size * 2];
            System.arraycopy(items, 0, n, 0, size);
            items = n;
        }
        items[size++] = v;
    }

    final int pop() {
        // Call only while hasItems is true, or the index drops to -1.
        return items[--size];
    }

    final boolean hasItems() {
        return size > 0;
    }
}
