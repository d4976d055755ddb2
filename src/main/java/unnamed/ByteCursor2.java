package unnamed;

/**
 * Cursor over 6-byte entries: a byte at offset, a byte at offset + 1, and a value read through
 * ByteCodec from offset + 2.
 */
public final class ByteCursor2 extends Buffer {

  public ByteCursor2(byte[] data) {

    super(data);
  }

  /**
   * Reuses this cursor on a new array, starting at offset 0.
   */
  public final ByteCursor2 reset(byte[] bs) {
 
    this.bytes = bs;
    this.offset = 0;
 
    return this;
  }

  public final int readByte() {

    return bytes[offset] & 0xFF;

    // bytes are signed, so mask to get the unsigned value.
  }

  public final void writeByte(int u8) {

    bytes[offset] = (byte) u8;
  }

  public final int readNextByte() {

    return bytes[offset + 1] & 0xFF;
  }

  public final void writeNextByte(int u8) {

    bytes[offset + 1] = (byte) u8;
  }

  /**
   * Byte arithmetic wraps: 0xFF plus 1 stores 0x00.
   */
  public final void addToNextByte(int u8) {

    bytes[offset + 1] += u8;
  }

  public final int readShort() {

    return ByteCodec.read(bytes, offset + 2);
  }

  public final void writeInt(IntHolder value) {
    
    writeShort(value.getValue());
  }

  public final void writeShort(int u16) {

    ByteCodec.write(bytes, offset + 2, u16);
  }
  
  public final void writeTriple(PackedEntry entry) {

    writeByte(entry.first());
    writeNextByte(entry.second()); 
    writeShort(entry.third());
  }

  /**
   * Copies one 6-byte entry.
   */ 

  public final void copyFrom(ByteCursor2 accessor) {

   // Both cursors must have six bytes left from their offsets.
   System.arraycopy(accessor.bytes, accessor.offset, bytes, offset, 6);
  }

  /**
   * Move pointers "back" (without really moving data items).
   */ 

  public final ByteCursor2 moveBack() {

    // Steps exactly one 6-byte entry; the bytes stay where they are.
    seek(offset - 6);

    return this;
  }

  public final ByteCursor2 moveForward() {

    seek(offset + 6);

    return this;
  }

  /** 
   * Swaps the 6-byte entries at both cursors.
   */ 

  public static void swap(ByteCursor2 first, ByteCursor2 accessor2) {
    
    byte[] bytes1 = first.bytes;
    byte[] bytes2 = accessor2.bytes;

    // The two cursors may point into different arrays; the entries are exchanged byte by byte.
    for (int i = 0, j = first.offset, k = accessor2.offset; i < 6; i += 1, j += 1, k += 1) {
      byte item1 = bytes1[j];
      bytes1[j] = bytes2[k];
      bytes2[k] = item1;
    }
  }
}
