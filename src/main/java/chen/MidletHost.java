package chen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.editor.EditorMenu;
import unnamed.ArchiveBrowser;
import unnamed.BytecodeProcessor;
import unnamed.CodeReader;
import unnamed.CalculatorForm;
import unnamed.ColorSettingsScreen;
import unnamed.DataScreen;
import unnamed.FileBrowserCallback;
import unnamed.FileIo;
import unnamed.ListPage;
import unnamed.LittleEndianWriter;
import unnamed.MemorySettings;
import unnamed.MessageCanvas;
import unnamed.PagedListScreen;
import unnamed.PopupMenu;
import unnamed.ProgressBar;
import unnamed.RarBrowser;
import unnamed.TextViewer;
import unnamed.Vocabulary;
import unnamed.ZipBrowser;
import unnamed.ZipWriter;

/**
 * The MIDlet: a file manager over the JSR-75 roots. It builds the shared MessageCanvas, the file
 * list and its menu, and answers the list's select, delete, back and refresh.
 */
public class MidletHost extends MIDlet implements FileBrowserCallback {
    /**
     * Set once, in startApp; a non-null value marks startup as done.
     */
    public static Display display;
    public static MessageCanvas show;
    public static PagedListScreen browser;
    /** The folder shown, as a URL tail such as "c/dir/"; empty for the list of roots. */
    public static String currDirName = "";
    public static boolean ready;
    /**
     * The running instance, used by static code to reach the instance callbacks and
     * notifyDestroyed.
     */
    static MidletHost host;

    /** True while the list shows the inside of an archive, the one archive browses. */
    public static boolean inArchive;
    public static ArchiveBrowser archive;

    /**
     * Positions must match the case numbers in menuAction; inserting an item shifts every later
     * case.
     */
    static final String[] MENU = {
        "Открыть", "Hex-редактор", "Отметить", "Записи RMS", "Калькулятор", "Словарь",
        "Настр. цвета", "Настр. памяти", "Поворот экрана", "Упаковать в ZIP", "Текстовый редактор",
        "Инфо", "Извлечь", "Декомпилировать", "Байт-код", "Выход"
    };

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from pause, so this check keeps a resume
        // from rebuilding the screens and resetting the list.
        if (display != null)
            return;
        host = this;
        display = Display.getDisplay(this);
        // FileIo's connection tables must exist before list below touches any file.
        FileIo.readConnections = new Hashtable();
        FileIo.writeConnections = new Hashtable();
        loadSetting();
        MemorySettings.applyStoredSettings();
        // Slots 0 to 12 share one image, slot 13 gets another and slot 14 stays null. If a
        // resource is missing, the empty catch leaves the remaining slots null.
        PagedListScreen.icons = new Image[15];
        try {
            Image blank = Image.createImage("/chen/i");
            for (int i = 0; i < 13; i++)
                PagedListScreen.icons[i] = blank;
            PagedListScreen.icons[13] = Image.createImage("/chen/m");
        } catch (Exception e) {
        }
        show = new MessageCanvas();
        browser = new PagedListScreen(new ListPage("Файлы"), this);
        browser.numberColumn = 16;
        // Routes a menu activation to menuAction with the index of the chosen item.
        PopupMenu menu = new PopupMenu() {
            public void activate() {
                menuAction(selected);
            }
        };
        menu.items = MENU;
        menu.itemCount = MENU.length;
        menu.width = unnamed.BufferedScreen.width * 3 / 4;
        browser.menu = menu;
        // currDirName starts empty, so the first screen lists the roots.
        list(currDirName);
        display.setCurrent(show);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void menuAction(int item) {
        // Read before the switch; it is null for the up-entry, so each case that needs a file
        // checks it.
        String name = selectedName();
        switch (item) {
        case 0:
            host.select();
            break;
        case 1:
            if (name != null && !name.endsWith("/")) {
                if (inArchive)
                    archive.viewFile(name);
                else
                    openHex(name);
            }
            break;
        case 2:
            browser.enableMarking();
            break;
        case 3:
            new DataScreen();
            break;
        case 4:
            display.setCurrent(new CalculatorForm().calcForm);
            break;
        case 5:
            new Vocabulary(browser);
            break;
        case 6:
            new ColorSettingsScreen(browser);
            break;
        case 7:
            new MemorySettings();
            break;
        case 8:
            show.rotate();
            break;
        case 9:
            pack();
            break;
        case 10:
            new EditorMenu().showMenu(-1);
            break;
        case 11:
            if (inArchive && name != null)
                archive.showInfo(name);
            break;
        case 12:
            if (inArchive)
                extract(name);
            break;
        case 13:
            if (name != null && !name.endsWith("/"))
                decompile(name, false);
            break;
        case 14:
            if (name != null && !name.endsWith("/"))
                decompile(name, true);
            break;
        case 15:
            host.notifyDestroyed();
            break;
        }
    }

    /** The name of the selected row, or null for the up-entry. */
    static String selectedName() {
        // The page index is the cursor minus one; any index below 1 yields null.
        int i = browser.cursor - 1;
        return i < 1 ? null : browser.getItem(i);
    }

    /** Reads a file of the folder shown; null, after a message, when it can't be read. */
    static byte[] read(String name) {
        String url = "file:///" + currDirName + name;
        byte[] data = FileIo.readFile(url, 0, 0);
        // The emulator reads a removed file as empty, so its absence is asked too.
        if (data == null || !FileIo.openConnection(url).exists()) {
            show.showMessage("Ошибка", "Не удалось открыть " + name);
            return null;
        }
        return data;
    }

    static void openHex(String name) {
        byte[] data = read(name);
        if (data != null)
            ArchiveBrowser.view(data, name, 0);
    }

    /**
     * Writes the decompiled source "<Name>.java", or the bytecode listing "<Name>.txt", of the
     * selected class file, or class entry of the archive shown, into the current folder and shows it.
     */
    static void decompile(String name, boolean listing) {
        // Class bytes come from the open archive's entry or from the folder shown.
        byte[] data = inArchive ? archive.readEntry(name) : read(name);
        if (data == null)
            return;
        // Drops the path and the last extension, so "a/b/Foo.class" becomes "Foo"; a name whose
        // only dot is at index 0 keeps it.
        String className = name.substring(name.lastIndexOf('/') + 1);
        if (className.lastIndexOf('.') > 0)
            className = className.substring(0, className.lastIndexOf('.'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (listing)
                CodeReader.list(data, out);
            else
                new BytecodeProcessor(className, false, false).process(data, true, out);
        } catch (Exception e) {
            // A failure clears any partial output, so the empty check below covers both errors and
            // empty results.
            out.reset();
        }
        if (out.size() == 0) {
            show.showMessage("Ошибка", "Не удалось прочитать класс " + name);
            return;
        }
        String file = className + (listing ? ".txt" : ".java");
        byte[] text = out.toByteArray();
        // The file is always written under currDirName, even when the class came from an archive;
        // the viewer opens only if the write succeeds.
        if (FileIo.writeFile("file:///" + currDirName + file, text, 0, 0))
            new TextViewer(text, file);
    }

    /** Extracts the marked entries, or else the selected one, into the current folder. */
    static void extract(String name) {
        // Marked rows take precedence over the selected name; with neither, nothing happens.
        int[] marked = browser.getMarkedIndices();
        String[] paths;
        if (marked != null) {
            paths = new String[marked.length];
            for (int i = 0; i < marked.length; i++)
                paths[i] = browser.getItem(marked[i]);
        } else if (name != null) {
            paths = new String[] {name};
        } else {
            return;
        }
        archive.openPaths(paths);
    }

    /** Opens a file by its type, as ArchiveBrowser.openFile does; any other type opens in the hex editor. */
    static void openFile(String name) {
        // The type is an extension hash code. Two codes open a ZipBrowser and one opens a
        // RarBrowser, each run on a new thread. Any other type reads the whole file and passes it
        // to ArchiveBrowser.view together with its code.
        int type = fileType(name);
        switch (type) {
        case 104987:
        case 120609:
            archive = new ZipBrowser(host, name);
            inArchive = true;
            new Thread(archive).start();
            return;
        case 112675:
            archive = new RarBrowser(host, name);
            inArchive = true;
            new Thread(archive).start();
            return;
        default:
            byte[] data = read(name);
            if (data != null)
                ArchiveBrowser.view(data, name, type);
        }
    }

    /**
     * Packs the marked files of the folder shown, or the selected file, into a deflated
     * "<first name>.zip" there; the work runs on its own thread under the progress overlay.
     */
    static void pack() {
        final Vector names = new Vector();
        int[] marked = browser.getMarkedIndices();
        if (marked == null) {
            // This may add null for the up-entry; the filter below removes it.
            names.addElement(selectedName());
        } else {
            // Marked rows are added last to first, so names starts with the last marked row.
            for (int i = marked.length - 1; i >= 0; i--)
                names.addElement(browser.getItem(marked[i]));
        }
        // Walks backwards so each removal shifts only entries that have already been checked.
        for (int i = names.size() - 1; i >= 0; i--) {
            String n = (String) names.elementAt(i);
            if (n == null || n.endsWith("/"))
                names.removeElementAt(i);
        }
        // Nothing is packed from the list of roots or from inside an archive.
        if (names.isEmpty() || inArchive || currDirName.length() == 0)
            return;
        final String dir = "file:///" + currDirName;
        String first = (String) names.elementAt(0);
        // Example: for {"a.txt", "a.zip"}, "a.txt" becomes "a.zip", which is already being packed,
        // so "a.txt.zip" is used instead.
        String zipName = (first.lastIndexOf('.') > 0 ? first.substring(0, first.lastIndexOf('.')) : first) + ".zip";
        if (names.contains(zipName))
            zipName = first + ".zip";
        final String zipUrl = dir + zipName;
        new Thread() {
            public void run() {
                ProgressBar bar = null;
                OutputStream out = null;
                try {
                    long total = 0;
                    // The total of all sizes sets up the bar; the loop below resets the total for
                    // each file, so the bar then tracks one file at a time.
                    for (int i = 0; i < names.size(); i++)
                        total += FileIo.openConnection(dir + names.elementAt(i)).fileSize();
                    bar = new ProgressBar(zipUrl.substring(dir.length()), total, true);
                    // Publishing the bar lets the canvas draw the progress overlay while this
                    // thread works.
                    MessageCanvas.progress = bar;
                    out = FileIo.openOutput(zipUrl);
                    // A null stream ends the run quietly; finally still stops the bar.
                    if (out == null)
                        return;
                    ZipWriter zip = new ZipWriter(new LittleEndianWriter(out), 6);
                    zip.setMethod(8);
                    zip.setLevel(6);
                    byte[] buf = new byte[10240];
                    for (int i = 0; i < names.size(); i++) {
                        String name = (String) names.elementAt(i);
                        bar.setTotal(FileIo.openConnection(dir + name).fileSize());
                        bar.setTitleProgress(name, 0);
                        zip.newEntry(name);
                        InputStream in = FileIo.openInput(dir + name);
                        long done = 0;
                        int n;
                        // Copies in 10240-byte chunks until read returns 0 or less, updating the
                        // bar after each chunk.
                        while ((n = in.read(buf)) > 0) {
                            zip.write(buf, 0, n);
                            done += n;
                            bar.setTitleProgress(name, done);
                        }
                        in.close();
                    }
                    zip.finish();
                    zip.close();
                } catch (Exception e) {
                    // The write connection is kept for the next write to this file, so its stream
                    // is closed here too.
                    try { out.close(); } catch (Exception x) {}
                    show.showMessage("Ошибка", e.toString());
                } finally {
                    // bar is still null when a size lookup fails before the bar is created.
                    if (bar != null)
                        bar.stop();
                    show.repaint();
                }
            }
        }.start();
    }

    /** Lists the roots when dir is empty, otherwise the folder, folders first. */
    static void list(String dir) {
        // Names are gathered first, so on failure the list and currDirName keep showing the old
        // folder.
        Vector names = new Vector();
        try {
            Enumeration e;
            if (dir.length() == 0) {
                e = FileSystemRegistry.listRoots();
            } else {
                FileConnection fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
                // The true argument makes the listing include hidden files.
                e = fc.list("*", true);
                fc.close();
            }
            while (e.hasMoreElements())
                names.addElement(e.nextElement());
        } catch (Exception ex) {
            show.showMessage("Ошибка", ex.toString());
            return;
        }
        // The folder is recorded only after its listing has succeeded.
        currDirName = dir;
        browser.setFocus(false);
        browser.row = browser.cursor = 1;
        browser.insertItem("..", 2);
        browser.setTitle(dir.length() == 0 ? "Файлы" : dir);
        // Goes through host because addNames is an instance method.
        host.addNames(names.elements(), false);
    }

    /** Fills the list page with names, folders first, each run sorted. */
    public void addNames(Enumeration names, boolean flag) {
        Vector files = new Vector();
        while (names.hasMoreElements()) {
            String n = (String) names.nextElement();
            // Folders are inserted as they come; files are held back and inserted after every
            // folder.
            if (n.endsWith("/"))
                browser.insertItem(n, 5);
            else
                files.addElement(n);
        }
        // The page size at this point marks the split between folders and files.
        int folders = browser.getPage().size;
        for (int i = 0; i < files.size(); i++)
            browser.insertItem((String) files.elementAt(i), 0);
        // Sorting each run on its own keeps folders ahead of files; starting at 1 leaves the first
        // entry out of the sort.
        browser.sortRange(1, folders);
        browser.sortRange(folders, browser.getPage().size);
        show.repaint();
    }

    public void select() {
        String name = selectedName();
        // Inside an archive, a null name moves up within the archive rather than up a folder.
        if (inArchive) {
            if (name == null)
                archive.goBack();
            else
                archive.openFile(name);
            show.repaint();
        } else if (name == null) {
            back();
        } else if (name.endsWith("/")) {
            list(currDirName + name);
        } else {
            openFile(name);
        }
    }

    public boolean delete(int index) {
        // Refuses the first row, the list of roots, and archive entries.
        if (index < 1 || currDirName.length() == 0 || inArchive)
            return false;
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + currDirName + browser.getItem(index));
            fc.delete();
            fc.close();
            return true;
        } catch (Exception e) {
            show.showMessage("Ошибка", e.toString());
            return false;
        }
    }

    public void back() {
        if (inArchive) {
            archive.goBack();
            show.repaint();
            return;
        }
        // At the roots there is nothing above, so back does nothing.
        if (currDirName.length() == 0)
            return;
        // Finds the slash before the trailing one. "c/dir/" gives cut 1 and then "c/"; "c/" gives
        // cut -1 and then the empty string, which is the list of roots.
        int cut = currDirName.lastIndexOf('/', currDirName.length() - 2);
        list(currDirName.substring(0, cut + 1));
    }

    public void fresh() {
        if (inArchive)
            archive.refresh();
        else
            list(currDirName);
    }

    /**
     * Adds an archive path to the folder tree: each folder is a key ending in "/" whose value is
     * the folder's own table, and the file name is a key of the last one.
     */
    public static void addToTree(String name, Hashtable tree) {
        int start = 0;
        int slash;
        while ((slash = name.indexOf('/', start)) >= 0) {
            // Keys keep their trailing slash. "a/b/x.txt" adds "a/", then "b/" inside it, then
            // "x.txt" mapped to the full path.
            String folder = name.substring(start, slash + 1);
            Hashtable child = (Hashtable) tree.get(folder);
            if (child == null) {
                child = new Hashtable();
                tree.put(folder, child);
            }
            tree = child;
            start = slash + 1;
        }
        // A path ending in "/" adds only its folders.
        if (start < name.length())
            tree.put(name.substring(start), name);
    }

    /** The lower-case extension's hash code; 0 when the name has none. */
    public static int fileType(String name) {
        int dot = name.lastIndexOf('.');
        // Lower-casing gives "A.ZIP" and "a.zip" the same code.
        return dot < 0 ? 0 : name.substring(dot + 1).toLowerCase().hashCode();
    }

    public static String showSize(long size) {
        // One decimal digit, truncated: 1536 gives 1 and 512 * 10 / 1024 = 5, so "1.5 КБ".
        if (size < 1024)
            return size + " Б\n";
        if (size < 1024 * 1024)
            return size / 1024 + "." + size % 1024 * 10 / 1024 + " КБ\n";
        return size / 1048576 + "." + size % 1048576 * 10 / 1048576 + " МБ\n";
    }

    /** Formats an MS-DOS packed date and time. */
    public static String getTime(long time) {
        // Bits 16–20 hold the day, 21–24 the month and 25–31 the years since 1980. Bits 11–15 hold
        // the hour, 5–10 the minute and 0–4 the seconds divided by two, hence the doubling.
        return two(time >> 16 & 31) + "." + two(time >> 21 & 15) + "." + ((time >> 25 & 127) + 1980) + " "
            + two(time >> 11 & 31) + ":" + two(time >> 5 & 63) + ":" + two((time & 31) * 2);
    }

    private static String two(long v) {
        return v < 10 ? "0" + v : "" + v;
    }

    public static String showTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    /** A file just written at url joins the list when its folder is the one shown. */
    public static void append(String url) {
        // Searching from before the last character keeps a folder URL's trailing slash in name.
        String name = url.substring(url.lastIndexOf('/', url.length() - 2) + 1);
        // While an archive is shown the list holds its entries, not the folder's files.
        if (browser == null || inArchive || !url.equals("file:///" + currDirName + name))
            return;
        ListPage page = browser.getPage();
        // A name already listed is not added twice; index 0 is skipped.
        for (int i = 1; i < page.size; i++)
            if (name.equals(page.names[i]))
                return;
        browser.insertItem(name, 0);
    }

    /** Keeps the four list colours in the RMS store "chen.cfg". */
    public static void saveSetting() {
        // The layout is three big-endian RGB bytes per colour, in the order background, text,
        // cursor, header; loadSetting reads the same layout.
        byte[] b = new byte[12];
        int[] c = {
            PagedListScreen.colorBackground, PagedListScreen.colorText,
            PagedListScreen.colorCursor, PagedListScreen.colorHeader
        };
        for (int i = 0; i < 4; i++) {
            b[i * 3] = (byte) (c[i] >> 16);
            b[i * 3 + 1] = (byte) (c[i] >> 8);
            b[i * 3 + 2] = (byte) c[i];
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("chen.cfg", true);
            // The store holds one record: the first save adds record 1, and later saves overwrite
            // it.
            if (rs.getNumRecords() == 0)
                rs.addRecord(b, 0, b.length);
            else
                rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            show.showMessage("Ошибка", e.toString());
        }
    }

    static void loadSetting() {
        // Defaults come first, so a missing store or record leaves them in place when the
        // exception is swallowed.
        PagedListScreen.colorBackground = 0xFFFFFF;
        PagedListScreen.colorText = 0x000000;
        PagedListScreen.colorCursor = 0x9CC3E6;
        PagedListScreen.colorHeader = 0x3A6EA5;
        try {
            RecordStore rs = RecordStore.openRecordStore("chen.cfg", false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            // Reassembles each colour from the three bytes written by saveSetting, masking away
            // sign extension.
            PagedListScreen.colorBackground = (b[0] & 255) << 16 | (b[1] & 255) << 8 | b[2] & 255;
            PagedListScreen.colorText = (b[3] & 255) << 16 | (b[4] & 255) << 8 | b[5] & 255;
            PagedListScreen.colorCursor = (b[6] & 255) << 16 | (b[7] & 255) << 8 | b[8] & 255;
            PagedListScreen.colorHeader = (b[9] & 255) << 16 | (b[10] & 255) << 8 | b[11] & 255;
        } catch (Exception e) {
        }
    }
}
