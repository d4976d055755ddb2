/*
 * Computes a running CRC-32 over byte ranges using a 256-entry table built once at class load;
 * update can be called repeatedly, and getValue reads the result at any point.
 */
package unnamed;

/**
 * ZIP CRC-32 (polynomial 0xEDB88320, register starts at all ones and is inverted on output).
 */
public final class Crc32Checksum {
    static int[] table;
    private int crc;

    public Crc32Checksum() {
        reset();
    }

    public final void reset() {
        // Zero is the finished, already-inverted form; update complements it into the all-ones
        // working register.
        crc = 0;
    }

    public final void update(byte[] b, int off, int len) {
        int c = ~crc;
        while (--len >= 0) {
            // The masked low byte of register XOR input picks a table entry, then the register
            // shifts right eight bits.
            c = table[(c ^ b[off++]) & 0xFF] ^ (c >>> 8);
        }
        crc = ~c;
    }

    public final long getValue() {
        return crc & 0xFFFFFFFFL;
    }

    static {
        table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0;) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            table[n] = c;
        }
    }
}
