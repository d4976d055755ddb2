package unnamed;

/**
 * Something with a heap address, written into a PPMd state as its successor.
 */
public interface IntHolder {
    int getValue();
}
