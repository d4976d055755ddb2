/*
 * Pool entry holding the index of a class name entry. Construction reads that index and tags it C
 * in entryTypes. The name is resolved lazily and converted by toClassName.
 */
package unnamed;

import java.io.IOException;

final class TypeRef extends PoolEntry {
    private ClassFile pool;
    private int index;

    TypeRef(DataReader dataInput, ClassFile constantpool) throws IOException {
        pool = constantpool;
        index = dataInput.readU2();
        constantpool.entryTypes.put(new Integer(index), "C");
    }

    final PoolEntry resolve() {
        return pool.entries[index];
    }

    final String name() {
        return pool.toClassName(resolve().toString());
    }

    public final String toString() {
        return name();
    }
}
