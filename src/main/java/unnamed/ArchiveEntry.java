package unnamed;

/**
 * One member of an archive: its full inner path, where its header starts, both sizes, the CRC-32,
 * the MS-DOS date and time (date in the high half) and the compression method.
 */
public class ArchiveEntry {
    public String name;
    public int offset;
    public int size;
    public int compressedSize;
    public int crc;
    public int time;
    public int method;

    public boolean isDirectory() {
        return name.endsWith("/");
    }
}
