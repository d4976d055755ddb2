package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RAR 1.5-4.x browser: the block headers give the entries, each entry is copied when stored or
 * unpacked by RarDecoder. A solid entry is unpacked after the entries before it.
 */
public final class RarBrowser extends ArchiveBrowser {

    private RarDecoder decoder;
    /* index in pending of the entry the decoder would unpack next without starting over */
    private int decoded = -1;

    /** A RAR held in memory, opened from inside another archive. */
    public RarBrowser(ArchiveBrowser parent, String name, byte[] data) {
        super(parent.host, name);
        this.parent = parent;
        this.data = data;
        this.fromFile = false;
        this.rootName = name;
        readHeaders();
    }

    /** A RAR file in the current folder. */
    public RarBrowser(chen.MidletHost host, String name) {
        super(host, name);
        this.archiveName = "file:///" + chen.MidletHost.currDirName + name;
        this.fromFile = true;
        this.rootName = name;
        readHeaders();
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    /**
     * Walks the blocks after the marker; every file header becomes a RarFileHeader in pending, in
     * archive order.
     */
    private void readHeaders() {
        entries = new Hashtable();
        pending = new Vector();
        try {
            byte[] head = new byte[7];
            new DataInputStream(getStream(0)).readFully(head);
            if (u16(head, 0) != 0x6152 || u16(head, 2) != 0x2172 || u16(head, 4) != 0x071a
                    || head[6] != 0) {
                chen.MidletHost.show.showMessage("Ошибка", "Не RAR-архив");
                return;
            }
            int offset = 7;
            while (true) {
                DataInputStream in = new DataInputStream(getStream(offset));
                if (in.read(head, 0, 7) < 7)
                    break;
                int type = head[2] & 0xff;
                int flags = u16(head, 3);
                int size = u16(head, 5);
                if (size < 7)
                    break;
                byte[] block = new byte[size];
                System.arraycopy(head, 0, block, 0, 7);
                in.readFully(block, 7, size - 7);
                int packed = (flags & 0x8000) != 0 && size >= 11 ? ByteArrays.readInt(block, 7) : 0;
                if (type == 0x74) {
                    RarFileHeader member = new RarFileHeader();
                    member.offset = offset;
                    member.flags = flags;
                    member.compressedSize = packed;
                    member.size = ByteArrays.readInt(block, 11);
                    member.crc = ByteArrays.readInt(block, 16);
                    member.time = ByteArrays.readInt(block, 20);
                    member.unpackVersion = block[24];
                    member.method = block[25] & 0xff;
                    member.headerSize = (short) size;
                    int nameSize = u16(block, 26);
                    int nameStart = (flags & 0x100) != 0 ? 40 : 32;
                    member.name = decodeName(block, nameStart, nameSize, (flags & 0x200) != 0)
                            .replace('\\', '/');
                    if (member.hasDirectoryFlag())
                        member.name += "/";
                    pending.addElement(member);
                } else if (type == 0x7b) {
                    break;
                }
                offset += size + packed;
            }
        } catch (Exception e) {
            chen.MidletHost.show.showMessage("Ошибка", e.toString());
        }
    }

    /**
     * A name is UTF-8, or with the Unicode flag an OEM name, a zero byte and the Unicode name
     * packed against the OEM bytes.
     */
    private static String decodeName(byte[] b, int start, int size, boolean unicode) throws Exception {
        int oem = 0;
        while (oem < size && b[start + oem] != 0) {
            oem++;
        }
        if (!unicode || oem == size)
            return new String(b, start, oem, "UTF-8");
        StringBuffer name = new StringBuffer();
        int p = start + oem + 1;
        int end = start + size;
        int high = b[p++] & 0xff;
        int flags = 0;
        int flagBits = 0;
        while (p < end) {
            if (flagBits == 0) {
                flags = b[p++] & 0xff;
                flagBits = 8;
            }
            switch (flags >> 6) {
                case 0:
                    name.append((char) (b[p++] & 0xff));
                    break;
                case 1:
                    name.append((char) ((b[p++] & 0xff) + (high << 8)));
                    break;
                case 2:
                    name.append((char) u16(b, p));
                    p += 2;
                    break;
                default:
                    int length = b[p++] & 0xff;
                    int pos = name.length();
                    if ((length & 0x80) != 0) {
                        int correction = b[p++];
                        for (length = (length & 0x7f) + 2; length > 0 && pos < oem; length--, pos++) {
                            name.append((char) (((b[start + pos] + correction) & 0xff) + (high << 8)));
                        }
                    } else {
                        for (length += 2; length > 0 && pos < oem; length--, pos++) {
                            name.append((char) (b[start + pos] & 0xff));
                        }
                    }
            }
            flags = (flags << 2) & 0xff;
            flagBits -= 2;
        }
        return name.toString();
    }

    /** Called when the archive is left: the open stream is closed and the window freed. */
    public void closeArchive() {
        closeStream();
        decoder = null;
    }

    public byte[] readEntry(String name) {
        RarFileHeader member = (RarFileHeader) entries.get(path + name);
        if (member == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(member.size);
            read(member, out);
            return out.toByteArray();
        } catch (Throwable e) {
            chen.MidletHost.show.showMessage("Ошибка", name + "\n" + e.toString());
            return null;
        }
    }

    /**
     * Writes the entry to out and checks its CRC. A solid entry needs the entries before it
     * unpacked first, back to the last one that is not solid; their output is dropped.
     */
    private void read(RarFileHeader member, OutputStream out) throws Exception {
        if ((member.flags & 0x04) != 0)
            throw new Exception("Архив зашифрован");
        int index = pending.indexOf(member);
        int start = index;
        if (member.method != 0x30) {
            while (start > 0 && member.isSolid() && start != decoded) {
                member = (RarFileHeader) pending.elementAt(--start);
            }
        }
        for (int i = start; i <= index; i++) {
            member = (RarFileHeader) pending.elementAt(i);
            if (member.hasDirectoryFlag())
                continue;
            RarEntryStream stream = new RarEntryStream();
            InputStream in = getStream(member.offset + (member.headerSize & 0xffff));
            stream.init(i == index ? out : null, member, false, in);
            if (member.method == 0x30) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer, 0, buffer.length)) > 0) {
                    stream.write(buffer, 0, n);
                }
            } else {
                if (decoder == null)
                    decoder = new RarDecoder();
                decoded = -1;
                decoder.unpack(stream, member.unpackVersion & 0xff, member.size, member.isSolid());
                decoded = i + 1;
            }
            if (i == index && ~stream.getOutputChecksum() != member.crc)
                throw new Exception("Ошибка CRC");
        }
    }

    /**
     * The first run lists the archive; a run over queued entries extracts them in archive order
     * under the current folder.
     */
    protected void onLoaded(Vector items) {
        listOrExtract(items, "Ошибка");
    }

    /** The entry is unpacked straight into its file; read throws on a CRC mismatch. */
    protected boolean extract(ArchiveEntry entry, String baseDir) throws Exception {
        ensureDirs(baseDir, entry.name);
        OutputStream out = FileIo.openOutput(baseDir + entry.name);
        try {
            read((RarFileHeader) entry, out);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
        return true;
    }
}
