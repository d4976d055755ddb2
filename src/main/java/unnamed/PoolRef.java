/*
 * Constant-pool reference holding a class index and a name-and-type index, both resolved through
 * the owning ClassFile's entries. Its text and descriptor come from the name-and-type entry, and
 * its owner from the class entry's string form.
 */
package unnamed;

import java.io.IOException;

abstract class PoolRef extends PoolEntry
{
  ClassFile pool;
  private int classIndex;
  int nameIndex;

  /**
   * Reads two u2 indexes in order: the class, then the name and type.
   */
  PoolRef(DataReader reader, ClassFile pool)
    throws IOException
  {
    this.pool = pool;
    classIndex = reader.readU2();
    nameIndex = reader.readU2();
  }

  final PoolEntry resolve()
  {
    return pool.entries[classIndex];
  }

  final String descriptor() {
    return pool.entries[nameIndex].descriptor();
  }

  final String owner() {
    return resolve().toString();
  }

  final String text() {
    return pool.entries[nameIndex].text();
  }

  public final String toString() {
    return text();
  }
}
