/*
 * Keeps the declaration text and the flags given to the constructor; write produces no output in this class.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class FieldDeclaration 
{
 String declaration;
 int mode;

 FieldDeclaration(String declaration, int nameIndex, int flags)
 {
   this.declaration = declaration;
   this.mode = flags;
 }

 public void write(OutputStream os, int i) throws IOException {} 
}
