/*
 * Browses an archive's entries as a folder tree in the host's list browser, and opens or extracts
 * them. Subclasses read, extract and close entries. The first run lists the entries loaded into
 * pending, putting files into entries and their names into dirTree, which listDir walks for each
 * folder shown. openPaths queues the chosen names, expanding folders, and a new thread extracts
 * them in offset order through listOrExtract. goBack climbs one folder per call; at the root it
 * restores the saved browser page and returns control to the parent browser or the host.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ArchiveBrowser implements Runnable {

    protected String path;
    protected String archiveName;
    protected String rootName;
    /**
     * Files only, keyed by their full name inside the archive; directory entries are never put
     * here.
     */
    protected Hashtable entries;
    protected SeekableStream currentStream;
    protected boolean fromQueue;
    /**
     * Static and keyed by the full folder URL, so a folder made once is not created twice.
     */
    public static Hashtable createdDirs = new Hashtable();
    private boolean firstLoad;
    protected chen.MidletHost host;
    byte[] data;
    private String savedTitle;
    private ListPage savedBrowserState;
    /**
     * Browser of the enclosing archive when this one was opened from inside another; goBack hands
     * MidletHost.archive back to it at the root.
     */
    protected ArchiveBrowser parent;
    Vector pending;
    private Vector queue;
    boolean active;
    /**
     * Chooses whether getStream reads from the data array or reopens the archive file named by
     * archiveName.
     */
    boolean fromFile;
    /**
     * Nested tables, one per folder, keyed by segment names that end in '/'; walked by listDir and
     * cleared when the root is left.
     */
    private Hashtable dirTree;
    int scratchSlot;

    /**
     * The browser's current page and title are saved here so goBack can restore them at the root;
     * without a host the screen is left untouched.
     */
    ArchiveBrowser(chen.MidletHost host, String displayName) {
        this.path = "";
        this.firstLoad = true;
        this.active = true;

        if (host != null) {
            this.host = host;
            this.savedBrowserState = chen.MidletHost.browser.getPage();
            this.savedTitle = chen.MidletHost.browser.title;
            chen.MidletHost.browser.setPage(new ListPage(displayName));
            chen.MidletHost.browser.row = 1;
            chen.MidletHost.browser.cursor = 1;
        }
        this.dirTree = new Hashtable();
    }

    // ---- navigation API ----

    public final void openPath(String path) {
        openPaths(new String[]{path});
    }

    public abstract void closeArchive();

    public abstract byte[] readEntry(String name);

    public final void goBack() {
        // At the root, leaving closes the archive and drops data, dirTree, entries and pending, so
        // these fields are null afterwards.
        if (path.equals("")) {
            if (host != null) {
                chen.MidletHost.browser.setPage(savedBrowserState);
                chen.MidletHost.browser.setTitle(savedTitle);
            }
            data = null;
            dirTree.clear();
            dirTree = null;
            entries.clear();
            entries = null;
            pending.removeAllElements();
            pending = null;
            closeArchive();
            if (parent != null) {
                chen.MidletHost.archive = parent;
                return;
            }
            chen.MidletHost.inArchive = false;
            // Files extracted while the archive was shown join the folder's list.
            if (host != null)
                host.fresh();
            return;
        }
        // Cuts the last folder segment, e.g. "a/b/" searches for '/' from index 2, finds it at 1
        // and keeps "a/"; "a/" finds none, so the path becomes "" (the root).
        path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        enterDir("");
    }

    public final void refresh() {
        enterDir("");
    }

    public final void viewFile(String name) {
        HexEditor canvas = new HexEditor(
            "file:///" + chen.MidletHost.currDirName + name, chen.MidletHost.browser, false
        );
        canvas.setData(readEntry(name), 0, 0);
        MessageCanvas.listener = canvas;
    }

    /**
     * Makes each folder on the way to filePath under baseDir, e.g. "x/y/z.txt" makes baseDir+"x/"
     * then baseDir+"x/y/"; the final name is never made a folder. A ".." segment ends the walk
     * early.
     */
    public static void ensureDirs(String baseDir, String filePath) {
        StringBuffer accumulated = new StringBuffer();
        while (true) {
            int slashPos = filePath.indexOf("/");
            if (slashPos < 0)
                break;
            if (filePath.substring(0, slashPos).equals(".."))
                return;
            accumulated.append(filePath.substring(0, slashPos + 1));
            // The shared map is checked first, so a folder already made by any browser is not made
            // again.
            if (!createdDirs.containsKey(baseDir + accumulated.toString())) {
                createdDirs.put(baseDir + accumulated.toString(), "/");
                FileIo.makeDirectory(baseDir + accumulated.toString());
            }
            filePath = filePath.substring(slashPos + 1);
        }
    }

    public final void openFile(String name) {
        if (name.endsWith("/")) {
            enterDir(name);
            return;
        }
        byte[] data = readEntry(name);
        if (data == null)
            return;

        // The type codes are taken as they come from fileType; unrecognised ones fall
        // through to the generic file viewer.
        int type = chen.MidletHost.fileType(name);
        // Nested archives get a child browser with this as parent, listed on its own thread; the
        // child stays MidletHost.archive until its goBack returns control here.
        switch (type) {
            case 104987:
            case 120609:
                ZipBrowser handler = new ZipBrowser(this, name, data);
                chen.MidletHost.archive = handler;
                new Thread(handler).start();
                return;

            case 112675:
                RarBrowser rar = new RarBrowser(this, name, data);
                chen.MidletHost.archive = rar;
                new Thread(rar).start();
                return;

            default:
                view(data, name, type);
        }
    }

    /** Shows data in the viewer of its type: text, media, image, else the hex editor. */
    public static void view(byte[] data, String name, int type) {
        switch (type) {
            case 99:
            case 104:
            case 3481:
            case 98723:
            case 104973:
            case 115312:
            case 3254818:
                new TextViewer(data, name);
                return;

            case 3124:
            case 96323:
            case 105577:
            case 108104:
            case 108272:
            case 117484:
            case 117835:
                Thread worker = new Thread(new MediaPlayer(data, name, type, chen.MidletHost.browser));
                worker.start();
                return;

            case 102340:
            case 105441:
            case 108324:
            case 111145:
            case 111207:
                new ImageViewer(data, name, 1).show();
                return;

            default:
                HexEditor viewer = new HexEditor(
                    "file:///" + chen.MidletHost.currDirName + name, chen.MidletHost.browser, false
                );
                viewer.setData(data, 0, 0);
                MessageCanvas.listener = viewer;
                return;
        }
    }

    // ---- Runnable: processes either the pending entries or the queued ones ----

    public void run() {
        // A null queue means no openPaths call, so the pending entries go to onLoaded; without a
        // host, goBack follows at once and, with path still empty, releases everything.
        if (queue == null) {
            // nothing queued: process the pending entries
            fromQueue = false;
            onLoaded(pending);
            if (host == null) {
                goBack();
            }
        } else {
            // entries queued by openPaths()
            fromQueue = true;
            onLoaded(queue);
            // The queue is dropped so a later run without openPaths takes the pending branch
            // again.
            queue.removeAllElements();
            queue = null;
        }
    }

    /**
     * Walks dirTree one segment per '/', e.g. "a/" + "b/" looks up "a/" then "b/" and returns the
     * keys of that folder; an empty path returns the root's keys.
     */
    private Enumeration listDir(String basePath, String dirName) {
        String full = basePath + dirName;
        int segStart = 0;
        Hashtable node = dirTree;
        int len = full.length();
        for (int i = 0; i++ < len; ) {
            if (full.charAt(i - 1) == '/') {
                node = (Hashtable) node.get(full.substring(segStart, i));
                segStart = i;
            }
        }
        return node.keys();
    }

    private void enterDir(String subDir) {
        // Listing uses the old path plus subDir, read before path is extended.
        Enumeration children = listDir(path, subDir);
        path += subDir;
        chen.MidletHost.browser.setFocus(false);
        chen.MidletHost.browser.row = 1;
        chen.MidletHost.browser.cursor = 1;
        chen.MidletHost.browser.insertItem("On a", 2);
        chen.MidletHost.browser.setTitle(path.length() > 0 ? path : rootName);
        host.addNames(children, firstLoad);
    }

    /**
     * Queues every file below a folder, recursing into subfolders with the prefix grown by each
     * folder name; the order follows the tables' key enumeration.
     */
    private void collect(Enumeration e, String prefix) {
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (name.endsWith("/")) {
                collect(listDir(prefix, name), prefix + name);
            } else {
                queue.addElement(entries.get(prefix + name));
            }
        }
    }

    protected abstract void onLoaded(Vector items);

    /**
     * Writes one entry under baseDir; false when it was written but its CRC does not match.
     */
    protected abstract boolean extract(ArchiveEntry entry, String baseDir) throws Exception;

    /**
     * The first run lists the archive; a run over queued entries extracts them in archive order
     * under the current folder, what failed shown under title.
     */
    final void listOrExtract(Vector items, String title) {
        // A plain run with a host only indexes the entries and shows the root listing. Extraction
        // happens for queued runs, or for every entry when there is no host.
        if (!fromQueue && host != null) {
            addEntries(items);
            refresh();
            return;
        }
        int n = items.size();
        if (n == 0)
            return;
        // The extra cell at index n is the scratch slot for sortEntries, outside the sorted range
        // 0..n-1.
        ArchiveEntry[] list = new ArchiveEntry[n + 1];
        items.copyInto(list);
        scratchSlot = n;
        sortEntries(list, 0, n - 1);

        String baseDir = "file:///" + chen.MidletHost.currDirName;
        long total = 0;
        for (int i = 0; i < n; i++) {
            total += list[i].size;
        }
        // Without a host nothing is shown: the whole archive is extracted silently.
        ProgressBar bar = host == null ? null : new ProgressBar("Извлечение", total, false);
        MessageCanvas.progress = bar;
        StringBuffer failed = new StringBuffer();
        long done = 0;
        for (int i = 0; i < n; i++) {
            ArchiveEntry entry = list[i];
            // Directories are skipped, and their size is not added to done.
            if (entry.isDirectory())
                continue;
            if (bar != null)
                bar.setTitleProgress(entry.name, done);
            try {
                // A failed entry is recorded and extraction goes on with the next. A CRC mismatch
                // lists the bare name; an exception adds its text.
                if (!extract(entry, baseDir))
                    failed.append(entry.name).append('\n');
            } catch (Throwable e) {
                failed.append(entry.name).append(": ").append(e.toString()).append('\n');
            }
            // done grows after each file, so the bar shows the bytes of finished files: with sizes
            // 100 and 300, the second file starts at 100 of 400.
            done += entry.size;
        }
        if (bar == null)
            return;
        bar.stop();
        if (failed.length() > 0)
            chen.MidletHost.show.showMessage(title, failed.toString());
        chen.MidletHost.show.repaint();
    }

    public final void openPaths(String[] paths) {
        queue = new Vector();
        // Each name is resolved against the current folder. A folder name is expanded to all files
        // below it; a file is looked up directly in entries.
        for (int i = paths.length - 1; i >= 0; i--) {
            if (paths[i].endsWith("/")) {
                collect(listDir(path, paths[i]), path + paths[i]);
            } else {
                queue.addElement(entries.get(path + paths[i]));
            }
        }
        // Extraction runs on its own thread, where run finds the queue set.
        new Thread(this).start();
    }

    /**
     * Only files are indexed; folders reach dirTree only through the file names passed to
     * addToTree.
     */
    protected final void addEntries(Vector entries) {
        for (int i = 0, n = entries.size(); i < n; i++) {
            ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
            if (!entry.isDirectory()) {
                this.entries.put(entry.name, entry);
                chen.MidletHost.addToTree(entry.name, dirTree);
            }
        }
    }

    /**
     * Quicksort by offset over the inclusive range start..end; list[scratchSlot] is used as a scratch
     * slot, so scratchSlot must index outside that range.
     */
    final void sortEntries(ArchiveEntry[] list, int start, int end) {
        if (end - start < 1)
            return;

        // The pivot list[start] is parked in the scratch slot while its cell is overwritten.
        // Offsets 30,10,50: hi stops at 10, which moves to cell 0; lo and hi meet at 1, where the
        // pivot lands, giving 10,30,50.
        list[scratchSlot] = list[start];
        int lo = start;
        int hi = end;
        int mid = list[start].offset;

        while (lo < hi) {
            while (lo < hi && list[hi].offset >= mid) {
                hi--;
            }
            list[lo] = list[hi];

            while (lo < hi && list[lo].offset <= mid) {
                lo++;
            }
            list[hi] = list[lo];
        }

        list[lo] = list[scratchSlot];
        sortEntries(list, start, lo);
        sortEntries(list, lo + 1, end);
    }

    public final void showInfo(String name) {
        // Looked up by full name, like addEntries, so folders, which have no entry, show nothing.
        ArchiveEntry entry = (ArchiveEntry) entries.get(path + name);
        if (entry == null)
            return;

        StringBuffer info = new StringBuffer();
        info.append("Положение: " + path);
        info.append("\nРазмер файла: ");
        info.append(chen.MidletHost.showSize(entry.size));
        info.append("Сжатый размер: ");
        info.append(chen.MidletHost.showSize(entry.compressedSize));
        info.append("CRC32: 0x" + Integer.toHexString(entry.crc));
        info.append("\nOffset: " + entry.offset);
        info.append("\nВремя: " + chen.MidletHost.getTime(entry.time));
        chen.MidletHost.show.showMessage("Инфо: " + name, info.toString());
    }

    // ---- streaming ----

    final void closeStream() {
        // Close errors are ignored, and the field is cleared either way, so getStream opens a
        // fresh stream next time.
        try {
            if (currentStream != null)
                currentStream.close();
        } catch (Exception e) {
        }
        currentStream = null;
    }

    public final SeekableStream getStream(int offset) throws java.io.IOException {
        try {
            // The open stream is reused when it can seek to offset; a failed seek or any error
            // drops it, and a new one is opened below.
            if (currentStream != null && !currentStream.seekTo(offset)) {
                currentStream.close();
                currentStream = null;
            }
        } catch (Throwable e) {
            currentStream = null;
        }

        if (currentStream != null)
            return currentStream;

        if (!fromFile) {
            // The memory stream's first byte is data[offset], so its position is set to offset to
            // keep positions counted from the archive start.
            currentStream = new SeekableStream(new ByteArrayInputStream(data, offset, data.length - offset));
            currentStream.setPosition(offset);
        } else {
            // From a file, the archive is reopened by name and moved forward to offset.
            currentStream = new SeekableStream(FileIo.openInput(archiveName));
            currentStream.seekTo(offset);
        }
        return currentStream;
    }
}
