/*
 * Wraps the platform FileConnection API for whole-file and ranged reads, opening streams, making
 * directories and writing files, and reports failures through MidletHost while returning null or
 * false. Connections are cached per path in two tables, one for read-only and one for read-write
 * access, and are never closed here. Both tables must be assigned before any method is called.
 * Writes go through openOutput, which recreates the file, and jar or jad targets are written under
 * a temporary name and then renamed.
 */
package unnamed;

import chen.MidletHost;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileIo {
    public static Hashtable readConnections;
    public static Hashtable writeConnections;

    /**
     * Returns length bytes starting at offset, an empty array for an empty file, or null on any
     * failure.
     */
    public static byte[] readFile(String path, int offset, int length) {
        FileConnection connection;
        int fileSize;
        try {
            if ((connection = openConnection(path)) == null) {
                MidletHost.ready = true;
                return null;
            }

            fileSize = (int)connection.fileSize();
            if (fileSize == 0) {
                return new byte[0];
            }
        } catch (Exception e) {
            return null;
        }

        // A length of zero or less, or one past the file size, means the rest of the file: size
        // 100 and offset 30 give 70.
        if (length <= 0 || length > fileSize) {
            length = fileSize - offset;
        }

        // An offset outside the file or a computed length of zero or less returns null; a range
        // that passes the end, such as offset 30 with length 80 in 100 bytes, makes readFully
        // fail, which also returns null.
        if (length > 0 && offset < fileSize && offset >= 0) {
            DataInputStream stream = null;
            try {
                byte[] data;
                try {
                    data = new byte[length];
                } catch (OutOfMemoryError e) {
                    return null;
                }

                stream = connection.openDataInputStream();
                byte[] skipBuffer;
                int chunk;
                // Skip the bytes before the offset
                if (offset > 0) {
                    // When the offset fits in the result array, the skipped bytes are read into it
                    // and later overwritten by the final read.
                    if (length >= offset) {
                        stream.readFully(data, 0, offset);
                    } else {
                        // Otherwise bytes are discarded in chunks of at most 40960, reusing data
                        // when it is that large: offset 100000 with length 100 reads 40960, 40960
                        // and 18080 bytes into a new 40960-byte buffer.
                        if (length >= 40960) {
                            skipBuffer = data;
                        } else {
                            skipBuffer = new byte[Math.min(offset, 40960)];
                        }

                        for(; offset > 0; offset -= chunk) {
                            chunk = Math.min(offset, 40960);
                            stream.readFully(skipBuffer, 0, chunk);
                        }
                    }
                }

                stream.readFully(data);
                stream.close();
                return data;
            } catch (Exception e) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A file that does not exist gives null without a message.
     */
    public static InputStream openInput(String path) {
        try {
            FileConnection connection;
            if ((connection = openConnection(path)) != null && connection.exists()) {
                return connection.openInputStream();
            }
        } catch (Exception e) {
            MidletHost.show.showMessage("Ошибка", e.toString());
        }

        return null;
    }

    public static FileConnection openConnection(String path) {
        try {
            if (readConnections.containsKey(path)) {
                return (FileConnection)readConnections.get(path);
            } else {
                FileConnection connection;
                if ((connection = (FileConnection)Connector.open(path, Connector.READ)) != null) {
                    readConnections.put(path, connection);
                }

                return connection;
            }
        } catch (SecurityException e) {
            MidletHost.show.showMessage("Ошибка разрешения", e.toString());
        } catch (Throwable e) {
            MidletHost.show.showMessage("Ошибка", e.toString());
        }

        return null;
    }

    public static FileConnection openWriteConnection(String path) {
        try {
            // A cached write connection is reused only while its URL still matches (a rename changes it).
            if (writeConnections.containsKey(path) && ((FileConnection)writeConnections.get(path)).getURL().equals(path)) {
                return (FileConnection)writeConnections.get(path);
            } else {
                FileConnection connection;
                if ((connection = (FileConnection)Connector.open(path, Connector.READ_WRITE)) != null) {
                    writeConnections.put(path, connection);
                }

                return connection;
            }
        } catch (SecurityException e) {
            MidletHost.show.showMessage("Ошибка разрешения", e.toString());
        } catch (Exception e) {
            MidletHost.show.showMessage("Ошибка", e.toString());
        }

        return null;
    }

    public static OutputStream openOutput(String path) {
        try {
            FileConnection connection = openWriteConnection(path);

            try {
                // Deleting first truncates any existing file; a failure here, such as for a file
                // that is not there, is ignored.
                connection.delete();
            } catch (Exception e) {
            }

            try {
                // MidletHost.append is told of the path only when creation succeeds.
                connection.create();
                MidletHost.append(path);
            } catch (Exception e) {
            }

            // If no connection could be opened, the calls above fail silently and this one lands
            // in the outer catch, returning null.
            return connection.openOutputStream();
        } catch (Exception e) {
            MidletHost.show.showMessage("Ошибка", e.toString());
            return null;
        }
    }

    public static void makeDirectory(String path) {
        try {
            openWriteConnection(path).mkdir();
        } catch (IOException e) {
        }

    }

    public static boolean writeFile(String path, byte[] data, int offset, int length) {
        String original = null;
        // No data counts as success, and nothing is written.
        if (data == null) {
            return true;
        } else {
            // Jar and jad files are written under a name ending in "d" and renamed afterwards
            if (path.toLowerCase().endsWith(".jar") || path.toLowerCase().endsWith(".jad")) {
                original = path;
                path = path + "d";
            }

            try {
                OutputStream stream;
                if ((stream = openOutput(path)) == null) {
                    return false;
                } else {
                    // A length of zero or less writes the rest of the array: 50 bytes from offset
                    // 10 writes 40.
                    if (length <= 0) {
                        length = data.length - offset;
                    }

                    stream.write(data, offset, length);
                    stream.flush();
                    stream.close();
                    if (original != null) {
                        // After the stream closes, the temporary file takes the last path segment
                        // of the original: dir/app.jar is written as dir/app.jard and renamed to
                        // app.jar.
                        openWriteConnection(path).rename(original.substring(original.lastIndexOf('/') + 1));
                    }

                    return true;
                }
            } catch (Exception e) {
                MidletHost.show.showMessage("Ошибка", e.toString());
                return false;
            }
        }
    }
}
