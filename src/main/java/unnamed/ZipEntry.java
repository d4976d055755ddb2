/*
 * Holds one archive member's header fields, with its name already encoded to bytes whose count
 * sets nameLength.
 */
package unnamed;

/**
 * One member of an archive being written; flags holds the general purpose bit flags.
 */
public final class ZipEntry {
    String name;
    int flags;
    short method;
    int time;
    int crc;
    int compressedSize;
    int uncompressedSize;
    int offset;
    int nameLength;
    int extraLength;
    private byte[] nameData;

    public ZipEntry(String name) {
        this.name = name;
        try {
            nameData = name.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8 the platform default charset is used; either way nameLength counts
            // bytes, so "é.txt" gives 6 in UTF-8.
            nameData = name.getBytes();
        }
        nameLength = nameData.length;
    }

    public final byte[] nameBytes() {
        return nameData;
    }

    public final byte[] extraBytes() {
        return new byte[extraLength];
    }
}
