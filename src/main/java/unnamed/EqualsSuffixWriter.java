package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Token that writes " = " followed by the suffix as UTF-8.
 */
public final class EqualsSuffixWriter extends FieldDeclaration {
  private String suffix;
  
  EqualsSuffixWriter(final String name, final int nameIndex,
                     final int flags, final String suffix) {
    super(name, nameIndex, flags);
    this.suffix = suffix;
  }
  
  public final void write(final OutputStream out,
                            final int offset) {
    try {
      out.write((" = " + suffix).getBytes("Utf-8"));
    } catch (final IOException ex) {}
  }
}
