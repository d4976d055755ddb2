/*
 * Holds a byte array and a position that callers can read and set; subclasses reach both fields
 * directly.
 */
package unnamed;

public class Buffer {
    public Buffer(byte[] bytes) {
        data = bytes;
    }

    public final int getPosition() {
        return position;
    }

    public void setPosition(int i) {
        position = i;
    }

    protected byte[] data;
    protected int position;
}
