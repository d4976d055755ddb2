/*
 * Reads a member's name and descriptor as two u2 pool indexes and looks both up in the pool on
 * every call.
 */
package unnamed;

import java.io.IOException;

/**
 * Name and descriptor of a member: two u2 indexes into the pool.
 */
final class NameAndType extends PoolEntry {
    private ClassFile pool;
    private int nameIndex;
    private int descriptorIndex;

    NameAndType(DataReader reader, ClassFile pool) throws IOException {
        this.pool = pool;
        nameIndex = reader.readU2();
        descriptorIndex = reader.readU2();
    }

    final String name() {
        return pool.entries[nameIndex].toString();
    }

    final String descriptor() {
        return pool.entries[descriptorIndex].toString();
    }

    /**
     * Shows as the name alone.
     */
    public final String toString() {
        return name();
    }
}
