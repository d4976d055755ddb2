package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes entry data while keeping checksums of the data.
 */
public final class RarEntryStream {
    private int remaining;
    private InputStream input;
    private OutputStream output;
    private RarFileHeader header;
    private boolean compact;
    private int inputChecksum;
    private int outputChecksum;

    /**
     * Initialises this stream with the specified input and output streams.
     * the output stream is optional; if it is null, the stream simply
     * calculates and stores the checksum of the written data
     */
    public final void init(OutputStream output, RarFileHeader header, boolean compact,
            InputStream input) {
        this.output = output;
        // Compact mode starts its checksum at 0; the full checksum starts with all bits set.
        outputChecksum = compact ? 0 : ~0;
        // Reading is limited to the entry size taken from the header.
        remaining = header.compressedSize;

        this.input = input;
        this.header = header;
        inputChecksum = ~0;
        this.compact = compact;
    }

    /**
     * Reads the next block of data at the given offset from this input stream.
     *
     * @param buf As described in java.io.InputStream
     * @param offset As described in java.io.InputStream
     * @param length As described in java.io.InputStream
     *
     * @return As described in java.io.InputStream
     */
    public final int read(byte buf[], int offset, int length) throws IOException {
        // Don't read beyond entry length.
        if ((remaining == 0) || (length <= 0)) {
            // Returns 0, not -1, when nothing is left or nothing is asked for, unless flag 0x0002
            // ends the entry: then -1 follows the entry's last block.
            return remaining == 0 && (header.flags & 0x0002) != 0 ? -1 : 0;
        }

        length = Math.min(length, remaining);

        // Read the data.
        int bytes = input.read(buf, offset, length);
        if (bytes < 0) {
            return -1;
        }

        // Update the checksum.
        if ((header.flags & 0x0002) != 0) {
            inputChecksum = Checksums.update(inputChecksum, buf, offset, bytes);
        }

        remaining -= bytes;

        return bytes;
    }

    /**
     * Writes the next block of data at the given offset to this output stream.
     *
     * @param buf As described in java.io.OutputStream
     * @param offset As described in java.io.OutputStream
     * @param length As described in java.io.OutputStream
     */
    public final void write(byte buf[], int offset, int length) throws IOException {
        // Write the data (if any) out to the output stream.
        if (output != null) {
            output.write(buf, offset, length);
        }

        // Update the checksum; compact mode keeps a short checksum.
        if (compact) {
            outputChecksum = Checksums.updateCompact((short) outputChecksum, buf, offset, length);
        } else {
            outputChecksum = Checksums.update(outputChecksum, buf, offset, length);
        }
    }

    /**
     * Returns the checksum calculated during reading.
     */
    public final int getInputChecksum() {
        return inputChecksum;
    }

    /**
     * Returns the checksum calculated during writing.
     */
    public final int getOutputChecksum() {
        return outputChecksum;
    }
}
