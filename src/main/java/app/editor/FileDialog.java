package app.editor;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import chen.MidletHost;
import unnamed.FileIo;

/**
 * Opens files of the phone's file system into buffers and saves buffers back. A buffer's title is
 * its file's URL, so the titles kept in Settings.lastFile reopen the last session.
 */
public final class FileDialog implements CommandListener
{
    private EditorMenu controller;
    private List fileList;          // Folder list.
    private TextBox nameBox;        // File name for save as.
    private String currDir;         // Folder shown, as "c/dir/"; empty for the list of roots.
    private boolean opening;        // Open (true) or save as (false).
    private Command saveCommand;
    private Command okCommand;
    private Command backCommand;

    public FileDialog(EditorMenu controller)
    {
        this.controller = controller;
        currDir = MidletHost.currDirName;
        saveCommand = new Command("Сохранить", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.OK, 0);
        backCommand = new Command("Назад", Command.BACK, 2);
    }

    /**
     * Reopens the files named in Settings.lastFile. Runs inside the EditorMenu constructor, so it
     * shows nothing; a new buffer stands in when none of the files opens.
     */
    public void show()
    {
        String[] titles = StringUtil.split(Settings.lastFile, "\n");
        for (int i = 0; i < titles.length; i++)
            open(titles[i]);
        if (controller.canvas.getBufferCount() == 0)
            controller.canvas.addNewBuffer();
    }

    /**
     * Lists the folder to pick a file to open (true) or to save the current buffer in (false).
     */
    public void show(boolean open)
    {
        opening = open;
        list(currDir);
    }

    /**
     * Saves the current buffer as UTF-8 under the URL title, which becomes its title.
     */
    public void show(String title)
    {
        EditorBuffer buffer = controller.canvas.getCurrentBuffer();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < buffer.lines.size(); i++)
        {
            if (i > 0)
                text.append('\n');
            text.append(buffer.lines.elementAt(i).toString());
        }
        if (FileIo.writeFile(title, StringUtil.toUtf8Bytes(text.toString()), 0, 0))
        {
            buffer.title = title;
            controller.showMenu(-1);
        }
        else alert("Не сохранено: " + title);
    }

    /**
     * Opens the file at url in a new buffer, or selects its buffer when it is open already. The
     * bytes are read as UTF-8, or as GB2312 when they are not valid UTF-8.
     */
    private boolean open(String url)
    {
        if (controller.canvas.selectBufferByTitle(url))
            return true;
        byte[] data = FileIo.readFile(url, 0, 0);
        if (data == null)
            return false;
        String text;
        try
        {
            text = isUtf8(data) ? new String(data, "UTF-8") : new GbToUtf8Converter().convert(data);
        }
        catch (Exception e)
        {
            text = new String(data);
        }
        EditorBuffer buffer = new EditorBuffer(url, false, controller.canvas.visibleLines);
        String[] rows = StringUtil.split(text, "\n");
        buffer.lines.removeAllElements();
        for (int i = 0; i < rows.length; i++)
        {
            String row = rows[i];
            if (row.endsWith("\r"))
                row = row.substring(0, row.length() - 1);
            buffer.lines.addElement(row);
        }
        controller.canvas.addBuffer(buffer);
        return true;
    }

    private static boolean isUtf8(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
        {
            int n = b[i] >= 0 ? 0 : (b[i] & 0xE0) == 0xC0 ? 1 : (b[i] & 0xF0) == 0xE0 ? 2 : (b[i] & 0xF8) == 0xF0 ? 3 : -1;
            if (n < 0 || i + n >= b.length)
                return false;
            for (; n > 0; n--)
                if ((b[++i] & 0xC0) != 0x80)
                    return false;
        }
        return true;
    }

    // Shows the folder dir: "..", then its folders and files. An empty dir lists the roots.
    private void list(String dir)
    {
        List newList = new List((opening ? "Открыть " : "Сохр. как ") + dir, List.IMPLICIT);
        try
        {
            Enumeration names;
            if (dir.length() == 0)
                names = FileSystemRegistry.listRoots();
            else
            {
                newList.append("..", null);
                FileConnection fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
                names = fc.list();
                fc.close();
            }
            while (names.hasMoreElements())
                newList.append((String) names.nextElement(), null);
        }
        catch (Exception e)
        {
            alert(e.toString());
            return;
        }
        currDir = dir;
        fileList = newList;
        if (!opening)
            fileList.addCommand(saveCommand);
        fileList.addCommand(backCommand);
        fileList.setCommandListener(this);
        controller.display.setCurrent(fileList);
    }

    // Asks for the name to save the current buffer under in the folder shown.
    private void askName(String name)
    {
        nameBox = new TextBox("Имя файла", name, 256, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        controller.display.setCurrent(nameBox);
    }

    private void alert(String text)
    {
        Alert warning = new Alert("Ошибка");
        warning.setString(text);
        warning.setTimeout(2000);
        controller.display.setCurrent(warning);
    }

    public void commandAction(Command command, Displayable source)
    {
        if (command == List.SELECT_COMMAND)
        {
            String name = fileList.getString(fileList.getSelectedIndex());
            if (name.equals(".."))
                list(currDir.substring(0, currDir.lastIndexOf('/', currDir.length() - 2) + 1));
            else if (name.endsWith("/"))
                list(currDir + name);
            else if (!opening)
                askName(name);
            else if (open("file:///" + currDir + name))
                controller.showMenu(-1);
            else alert("Не открыт: " + name);
        }
        else if (command == saveCommand)
        {
            String title = controller.canvas.getCurrentBuffer().title;
            askName(title.substring(title.lastIndexOf('/') + 1));
        }
        else if (command == okCommand)
            show("file:///" + currDir + nameBox.getString());
        else if (command == backCommand)
        {
            if (source == nameBox)
                controller.display.setCurrent(fileList);
            else controller.showMenu(-1);
        }
    }
}
