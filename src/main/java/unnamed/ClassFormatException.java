package unnamed;

/**
 * Checked exception for a class file that cannot be decoded; the message is optional.
 */
public final class ClassFormatException extends Exception {

    public ClassFormatException() {}

    public ClassFormatException(String s) {
        super(s);
    }
}
