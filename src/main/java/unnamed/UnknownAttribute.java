package unnamed;

import java.io.IOException;

/**
 * Attribute whose body is not interpreted; the superclass reads its name and data.
 */
final class UnknownAttribute extends MethodRef {
    UnknownAttribute(DataReader reader, ConstantPool constPool) throws IOException {
        super(reader, constPool);
    }
}
