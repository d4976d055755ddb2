package unnamed;

/**
 * The declaration text of a local: its source type and name.
 */
final class LocalRef {
    private String name;
    private String descriptor;
    private ClassFile pool;

    LocalRef(String name, String descriptor, ClassFile pool) {
        this.name = name;
        this.descriptor = descriptor;
        this.pool = pool;
    }

    public final String toString() {
        return TypeUtil.javaType(descriptor, pool) + " " + name;
    }
}
