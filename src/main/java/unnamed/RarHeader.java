package unnamed;

/**
 * A RAR block header read as an archive entry; flags holds the header's flag word.
 */
public class RarHeader extends ArchiveEntry {
    public int flags;
}
