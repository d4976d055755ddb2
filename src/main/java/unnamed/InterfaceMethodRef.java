package unnamed;

import java.io.IOException;

/**
 * Interface method reference (pool tag 11), read and named as a method reference.
 */
final class InterfaceMethodRef extends MethodRef {
    InterfaceMethodRef(DataReader reader, ClassFile constPool) throws IOException {
        super(reader, constPool);
    }
}
