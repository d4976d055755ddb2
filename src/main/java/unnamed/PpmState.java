package unnamed;

/**
 * A PPMd state held apart from the heap: symbol, frequency and successor.
 */
public final class PpmState {
    int symbol;
    int freq;
    int successor;

    public final int first() {
        return symbol;
    }

    public final int second() {
        return freq;
    }

    public final int third() {
        return successor;
    }
}
