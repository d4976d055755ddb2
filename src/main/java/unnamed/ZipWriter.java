package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes a ZIP archive: each entry gets a local header, its data, and a trailing descriptor or
 * rewritten header, and finish() appends the central directory and end record.
 */
public final class ZipWriter extends CompressingOutputStream {
    private Vector<ZipEntry> entries = new Vector<>();
    private Crc32Checksum crc;
    private ZipEntry currentEntry = null;
    private int method;
    private int bytesWritten;

    public ZipWriter(LittleEndianWriter sink, int level) {
        super(sink, new Deflater(level, true), 10240);
        this.crc = new Crc32Checksum();
    }

    public final void setMethod(int method) {
        this.method = method;
    }

    public final void setLevel(int level) {
        compressor.setLevel(level);
    }

    public final void abandonEntry() {
        currentEntry = null;
    }

    /**
     * Starts a new entry stamped with the current local time, using the method last passed to
     * setMethod.
     */
    public final void newEntry(String name) throws IOException {
        ZipEntry entry;
        (entry = new ZipEntry(name)).flags = 8;
        entry.method = (short)method;
        long t = System.currentTimeMillis();
        Calendar dateTime = Calendar.getInstance();
        if (t > 0L) {
            dateTime.setTime(new Date(t));
        }
        // MS-DOS packed date and time
        entry.time = (dateTime.get(1) - 1980 << 25 | dateTime.get(2) + 1 << 21 | dateTime.get(5) << 16 | dateTime.get(11) << 11 | dateTime.get(12) << 5 | dateTime.get(13) >> 1);
        this.startEntry(entry);
    }

    public final void startEntry(ZipEntry state) throws IOException {
        // Starting a new entry closes the open one first, so entries never overlap in the stream.
        if (this.currentEntry != null) {
            finishEntry();
        }
        this.currentEntry = state;
        this.entries.addElement(state);
        // Kept so the central directory can point back to this header and finishEntry can rewind
        // to it.
        state.offset = this.sink.position();
        // local file header signature
        this.sink.writeInt(67324752);
        // Version needed to extract: 10 for stored data, 20 for deflate.
        this.sink.writeShort(state.method == 0 ? 10 : 20);
        // CRC and sizes are still zero here; they are filled in later by a rewrite or a data
        // descriptor.
        this.writeEntryFields(state);
        this.sink.write(this.currentEntry.nameBytes());
        if (state.extraLength > 0) {
            this.sink.write(state.extraBytes());
        }
        // Per-entry state must restart so CRC and counts cover only this entry's data.
        this.crc.reset();
        this.compressor.reset();
        this.bytesWritten = 0;
    }

    public final void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    public final void write(int b) throws IOException {
        this.write(new byte[]{(byte)b}, 0, 1);
    }

    public final void finishEntry() throws IOException {
        if (this.currentEntry == null) {
              return;
        }
        // Only deflated data must be flushed out of the compressor before its output size is
        // known.
        if (method == 8) {
            super.finish();
        }
        ZipEntry state;
        (state = currentEntry).uncompressedSize = bytesWritten;
        state.compressedSize = method == 8 ? compressor.getTotalOut() : bytesWritten;
        state.crc = (int)crc.getValue();
        int tail = sink.position();
        // Offset + 6 is where the flags/method/time/CRC/size fields begin after the signature
        // and version-needed field.
        if (!sink.canRewindTo(state.offset + 6)) {
            // data descriptor signature
            sink.writeInt(134695760);
            sink.writeInt(state.crc);
            sink.writeInt(state.compressedSize);
            sink.writeInt(state.uncompressedSize);
        } else {
            // The header is rewritten in place with real CRC and sizes, then the sink returns to
            // the end of the data.
            state.flags = 0;
            writeEntryFields(state);
            sink.rewind(tail);
        }
        (sink).flush();
        currentEntry = null;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // Method 0 bypasses the compressor; CRC and uncompressed size are counted either way.
        if (method == 0) {
            sink.write(b, off, len);
        } else {
            super.write(b, off, len);
        }
        crc.update(b, off, len);
        bytesWritten += len;
    }

    private void writeEntryFields(ZipEntry state) throws IOException {
        this.sink.writeShort(state.flags);
        this.sink.writeShort(state.method);
        this.sink.writeInt(state.time);
        this.sink.writeInt(state.crc);
        this.sink.writeInt(state.compressedSize);
        this.sink.writeInt(state.uncompressedSize);
        this.sink.writeShort(state.nameLength);
        this.sink.writeShort(state.extraLength);
    }

    public final void finish() throws IOException {
        // A second call does nothing because entries is cleared at the end.
        if (entries  == null) {
            return;
        }
        if (currentEntry != null) {
            finishEntry();
        }
        int head = sink.position();
        int writtenCount = 0;
        int size = 0;
        Enumeration<ZipEntry> iterator = entries.elements();
        while (iterator.hasMoreElements()) {
            ZipEntry state;
            short method = (state = iterator.nextElement()).method;
            // central directory file header signature
            sink.writeInt(33639248);
            sink.writeShort(method == 0 ? 10 : 20);
            sink.writeShort(0);
            writeEntryFields(state);
            sink.writeShort(0);
            sink.writeInt(0);
            sink.writeInt(0);
            sink.writeInt(state.offset);
            sink.write(state.nameBytes());
            if (state.extraLength > 0) {
                sink.write(state.extraBytes());
            }
            writtenCount++;
            // 46 is the fixed size of a central directory header before its name and extra field.
            size += 46 + state.nameLength + state.extraLength;
        }
        // end of central directory signature
        sink.writeInt(101010256);
        sink.writeInt(0);
        sink.writeShort(writtenCount);
        sink.writeShort(writtenCount);
        sink.writeInt(size);
        // Central directory offset is the sink position before the first central header.
        sink.writeInt(head);
        sink.writeShort(0);
        sink.flush();
        entries = null;
    }
}
