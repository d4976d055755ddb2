/*
 * Constant-pool member reference read from a DataReader; its name comes from the pool entry at
 * nameIndex.
 */
package unnamed;

import java.io.IOException;

class MethodRef extends PoolRef {
    MethodRef(DataReader reader,
                ClassFile pool)
        throws IOException {
        super(reader, pool);
    }

    final String name() {
        return pool.entries[nameIndex].name();
    }
}
