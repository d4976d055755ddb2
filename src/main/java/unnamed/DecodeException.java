package unnamed;

/**
 * Checked exception for bytecode that cannot be decoded; the message is optional.
 */
public final class DecodeException extends Exception {

    public DecodeException() {}

    public DecodeException(String s) {
        super(s);
    }
}
