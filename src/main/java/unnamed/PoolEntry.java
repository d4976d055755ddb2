package unnamed;

/**
 * A constant-pool entry. Every accessor has a default here, since entries are reached through
 * this type.
 */
abstract class PoolEntry {

    /**
     * The type descriptor of the value, or of the referenced member.
     */
    String descriptor() {
        return null;
    }

    /**
     * The name of the referenced member.
     */
    String name() {
        return toString();
    }

    /**
     * The entry this one refers to.
     */
    PoolEntry resolve() {
        return null;
    }

    /**
     * The class that owns the referenced member.
     */
    String owner() {
        return null;
    }

    String text() {
        return toString();
    }
}
