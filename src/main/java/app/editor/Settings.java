package app.editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 *  Holds user preferences and templates and provides persistence
 *  via the RecordStore API.
 */
public final class Settings
{
    // Persisted settings
    public static String language = "english.lang";
    public static boolean showLineNumbers = true;
    public static boolean reopenFiles = false;
    public static String lastFile = "";
    public static int fontFace = 0;
    public static int fontSize = 0;
    public static int highlightMode = 0;
    private static int viewY = 0;
    public static String currentTemplate = "";
    public static int templateStartRow = 1;
    // Templates, stored as alternating name and value entries
    private static Vector templates;
    // Restores preferences from persistent storage
    public static void load()
    {
        RecordStore rs = null;
        try
        {
            // Records 1, 2 and 3 hold language, options and view in that order. A missing or short
            // record throws, which sends control to the catch block and resets every setting.
            rs = RecordStore.openRecordStore("mpe.cfg", true);
            DataInputStream dataIn;
            dataIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            language = dataIn.readUTF();
            dataIn.close();
            dataIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            showLineNumbers = dataIn.readBoolean();
            reopenFiles = dataIn.readBoolean();
            lastFile = dataIn.readUTF();
            fontFace = dataIn.readInt();
            fontSize = dataIn.readInt();
            dataIn.close();
            dataIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(3)));
            highlightMode = dataIn.readInt();
            viewY = dataIn.readInt();
            currentTemplate = dataIn.readUTF();
            // Fields are read in exactly the order saveView writes them. Adding or reordering a
            // field here without changing the writer breaks every stored record.
            templateStartRow = dataIn.readInt();
            dataIn.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {      
            try { rs.closeRecordStore(); } catch(Exception closerecstore) {}
            try
            {
                // The store is closed and deleted first so the three addRecord calls below produce
                // IDs 1, 2 and 3 again, matching the fixed IDs used by the save methods.
                RecordStore.deleteRecordStore("mpe.cfg");
            }
            catch(Exception deleterecstore) {}
            try
            {
              // Recreate the store with three empty records, then write the defaults
              rs = RecordStore.openRecordStore("mpe.cfg", true);
              byte[] emptyRecord = new byte[0];
              rs.addRecord(emptyRecord, 0, emptyRecord.length);
              rs.addRecord(emptyRecord, 0, emptyRecord.length);
              rs.addRecord(emptyRecord, 0, emptyRecord.length);
              rs.closeRecordStore();
              // These run after closeRecordStore. Each save reopens the store and overwrites one
              // of the empty records with the current field values.
              saveLanguage();
              saveOptions();
              saveView();
            }
            catch (Exception ex)
            {
                // ignored
            }
        }
    }
    // Persists the current language-setting to persistent storage
    public static void saveLanguage()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("mpe.cfg", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeUTF(language);
            byte[] buffer = out.toByteArray();
            dataOut.close();
            out.close();
            // setRecord only replaces an existing record, so record 1 must already exist. If it
            // does not, the exception is swallowed and nothing is stored.
            rs.setRecord(1, buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
           // The store is closed even when writing failed.
           try { rs.closeRecordStore(); } catch(Exception ex) {}
        }
    }
    // Persists the current options to persistent storage
    public static void saveOptions()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("mpe.cfg", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            // The write order must match the read order in load: two booleans, a UTF string, then
            // two ints.
            dataOut.writeBoolean(showLineNumbers);
            dataOut.writeBoolean(reopenFiles);
            dataOut.writeUTF(lastFile);
            dataOut.writeInt(fontFace);
            dataOut.writeInt(fontSize);
            byte[] buffer = out.toByteArray();
            dataOut.close();
            out.close();
            rs.setRecord(2, buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // The store is closed even when writing failed.
            try { rs.closeRecordStore(); } catch(Exception ex) {}
        }
    }
    // Persists the current view to persistent storage
    public static void saveView()
    {
      RecordStore rs = null;
      try
      {
        rs = RecordStore.openRecordStore("mpe.cfg", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeInt(highlightMode);
        dataOut.writeInt(viewY);
        dataOut.writeUTF(currentTemplate);
        dataOut.writeInt(templateStartRow);  
        byte[] buffer = out.toByteArray();
        dataOut.close();
        out.close();
        rs.setRecord(3, buffer, 0, buffer.length);
        rs.closeRecordStore();
      }
      catch(Exception e)
      {
        // The store is closed even when writing failed.
        try { rs.closeRecordStore(); } catch(Exception ex) {}
      }      
    }
    // Loads templates from persistent storage
    public static void loadTemplates()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("mpe.tmpl", true);
            templates = new Vector();
            if (rs.getNumRecords() > 0)
            {
                // Only the first record returned by the enumeration is read. saveTemplates always
                // leaves the store with a single record.
                byte[] b = rs.enumerateRecords(null, null, false).nextRecord();
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(b));
                int count = dataIn.readInt();
                for (int i = 0; i < count; i++)
                {
                    templates.addElement(dataIn.readUTF());
                    // Each template stores its value as an int and keeps it as a decimal string,
                    // so the list alternates name, number, name, number.
                    templates.addElement(new Integer(dataIn.readInt()).toString());
                }
                dataIn.close();
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // ignored
        }
    }
    // Saves current templates to persistent storage
    public static void saveTemplates()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try
        {
            // The pair count is size()/2, so a trailing unpaired entry is never written.
            dataOut.writeInt(templates.size() / 2);
            for (int i = 0; i < templates.size() / 2; i++)
            {
                dataOut.writeUTF((String) templates.elementAt(i << 1));
                // The value must parse as an int, otherwise NumberFormatException aborts the save
                // and the old store is left untouched.
                dataOut.writeInt(Integer.parseInt(templates.elementAt((i << 1) + 1).toString()));
            }
            dataOut.close();
            out.close();
            // Discard old data
            RecordStore.deleteRecordStore("mpe.tmpl");
            RecordStore rs = RecordStore.openRecordStore("mpe.tmpl", true);
            byte[] record = out.toByteArray();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            // ignored
        }
    }
    // Applies the specified template to the specified buffer
    public static void applyTemplate(int index, EditorBuffer buffer)
    {
        // Template i occupies entries 2i (name) and 2i+1 (value). For example, i=2 reads entries 4
        // and 5.
        buffer.insertText(StringUtil.decodeNewlines(templates.elementAt(index << 1).toString()));
        // Reposition caret if necessary
        int caretOffset;
        // The value is taken as a caret offset counted back from the end of the inserted text. The
        // cursor moves left only if the offset does not exceed the text length. For example,
        // offset 3 on "abc^n" moves the cursor three places left.
        if ((caretOffset = Integer.parseInt(templates.elementAt((index << 1) + 1).toString())) <= templates.elementAt(index << 1).toString().length())
        {
            for (int i = 0; i < caretOffset; i++)
            buffer.moveCursor(EditorBuffer.CARET_LEFT);
        }
    }
    // Adds a new template to the list of templates
    public static void addTemplate(String aname, String caretCount)
    {
        templates.addElement(aname);
        // An empty caret count is kept as 0, so saving can parse it.
        templates.addElement(caretCount.length() == 0 ? "0" : caretCount);
    }
    // Sets/replaces the specified template
    public static void setTemplate(int index, String aname, String caretCount)
    {
        templates.setElementAt(aname, index << 1);
        templates.setElementAt(caretCount.length() == 0 ? "0" : caretCount, (index << 1) + 1);
    }
    // Removes the specified template from the list of templates
    public static void removeTemplate(int index)
    {
        templates.removeElementAt(index << 1);
        // This removes the same index twice. After the first removal the value shifts down into
        // the name's slot, so the second removal deletes the value.
        templates.removeElementAt(index << 1);
    }
    // Returns an array of the currently available template names
    public static String[] getTemplateNames()
    {
        // Integer division drops any odd trailing entry.
        String[] names = new String[templates.size() / 2];
        for (int i = 0; i < templates.size() / 2; i++)
            names[i] = templates.elementAt(i << 1).toString();
        return names;
    }
    // Gets the name of the specified template
    public static String getTemplateName(int index)
    {
        return templates.elementAt(index << 1).toString();
    }
    // Gets the caret count of the specified template
    public static String getTemplateValue(int index)
    {
        return templates.elementAt((index << 1) + 1).toString();
    }
}
