package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ZIP and JAR browser: the central directory gives the entries, each entry is read from its local
 * header on, stored or inflated. Extraction writes the queued entries under the current folder and
 * checks their CRC-32.
 */
public final class ZipBrowser extends ArchiveBrowser {

    /** A ZIP held in memory, opened from inside another archive. */
    public ZipBrowser(ArchiveBrowser parent, String name, byte[] data) {
        super(parent.host, name);
        this.parent = parent;
        this.data = data;
        this.fromFile = false;
        this.rootName = name;
        readDirectory();
    }

    /** A ZIP file in the current folder. */
    public ZipBrowser(chen.MidletHost host, String name) {
        super(host, name);
        this.archiveName = "file:///" + chen.MidletHost.currDirName + name;
        this.fromFile = true;
        this.rootName = name;
        readDirectory();
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    private static int u32(byte[] b, int p) {
        return u16(b, p) | u16(b, p + 2) << 16;
    }

    /**
     * Finds the end record in the last 64 KB and reads every central directory record into
     * pending.
     */
    private void readDirectory() {
        entries = new Hashtable();
        pending = new Vector();
        try {
            int length = fromFile ? (int) FileIo.openConnection(archiveName).fileSize() : data.length;
            int tailStart = Math.max(0, length - 65557);
            byte[] tail = fromFile ? FileIo.readFile(archiveName, tailStart, length - tailStart) : data;
            if (!fromFile)
                tailStart = 0;
            int end = tail.length - 22;
            while (end >= 0 && u32(tail, end) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                chen.MidletHost.show.showMessage("Ошибка", "Не ZIP-архив");
                return;
            }
            int count = u16(tail, end + 10);
            int size = u32(tail, end + 12);
            int start = u32(tail, end + 16);
            byte[] dir = tail;
            int p = start - tailStart;
            if (p < 0) {
                dir = FileIo.readFile(archiveName, start, size);
                p = 0;
            }
            for (int i = 0; i < count && u32(dir, p) == 0x02014b50; i++) {
                ArchiveEntry entry = new ArchiveEntry();
                entry.method = u16(dir, p + 10);
                entry.time = u32(dir, p + 12);
                entry.crc = u32(dir, p + 16);
                entry.compressedSize = u32(dir, p + 20);
                entry.size = u32(dir, p + 24);
                int nameLength = u16(dir, p + 28);
                entry.offset = u32(dir, p + 42);
                entry.name = new String(dir, p + 46, nameLength, "UTF-8");
                pending.addElement(entry);
                p += 46 + nameLength + u16(dir, p + 30) + u16(dir, p + 32);
            }
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
    }

    /** Called when the archive is left: the open stream is closed. */
    public void closeArchive() {
        closeStream();
    }

    public byte[] readEntry(String name) {
        ArchiveEntry entry = (ArchiveEntry) entries.get(path + name);
        if (entry == null)
            return null;
        try {
            return read(entry);
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", name + "\n" + e.toString());
            return null;
        }
    }

    /** The entry's bytes: its local header is skipped, then the data is copied or inflated. */
    private byte[] read(ArchiveEntry entry) throws Exception {
        DataInputStream in = new DataInputStream(getStream(entry.offset));
        byte[] header = new byte[30];
        in.readFully(header);
        if (u32(header, 0) != 0x04034b50)
            throw new Exception("Неверный заголовок");
        in.readFully(new byte[u16(header, 26) + u16(header, 28)]);
        byte[] packed = new byte[entry.compressedSize];
        in.readFully(packed);
        if (entry.method == 0)
            return packed;
        if (entry.method != 8)
            throw new Exception("Метод сжатия " + entry.method);

        byte[] out = new byte[entry.size];
        InputStream inflater = new InflaterInputStream(new ByteArrayInputStream(packed), new Inflater(), entry.size);
        int done = 0;
        int n;
        while (done < out.length && (n = inflater.read(out, done, out.length - done)) > 0) {
            done += n;
        }
        if (done < out.length)
            throw new Exception("Ошибка данных");
        return out;
    }

    /**
     * The first run lists the archive; a run over queued entries extracts them in archive order
     * under the current folder.
     */
    protected void onLoaded(Vector items) {
        listOrExtract(items, "Ошибка CRC");
    }

    /** The entry is read whole, its CRC-32 checked, then written even when the CRC differs. */
    protected boolean extract(ArchiveEntry entry, String baseDir) throws Exception {
        byte[] bytes = read(entry);
        Crc32Checksum crc = new Crc32Checksum();
        crc.update(bytes, 0, bytes.length);
        ensureDirs(baseDir, entry.name);
        FileIo.writeFile(baseDir + entry.name, bytes, 0, bytes.length);
        return (int) crc.getValue() == entry.crc;
    }
}
