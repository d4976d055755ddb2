package unnamed;

/**
 * The RAR checksums: the CRC-32 register (no final inversion) and the 16-bit sum of RAR 1.x.
 */
public final class Checksums {

    public static int update(int crc, byte[] b, int off, int len) {
        int[] table = Crc32Checksum.table;
        while (--len >= 0) {
            crc = table[(crc ^ b[off++]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    public static int updateCompact(short crc, byte[] b, int off, int len) {
        int c = crc & 0xffff;
        while (--len >= 0) {
            c = (c + (b[off++] & 0xff)) & 0xffff;
            c = ((c << 1) | (c >>> 15)) & 0xffff;
        }
        return c;
    }
}
