/*
 * Integer constant from the pool, printed as a boolean, a char literal or a decimal number,
 * depending on its type descriptor.
 */
package unnamed;

import java.io.IOException;

final class IntConstant extends PoolEntry {

  private int value;
  String type;
  // Z, C or I

  IntConstant(DataReader input) throws IOException {

    // The type starts as "I"; a field constant takes its field's type.
    this.value = input.readInt();

    // Until type is reassigned, descriptor and toString treat the value as an int.
    this.type = "I";
  }

  final String descriptor() {

    return type;
  }

  /**
   * Returns the value as source text, characters escaped.
   */
  
  public final String toString() {

    if (type.equals("Z")) {

      // Any nonzero value prints as true, so 2 becomes true.
      return value != 0 ? "true" : "false";

    } else if (type.equals("C")){

      StringBuffer buffer = new StringBuffer();
      buffer.append('\'');
      
      switch (value) {
      // 0x5c = 92, 0x27 = 39

        case 0:
        buffer.append("\\0");
        break;

        case 8:
        buffer.append("\\b");
        break;

        case 9:
        buffer.append("\\t");
        break;

        case 10:
        buffer.append("\\n");
        break;

        case 12:
        buffer.append("\\f");
        break;

        case 13:
        buffer.append("\\r");
        break;

        case 0x27:
        buffer.append("\\\'");
        break;

        case 0x5c:
        buffer.append("\\\\");
        break;


       default:

        // Other control codes use a three-digit octal escape padded with zeros: 7 gives octal 7,
        // padded to 007.
        if (value < 0x20) {

            String oct = Integer.toString(value, 8);

          while (oct.length() < 3) {

            oct = ("0" + oct);
          }

          buffer.append("\\" + oct);

        } else if (value < 0x7f) {

          // Printable ASCII from 0x20 to 0x7e is written as it is: 65 gives A.
          buffer.append((char) value);

        } else {

            // Larger values use a unicode escape with four hex digits: 233 gives hex e9, padded to
            // 00e9.
            String hex = Integer.toString(value, 16);

          while (hex.length() < 4) {

                hex = ("0" + hex);
          }

         buffer.append("\\u" + hex);
        }
        break;
       }

      buffer.append('\'');

      return buffer.toString();

    } else {

     return String.valueOf(value);
    }
  }
}
