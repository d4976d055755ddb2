/*
 * Reads a constant-pool reference through PoolRef's constructor, then resolves its name from the
 * pool entry at nameIndex.
 */
package unnamed;

import java.io.IOException;

final class FieldRefConstant extends PoolRef
 {
 FieldRefConstant(DataReader reader, ClassFile pool)
  throws IOException
 {
  super(reader, pool);
 }
 
 final String name()
 { 
  return pool.entries[nameIndex].name();
 }
}
