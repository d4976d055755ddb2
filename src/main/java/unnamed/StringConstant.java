/*
 * Reads a constant-pool string entry as a two-byte pool index and renders the text it points to as
 * a quoted Java literal. Multi-byte sequences are decoded, and quotes, backslashes and
 * non-printable characters are escaped.
 */
package unnamed;

import java.io.IOException;

final class StringConstant extends PoolEntry {
  private ClassFile pool;
  private int index;
  
  StringConstant(final DataReader reader,
                 final ClassFile pool) throws IOException {
    this.pool = pool;
    index = reader.readU2();
  }
  
  final String descriptor() {
    return "Ljava/lang/String;";
  }
  
  public final String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append('"');
    String string = pool.entries[index].toString();
    int pos = 0;
    while (pos < string.length()) {
      int code = string.charAt(pos++);
      // Decode modified UTF-8 multi-byte sequences
      if (code >= 128) {
        // Two-byte sequences take 5 bits from the lead and 6 from the next char, e.g. 0xC3 0xA9
        // gives (3 << 6) | 41 = 233; three-byte sequences take 4, 6 and 6 bits.
        if (code < 224) {
          code = ((code & 31) << 6) |
            (string.charAt(pos++) & 63);
        } else {
          code = (code & 15) << 6;
          char ch0 = string.charAt(pos++);
          char ch1 = string.charAt(pos++);
          code =
            (((code | (ch0 & 63)) << 6) | (ch1 & 63));
        }
      }
      String digits;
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
          // Other control characters become three-digit octal escapes, so 1 gives \001. Codes 32
          // to 126 are copied as they are. Codes 127 and above become backslash-u escapes with
          // four hex digits, so 233 gives 00e9.
          if (code < 32) {
            digits = Integer.toString(code, 8);
            while (digits.length() < 3) {
              digits = "0" + digits;
            }
            buf.append("\\" + digits);
          } else if (code < 127) {
            buf.append((char) code);
          } else {
            digits = Integer.toString(code, 16);
            while (digits.length() < 4) {
              digits = "0" + digits;
            }
            buf.append("\\u" + digits);
          }
      }
    }
    buf.append('"');
    return buf.toString();
  }
}
