package unnamed;

/**
 * A PPMd state value kept apart from the heap: symbol, frequency and successor.
 */
public interface PackedEntry {
    int first();

    int second();

    int third();
}
