package unnamed;

/**
 * Cursor over 6-byte PPMd states: a byte at offset, a byte at offset + 1, and a value read through
 * ByteArrays from offset + 2.
 */
public final class StateCursor extends Buffer {

  public StateCursor(byte[] data) {

    super(data);
  }

  /**
   * Reuses this cursor on a new array, starting at offset 0.
   */
  public final StateCursor reset(byte[] bs) {
 
    this.data = bs;
    this.position = 0;
 
    return this;
  }

  public final int readByte() {

    return data[position] & 0xFF;

    // bytes are signed, so mask to get the unsigned value.
  }

  public final void writeByte(int u8) {

    data[position] = (byte) u8;
  }

  public final int readNextByte() {

    return data[position + 1] & 0xFF;
  }

  public final void writeNextByte(int u8) {

    data[position + 1] = (byte) u8;
  }

  /**
   * Byte arithmetic wraps: 0xFF plus 1 stores 0x00.
   */
  public final void addToNextByte(int u8) {

    data[position + 1] += u8;
  }

  public final int readInt() {

    return ByteArrays.readInt(data, position + 2);
  }

  public final void writeInt(IntHolder value) {
    
    writeInt(value.getValue());
  }

  public final void writeInt(int value) {

    ByteArrays.writeInt(data, position + 2, value);
  }
  
  public final void writeState(PpmState entry) {

    writeByte(entry.getSymbol());
    writeNextByte(entry.getFreq()); 
    writeInt(entry.getSuccessor());
  }

  /**
   * Copies one 6-byte entry.
   */ 

  public final void copyFrom(StateCursor accessor) {

   // Both cursors must have six bytes left from their offsets.
   System.arraycopy(accessor.data, accessor.position, data, position, 6);
  }

  /**
   * Move pointers "back" (without really moving data items).
   */ 

  public final StateCursor moveBack() {

    // Steps exactly one 6-byte entry; the bytes stay where they are.
    setPosition(position - 6);

    return this;
  }

  public final StateCursor moveForward() {

    setPosition(position + 6);

    return this;
  }

  /** 
   * Swaps the 6-byte entries at both cursors.
   */ 

  public static void swap(StateCursor first, StateCursor second) {
    
    byte[] bytes1 = first.data;
    byte[] bytes2 = second.data;

    // The two cursors may point into different arrays; the entries are exchanged byte by byte.
    for (int i = 0, j = first.position, k = second.position; i < 6; i += 1, j += 1, k += 1) {
      byte item1 = bytes1[j];
      bytes1[j] = bytes2[k];
      bytes2[k] = item1;
    }
  }
}
