/*
 * Collects output bytes in a fixed array, either whole bytes or bit fields packed least
 * significant bit first into an accumulator, and hands them out through read. writePos marks the
 * end of written data and readPos what has been handed out; both return to 0 once read drains
 * everything.
 */
package unnamed;

final class BitBuffer 
{
  private byte[] data;
  private int readPos;
  private int writePos;
  private int bitBuffer;
  private int bitCount;

  public BitBuffer(int size)
  {
    // The argument sizes the byte array directly, and writes beyond it throw.
    data = new byte[size];
  }
  
  public final void reset()
  {
    bitBuffer = 0;
    bitCount = 0;
    writePos = 0;
    readPos = 0;
  }
    
  /**
   * Writes high byte first; writeShortLE below writes low byte first.
   */
  public final void writeShort(int i)
  {
    data[writePos++] = (byte)(i >> 8);
    data[writePos++] = (byte)i;
   }
  
 public final boolean isEmpty()
 {
  if (writePos == 0) return true;
  return false;
 }    
    
  public final void writeShortLE(int i)
  {
    data[writePos++] = (byte)i;
    data[writePos++] = (byte)(i >> 8);
  }
      
  public final void writeBytes(byte[] bs, int p, int size)
  {
    System.arraycopy(bs, p, data, writePos, size);
    writePos += size;
  }
  
  public final int getBitCount()
  {
    return bitCount;
  }
  
  /**
   * Pads pending bits with zeros to a whole byte, and writes two bytes when more than 8 bits are
   * pending. Example: three pending bits 101 become the byte 0x05.
   */
  public final void flushBits()
  {
    if (bitCount > 0)
    {
      data[writePos++] = (byte)bitBuffer;

      if (bitCount > 8)
        data[writePos++] = (byte)(bitBuffer >> 8);
    }
        
    bitBuffer = 0;
    bitCount = 0;
  }
  
    
  /**
   * New bits go above the ones pending, so i must fit in len bits. Once 16 or more are pending,
   * the low 16 go out low byte first. Example: writeBits(5, 3) then writeBits(0x1FFF, 13) gives
   * 0xFFFD, written as 0xFD and then 0xFF.
   */
  public final void writeBits(int i, int len)
  { 
    bitBuffer |= i << bitCount;
    bitCount += len;
        
    if (bitCount >= 16)
    {
      data[writePos++] = (byte)bitBuffer;
      data[writePos++] = (byte)(bitBuffer >> 8);
      bitBuffer = bitBuffer >> 16 & 0xffff;          
      bitCount = bitCount - 16;
    }
  }  
    
  
  // Copies up to size pending bytes out; once drained the buffer starts over.
  public final int read(byte[] bs, int p, int size)
  {     
    // Moves one whole byte from the accumulator into data before copying; fewer than 8 bits stay
    // pending.
    if (bitCount >= 8)
    {
      data[writePos++] = (byte)bitBuffer;
      bitBuffer = bitBuffer >> 8 & 0xffffff;      
      bitCount = bitCount - 8;
    }
    
    // A request for more than is pending copies only what is there and resets both positions, so
    // the return value can be smaller than size, and 0 means nothing was pending.
    if (size > writePos - readPos)
    {
      size = writePos - readPos;
      System.arraycopy(data, readPos, bs, p, size);
      writePos = 0;
      readPos = 0;
    }    
    
    else
    {
      System.arraycopy(data, readPos, bs, p, size);
      readPos += size;
    }
    
    return size;
  }
  
}
