/*
 * Writes a ZIP archive entry by entry onto a LittleEndianWriter. newEntry or startEntry emits a
 * local header, and the write overloads pass data either raw or through the inherited deflater
 * while tracking CRC and byte count. finishEntry then records the real CRC and sizes, either by
 * patching the header in place or by appending a data descriptor. finish closes any open entry and
 * writes the central directory and end record from the kept entry list.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ZipWriter extends CompressingOutputStream {
    /**
     * Every started entry in order; finish walks it to build the central directory and then sets
     * it to null.
     */
    private Vector entries = new Vector();
    private Crc32Checksum crc;
    private ZipEntry currentEntry = null;
    /**
     * Read when the header is written and again while data is written and finished, so it must not
     * change between starting an entry and finishing it.
     */
    private int method;
    private int bytesWritten;

    public ZipWriter(LittleEndianWriter sink, int level) {
        super(sink, new Deflater(level, true), 10240);
        crc = new Crc32Checksum();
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

    public final void newEntry(String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // Bit 3 announces a trailing data descriptor because CRC and sizes are not known yet;
        // finishEntry clears it when it can patch the header.
        entry.flags = 8;
        entry.method = (short)method;
        // If the clock reads zero or less, the calendar keeps its own time; the packed form halves
        // seconds, so 37 seconds is stored as 18.
        long t = System.currentTimeMillis();
        Calendar dateTime = Calendar.getInstance();
        if (t > 0L) {
            dateTime.setTime(new Date(t));
        }
        // MS-DOS packed date and time
        entry.time = dateTime.get(Calendar.YEAR) - 1980 << 25 | dateTime.get(Calendar.MONTH) + 1 << 21 | dateTime.get(Calendar.DAY_OF_MONTH) << 16 | dateTime.get(Calendar.HOUR_OF_DAY) << 11 | dateTime.get(Calendar.MINUTE) << 5 | dateTime.get(Calendar.SECOND) >> 1;
        startEntry(entry);
    }

    public final void startEntry(ZipEntry entry) throws IOException {
        if (currentEntry != null) {
            finishEntry();
        }
        currentEntry = entry;
        entries.addElement(entry);
        // Taken before the signature so the central directory can point at the header start;
        // finishEntry patches fields six bytes past it.
        entry.offset = sink.position();
        // local file header signature
        sink.writeInt(0x04034b50);
        // Version needed to extract: 10 (1.0) for stored data, 20 (2.0) for deflated.
        sink.writeShort(entry.method == 0 ? 10 : 20);
        writeEntryFields(entry);
        sink.write(currentEntry.nameBytes());
        if (entry.extraLength > 0) {
            sink.write(entry.extraBytes());
        }
        // The per-entry counters restart here, so the CRC, the deflater total and the byte count
        // cover only this entry.
        crc.reset();
        compressor.reset();
        bytesWritten = 0;
    }

    public final void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public final void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
    }

    public final void finishEntry() throws IOException {
        if (currentEntry == null) {
              return;
        }
        // Flushes the deflater's remaining output for this entry; stored data needs no flush.
        if (method == 8) {
            super.finish();
        }
        ZipEntry entry = currentEntry;
        entry.uncompressedSize = bytesWritten;
        // For stored data, the compressed size equals the raw byte count.
        entry.compressedSize = method == 8 ? compressor.getTotalOut() : bytesWritten;
        entry.crc = (int)crc.getValue();
        int tail = sink.position();
        // Offset + 6 is where the flags/method/time/CRC/size fields begin after the signature
        // and version-needed field.
        if (!sink.canRewindTo(entry.offset + 6)) {
            // data descriptor signature
            sink.writeInt(0x08074b50);
            sink.writeInt(entry.crc);
            sink.writeInt(entry.compressedSize);
            sink.writeInt(entry.uncompressedSize);
        } else {
            // When the sink can go back, the header fields are rewritten with final values and
            // flag 0, and then the position returns to the end of the data.
            entry.flags = 0;
            writeEntryFields(entry);
            sink.rewind(tail);
        }
        sink.flush();
        currentEntry = null;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // Stored entries bypass the compressor, but the CRC is always computed over the
        // uncompressed bytes.
        if (method == 0) {
            sink.write(b, off, len);
        } else {
            super.write(b, off, len);
        }
        crc.update(b, off, len);
        bytesWritten += len;
    }

    private void writeEntryFields(ZipEntry entry) throws IOException {
        sink.writeShort(entry.flags);
        sink.writeShort(entry.method);
        sink.writeInt(entry.time);
        sink.writeInt(entry.crc);
        sink.writeInt(entry.compressedSize);
        sink.writeInt(entry.uncompressedSize);
        sink.writeShort(entry.nameLength);
        sink.writeShort(entry.extraLength);
    }

    public final void finish() throws IOException {
        if (entries  == null) {
            return;
        }
        if (currentEntry != null) {
            finishEntry();
        }
        // The central directory starts here, and this offset goes into the end record.
        int head = sink.position();
        int writtenCount = 0;
        int size = 0;
        Enumeration iterator = entries.elements();
        while (iterator.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) iterator.nextElement();
            // central directory file header signature
            sink.writeInt(0x02014b50);
            sink.writeShort(entry.method == 0 ? 10 : 20);
            sink.writeShort(0);
            writeEntryFields(entry);
            sink.writeShort(0);
            sink.writeInt(0);
            sink.writeInt(0);
            sink.writeInt(entry.offset);
            sink.write(entry.nameBytes());
            if (entry.extraLength > 0) {
                sink.write(entry.extraBytes());
            }
            writtenCount++;
            // Each central header is 46 fixed bytes plus the name and extra data; an 8-byte name
            // with no extra adds 54.
            size += 46 + entry.nameLength + entry.extraLength;
        }
        // end of central directory signature
        sink.writeInt(0x06054b50);
        sink.writeInt(0);
        // The entry count on this disk and the total count are the same because only one disk is
        // written.
        sink.writeShort(writtenCount);
        sink.writeShort(writtenCount);
        sink.writeInt(size);
        sink.writeInt(head);
        sink.writeShort(0);
        sink.flush();
        // A null list makes a second finish return at once.
        entries = null;
    }
}
