package unnamed;

import java.io.IOException;

final class StringConstant extends PoolEntry {
  private ConstantPool pool;
  private int index;
  
  StringConstant(final DataReader reader,
                 final ConstantPool pool) throws IOException {
    this.pool = pool;
    index = reader.readU2();
  }
  
  final String descriptor() {
    return "Ljava/lang/String;";
  }
  
  public final String toString() {
    final StringBuffer buf;
    buf = new StringBuffer();
    buf.append('"');
    final ConstantPool pool;
    final int index;
    pool = this.pool;
    index = this.index;
    final String string;
    // The pool entry holds modified UTF-8 bytes as chars; they are decoded here into code points.
    string = pool.entries[index].toString();
    int index0 = 0;
    while (index0 < string.length()) {
      int code = string.charAt(index0++);
      // Decode modified UTF-8 multi-byte sequences
      if (code >= 128) {
        if (code < 224) {
          // Two-byte form, for example 0xC3 0xA9 gives ((3)<<6)|0x29 = 0xE9.
          code = ((code & 31) << 6) |
            (string.charAt(index0++) & 63);
        } else {
          // Three-byte form takes four bits from the lead byte and six from each of the two
          // continuation bytes.
          code = (code & 15) << 6;
          final char ch0;
          ch0 = string.charAt(index0++);
          final char ch1;
          ch1 = string.charAt(index0++);
          // Input that ends in the middle of a sequence makes charAt throw.
          code =
            (((code | (ch0 & 63)) << 6) | (ch1 & 63));
        }
      }
      String string0;
      switch (code) {
        case 8:
          buf.append("\\b");
          continue;
        case 9:
          buf.append("\\t");
          continue;
        case 10:
          buf.append("\\n");
          continue;
        case 12:
          buf.append("\\f");
          continue;
        case 13:
          buf.append("\\r");
          continue;
        case 34:
          buf.append("\\\"");
          continue;
        case 92:
          buf.append("\\\\");
          continue;
        case 0:
          buf.append("\\0");
          continue;
        default:
          // Other control characters are written as three-digit octal, so 1 becomes \001.
          if (code < 32) {
            string0 = Integer.toString(code, 8);
            while (string0.length() < 3) {
              string0 = new StringBuffer().append("0")
                .append(string0)
                .toString();
            }
            buf.append(new StringBuffer().append("\\")
                         .append(string0)
                         .toString());
          } else if (code < 127) {
            buf.append((char) code);
          } else {
            string0 = Integer.toString(code, 16);
            while (string0.length() < 4) {
              string0 = new StringBuffer().append("0")
                .append(string0)
                .toString();
            }
            buf.append(new StringBuffer().append("\\u")
                         .append(string0)
                         .toString());
          }
      }
    }
    buf.append('"');
    return buf.toString();
  }
}
