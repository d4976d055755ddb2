package unnamed;

import java.io.IOException;

/**
 * One entry of a Code attribute's exception table.
 */
final class ExceptionHandler {
    int startPc;
    int endPc;
    int handlerPc;
    private PoolEntry catchType;

    ExceptionHandler(DataReader reader, ClassFile pool) throws IOException {
        startPc = reader.readU2();
        endPc = reader.readU2();
        handlerPc = reader.readU2();
        int index = reader.readU2();
        if (index != 0) {
            catchType = pool.entries[index];
        }
    }

    /**
     * The descriptor of the caught class, or "<anyException>" for a finally handler.
     */
    final String getTypeName() {
        if (catchType == null) {
            return "<anyException>";
        }
        return "L" + catchType.resolve() + ";";
    }
}
