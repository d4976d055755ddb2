package unnamed;

import java.io.IOException;

class ElementNameAccessor extends PoolRef {
    ElementNameAccessor(DataReader reader,
                ConstantPool pool)
        throws IOException {
        super(reader, pool);
    }

    final String name() {
        // The name is looked up in the pool at nameIndex each time it is requested.
        return pool.entries[nameIndex].name();
    }
}
