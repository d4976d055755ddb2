package unnamed;

/**
 * A PPMd state held apart from the heap: symbol, frequency and successor.
 */
public final class PpmState {
    int symbol;
    int freq;
    int successor;

    public final int getSymbol() {
        return symbol;
    }

    public final int getFreq() {
        return freq;
    }

    public final int getSuccessor() {
        return successor;
    }
}
