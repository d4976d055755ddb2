package unnamed;

public final class IntBuffer {

    int top;
    protected int values[];
    final int[] forward = new int[16];
    final int[] backward = new int[16];

    /**
     * Sizes the values array up front; the other two arrays are fixed at 16 entries whatever n is.
     */
    public IntBuffer(int n) {
        values = new int[n];
    }

    public IntBuffer() {
        // Default capacity is two values.
        this(2);
    }
}
