/*
 * Push instruction for a constant text of a given type. convert rewrites the text in place as a
 * boolean or char literal, so evaluate and write show whatever the last conversion left.
 */
package unnamed;

final class Literal extends RawInstruction {

  private String type; 
  private String text; 

  Literal(int pc, int length, String type, String text) {

    super(pc, length);

    this.type = type;

    this.text = text; 
  }

  public final int pushCount() {

    return 1;
  }

  /**
   * Each evaluation builds a fresh LiteralExpression from the current type and text.
   */
  public final ContextChain evaluate(ContextChain context) {

    return context.push(new LiteralExpression(type, text));
  }

  public final void convert(String s) {

    // converts the text for the given type, whatever "type" says

    if (s.equals("Z")) {

      // Only 0 and 1 change; any other text, such as 2, stays as it is.
      if (text.equals("0")) {

       text = "false";

      } else if (text.equals("1")) {

        text = "true";
      }

    } else if (s.equals("C")) {

      // Parsing fails on text that is already quoted, so a second convert to C leaves the literal
      // unchanged.
      try {

        StringBuffer buffer = new StringBuffer();
        buffer.append('\'');
        
        switch (Integer.parseInt(text)) {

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
            
          String oct;
          int val = Integer.parseInt(text);

          // Escaping matches IntConstant: 7 gives octal 007, 65 gives A, and 233 gives a
          // four-digit hex unicode escape, 00e9.
          if (val < 0x20) {

            oct = Integer.toString(val, 8);

            while (oct.length() < 3) {

              oct = "0" + oct;
            }

            buffer.append("\\" + oct);

          } else if (val < 0x7f) {

            buffer.append((char)val);

          } else {

            oct = Integer.toString(val, 16);

            while (oct.length() < 4) {

              oct = "0" + oct;
            }

             buffer.append("\\u" + oct);
            }
          }

          buffer.append('\'');   

          text = buffer.toString();

      } catch (NumberFormatException ex) { } // not a number, left as it is
    } 
  }

  final void write(CodeWriter w) {

    w.println("push " + text);
  }
}
