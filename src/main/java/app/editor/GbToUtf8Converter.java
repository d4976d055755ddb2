package app.editor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class GbToUtf8Converter
{
    /**
     * The array is sized to hold 81 rows of 94 cells at two bytes each.
     */
    private byte[] GBMap = new byte[15228];
    private byte[] outBuffer;
    private int outLength;
    public GbToUtf8Converter() throws IOException
    {
        InputStream in = getClass().getResourceAsStream("/gb2u.dat");
        new DataInputStream(in).readFully(GBMap);
        in.close();
    }
    /**
     * Bytes 0 to 127 pass through as ASCII. Any byte with the high bit set begins a two-byte pair.
     * A lead byte in the last position, the half of a cut character, is dropped.
     */
    public final String convert(byte[] GBstr) throws UnsupportedEncodingException
    {
        // Resize output buffer
        // ASCII needs one byte, each two-byte GB character at most three
        outBuffer = new byte[GBstr.length+GBstr.length/2+3];
        // Initialize output buffer position
        outLength = 0;
        // Initialize pointer
        int pos = 0 ;
        // Conversion loop
        while(pos<GBstr.length)
        {
            // Use 1st byte to decide how to convert
            if (GBstr[pos]>=0)
                writeCodePoint(GBstr[pos++]);
            else if (pos == GBstr.length - 1)
                break;
            else
            {
                // Read both bytes of a double-byte character
                int highByte = 256 + GBstr[pos++];
                int lowByte = 256 + GBstr[pos++];
                // Subtracting 161 turns the byte into a zero-based row or cell. For example, 0xB0
                // (176) gives row 15.
                int row = highByte - 160 - 1;
                int cell = lowByte - 160 - 1;
                if (row < 9)
                {
                    // Shift binds looser than +, so this is (row*94+cell)*2, a byte offset into
                    // the table of 16-bit big-endian entries.
                    int offset = row * 94 + cell << 1;
                    writeCodePoint((unsigned(GBMap[offset]) << 8)|
                    unsigned(GBMap[offset + 1]));
                }
                else if (row >= 9 && row <= 14)
                {
                    // Rows without a mapping
                    writeCodePoint(0);
                }
                else if (row > 14)
                {
                    // The table leaves out the six unmapped rows
                    row -= 6;
                    int offset = row * 94 + cell << 1;
                    writeCodePoint((unsigned(GBMap[offset]) << 8)|
                    unsigned(GBMap[offset + 1]));
                }
            }
        }
        return new String(outBuffer, 0, outLength, "UTF-8");
    }
    private void writeCodePoint(int i)
    {
        // Negative values also take this branch and are truncated to one byte.
        if (i <= 127)
        {
          // 1 byte encoding (ASCII)
          outBuffer[outLength++] = (byte)i;
        }
        else if (i >= 128 && i <= 2047)
        {
          // 2 byte encoding
          byte byte1 = (byte) (0xC0 | (i >> 6));
          byte byte2 = (byte) (0x80 | (i & 0x3F));
          outBuffer[outLength++] = byte1;
          outBuffer[outLength++] = byte2;
        }
        else if (i >= 2048 && i <= 65535)
        {
          // 3 byte encoding
          byte byte1 = (byte) (0xE0 | (i >> 12));
          byte byte2 = (byte) (0x80 | ((i >> 6) & 0x3F));
          byte byte3 = (byte) (0x80 | (i & 0x3F));
          outBuffer[outLength++] = byte1;
          outBuffer[outLength++] = byte2;
          outBuffer[outLength++] = byte3;
        }
        else if (i >= 65536 && i <= 2097151)
        {
          // 4 byte encoding
          byte byte1 = (byte) (0x1E | (i >> 18));
          byte byte2 = (byte) (0x80 | ((i >> 12) & 0x3F));
          byte byte3 = (byte) (0x80 | ((i >> 6) & 0x3F));
          byte byte4 = (byte) (0x80 | (i & 0x3F));
          outBuffer[outLength++] = byte1;
          outBuffer[outLength++] = byte2;
          outBuffer[outLength++] = byte3;
          outBuffer[outLength++] = byte4;
        }
        else if (i >= 2097152 && i <= 67108863)
        {
          // 5 byte encoding
          byte byte1 = (byte) (0x3E | (i >> 24));
          byte byte2 = (byte) (0x80 | ((i >> 18) & 0x3F));
          byte byte3 = (byte) (0x80 | ((i >> 12) & 0x3F));
          byte byte4 = (byte) (0x80 | ((i >> 6) & 0x3F));
          byte byte5 = (byte) (0x80 | (i & 0x3F));
          outBuffer[outLength++] = byte1;
          outBuffer[outLength++] = byte2;
          outBuffer[outLength++] = byte3;
          outBuffer[outLength++] = byte4;
          outBuffer[outLength++] = byte5;
        }
        else if (i >= 67108864 && i <= 2147483647)
        {
          // 6 byte encoding
          byte byte1 = (byte) (0x7E | (i >> 30));
          byte byte2 = (byte) (0x80 | ((i >> 24) & 0x3F));
          byte byte3 = (byte) (0x80 | ((i >> 18) & 0x3F));
          byte byte4 = (byte) (0x80 | ((i >> 12) & 0x3F));
          byte byte5 = (byte) (0x80 | ((i >> 6) & 0x3F));
          byte byte6 = (byte) (0x80 | (i & 0x3F));
          outBuffer[outLength++] = byte1;
          outBuffer[outLength++] = byte2;
          outBuffer[outLength++] = byte3;
          outBuffer[outLength++] = byte4;
          outBuffer[outLength++] = byte5;
          outBuffer[outLength++] = byte6;
        }
    }
    /**
     * This turns a signed Java byte into 0..255. For example, -1 becomes 255.
     */
    private static int unsigned(byte byteVal)
    {
      if (byteVal < 0)
      {
        return 256 + byteVal;
      }
      else
      {
        return byteVal;
      }
    }
}
