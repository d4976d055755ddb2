package unnamed;

/**
 * One recorded access of a local slot. Kinds: 'L' load, 'S' store, 'X' ordered comparison,
 * 'T' temporary.
 */
final class Access {
    int pc;
    String type;
    char kind;

    Access(int pc, String type, char kind) {
        this.pc = pc;
        this.type = type;
        this.kind = kind;
    }
}
