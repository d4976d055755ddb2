package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A field declaration with a ConstantValue: write adds " = " and the value as UTF-8.
 */
public final class ConstantField extends FieldDeclaration {
  private String value;
  
  ConstantField(final String declaration, final int nameIndex,
                final int flags, final String value) {
    super(declaration, nameIndex, flags);
    this.value = value;
  }
  
  public final void write(final OutputStream out,
                            final int offset) {
    try {
      out.write((" = " + value).getBytes("Utf-8"));
    } catch (final IOException ex) {}
  }
}
