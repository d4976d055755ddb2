/*
 * Keeps a name and a flags value given to the constructor; write produces no output in this class.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class FieldDeclaration 
{
 String name;
 int mode;

 FieldDeclaration(String name, int nameIndex, int flags)
 {
   this.name = name;
   this.mode = flags;
 }

 public void write(OutputStream os, int i) throws IOException {} 
}
