package app.editor;

import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a text-buffer and provides means to edit it.
 */
public final class EditorBuffer
{
    // Contents, one String-object per line
    public Vector lines;
    // Title of this buffer
    public String title;
    // Cursor position
    public int column;
    /**
     * The cursor row is firstRow plus rowOffset. rowOffset should stay within 0..visibleRows-1.
     */
    public int rowOffset;
    public int leftColumn;
    public int firstRow;
    // Selection
    public boolean selecting = false;
    private int selAnchorColumn;
    private int selAnchorRow;
    public int selStartColumn;
    public int selStartRow;
    public int selEndColumn;
    public int selEndRow;
    // Visible rows, used to calculate current cursor position
    private int visibleRows;

	/**
	 * This field is static, so it is shared by all buffers. It holds the cursor row plus one at
	 * the time startSelection ran.
	 */
	public static int savedRow;
	public String selectedText = "";
    // Constants to move the caret
    public final static int CARET_LEFT = 0;
    public final static int CARET_UP = 1;
    public final static int CARET_RIGHT = 2;
    public final static int CARET_DOWN = 3;
    // Constructor. A buffer of one empty row is created unless one provides template content
    public EditorBuffer(String title, boolean usingTemplate, int visibleRows)
    {
        this.title = title;
        this.visibleRows = visibleRows;
        lines = new Vector();
        if (usingTemplate)
        {
            String[] temp = StringUtil.split(StringUtil.decodeNewlines(Settings.currentTemplate), "\n");
            for (int i = 0; i < temp.length; i++)
                lines.addElement(temp[i]);
        }
        else
            lines.addElement("");
        firstRow = 0;
        leftColumn = 0;
        column = 0;
        // When a template is used, the starting row comes from Settings.templateStartRow, counted from 1. A row
        // outside the template leaves the cursor on the first row.
        if (usingTemplate && Settings.templateStartRow > 0 && Settings.templateStartRow <= lines.size())
            setCursor(0, Settings.templateStartRow - 1);
    }
    // Moves the cursor one step in the given direction
    public final void moveCursor(int direction)
    {
        switch(direction)
        {
          case CARET_LEFT:
              // Moves the cursor one character to the left, wrapping to the end of the previous row
              if (column > 0)
              {
                    column--;
                    break;
              }
              else if(getCursorRow() > 0)
                    column = lines.elementAt(getCursorRow() - 1).toString().length();
          // At column 0 the CARET_LEFT case has no break. After wrapping to the end of the
          // previous row it falls through into the up move, which changes rows.
          case CARET_UP:
              // Moves the cursor to one row up
              if (getCursorRow() > 0)
              {
                  rowOffset--;
                  if(rowOffset < 0 && firstRow > 0)
                  {
                      rowOffset = 0;
                      firstRow--;
                  }
                  if(column > lines.elementAt(getCursorRow()).toString().length())
                  {
                      column = lines.elementAt(getCursorRow()).toString().length();
                      break;
                  }
              }
              break;
           case CARET_RIGHT:
              // Moves the cursor one character to the right, wrapping to the start of the next row
              if(column < lines.elementAt(getCursorRow()).toString().length())
              {
                  column++;
                  break;
              }
              if(lines.size() > getCursorRow() + 1 && getCursorRow() < lines.size())
                  column = 0;
           // The CARET_RIGHT case also falls through. At the end of a line it sets column to 0 and
           // drops into the down move. On the last row the column stays where it is.
           case CARET_DOWN:
              // Moves the cursor to one row down
              if(getCursorRow() < lines.size() - 1)
              {
                  rowOffset++;
                  // Reaching the bottom of the view scrolls by one line instead of moving the
                  // offset past it.
                  if(rowOffset == visibleRows)
                  {
                      rowOffset = visibleRows - 1;
                      firstRow++;
                  }
                  if(column > lines.elementAt(getCursorRow()).toString().length())
                      column = lines.elementAt(getCursorRow()).toString().length();
              }
              break;
        }
    }
    /**
     * Inserts given text in this buffer. The inserted text can span
     * multiple rows and contain only a single string or even newlines.
     * If inserted text contains newline char(s) the inserted text will be inserted
     * in the correct position and the rows following the current row will be shifted down
     * The current caret-pos will be moved to the end of the inserted text.
     * @param text text to insert
     */
    public final void insertText(String text)
    {
        String[] strValue = StringUtil.split(text, "\n");
        if (selecting)
            backspace();
        if (column == 0)
        {
            if (strValue.length > 1)
            {
                // Multi-line insertion at column 0 prefixes the first part to nothing: the old
                // line is pushed after the last inserted part.
                String oldLine = lines.elementAt(getCursorRow()).toString();
                lines.setElementAt(strValue[0], getCursorRow());
                for (int i = 1; i < strValue.length - 1; i++)
                {
                    rowOffset ++;
                    lines.insertElementAt(strValue[i], getCursorRow());
                }
                rowOffset++;
                // The last part is joined with the old line. For example, inserting "x\ny" at
                // column 0 of "ab" gives "x" and "yab".
                lines.insertElementAt(strValue[strValue.length - 1] + oldLine, getCursorRow());
            }
            else
            {
                lines.setElementAt(strValue[0] + lines.elementAt(getCursorRow()).toString(), getCursorRow());
            }
            setCursor(strValue[strValue.length - 1].length(), getCursorRow());
            return;
        }
        if (column == lines.elementAt(getCursorRow()).toString().length())
        {
            lines.setElementAt(lines.elementAt(getCursorRow()).toString() + strValue[0], getCursorRow());
            if(strValue.length > 1)
            {
                for (int i = 1; i < strValue.length; i++)
                {
                    rowOffset++;
                    lines.insertElementAt(strValue[i], getCursorRow());
                }
            }
            setCursor(lines.elementAt(getCursorRow()).toString().length(), getCursorRow());
            return;
        }
        String oldLine = lines.elementAt(getCursorRow()).toString();
        if (strValue.length > 1)
        {
            lines.setElementAt(oldLine.substring(0,column) + strValue[0], getCursorRow());
            for (int i = 1; i < strValue.length - 1; i ++)
            {
                rowOffset ++;
                lines.insertElementAt(strValue[i], getCursorRow());
            }
            rowOffset++;
            // The text after the cursor moves onto the new last line. For example, inserting
            // "1\n2" into "abcd" at column 2 gives "ab1" and "2cd".
            lines.insertElementAt(strValue[strValue.length - 1] + oldLine.substring(column), getCursorRow());
            setCursor(strValue[strValue.length - 1].length(), getCursorRow());
            return;
        }
        lines.setElementAt(oldLine.substring(0, column) + strValue[0] + oldLine.substring(column), getCursorRow());
        setCursor(oldLine.substring(0, column).length() + strValue[0].length(), getCursorRow());
    }
    /**
     * Deletes the selected text if there is a selection, otherwise
     * the character before the caret.
     * Deletion happens only if caret-pos is > (0,0)
     * Caret-pos will be moved one place to the left after
     * deletion
     */
    public final void backspace()
    {
        // Delete selected text
        if (selecting)
        {
            normalizeSelection();
            setCursor(selStartColumn, selStartRow);
            // When a row is removed, both i and selEndRow drop by one, so the loop still visits
            // the row that moved up into slot i.
            for (int i = selStartRow; i <= selEndRow; ++i)
            {
                if (selStartRow == selEndRow)
                    lines.setElementAt(lines.elementAt(selStartRow).toString().substring(0, selStartColumn)
                    + lines.elementAt(selStartRow).toString().substring(selEndColumn), selStartRow);
                else
                {
                    if (i == selStartRow)
                    {
                        lines.setElementAt(lines.elementAt(i).toString().substring(0, selStartColumn), i);
                        continue;
                    }
                    // The rest of the end row joins the head of the start row, and the end row
                    // goes like the rows between.
                    else if (i == selEndRow)
                        lines.setElementAt(lines.elementAt(selStartRow).toString() + lines.elementAt(i).toString().substring(selEndColumn), selStartRow);
                    lines.removeElementAt(i);
                    --selEndRow;
                    --i;
                }
            }
            selecting = false;
            return;
        }
        // Backspace
        if (column != 0 || getCursorRow() != 0)
        {
            if (column > 0)
            {
                String current = this.lines.elementAt(getCursorRow()).toString();
                // Column is decremented before the comparison, so the character just before the
                // old cursor is removed.
                lines.setElementAt(--column < current.length() ?
                current.substring(0, column) + current.substring(column + 1) :
                current.substring(0,
                current.length() - 1), getCursorRow());
                return;
            }
            // At column 0 the row is merged into the previous one. The cursor lands at the join
            // point.
            --rowOffset;
            column = lines.elementAt( getCursorRow() ).toString().length() ;
            lines.setElementAt(lines.elementAt(getCursorRow() ).toString() +
            lines.elementAt(getCursorRow() + 1).toString(), getCursorRow() );
            lines.removeElementAt(getCursorRow()+1);
            if (rowOffset < 0 && firstRow > 0)
            {
                rowOffset = 0;
                firstRow--;
            }
        }
    }
    /**
     * Gets the currently selected text, if existing
     * @return the selected text, or an empty string if nothing is selected
     */
    public final String getSelection()
    {
				String strValue = "";
        if (selecting)
        {
            normalizeSelection();
            if (selStartRow == selEndRow)
                strValue = lines.elementAt(selStartRow).toString().substring(selStartColumn, selEndColumn);
            else
            {
                for (int i = selStartRow; i <= selEndRow; ++i)
                {
                    if (i == selStartRow)
                        strValue = lines.elementAt(i).toString().substring(selStartColumn) + "\n";
                    else if (i == selEndRow)
                        strValue += lines.elementAt(i).toString().substring(0, selEndColumn);
                    else
                        strValue += lines.elementAt(i).toString() + "\n";
                }
            }
        }
        return strValue;
    }
    private String readResource(String path)
    {
        String result_str = "";

        try
        {
            InputStream is = this.getClass().getResourceAsStream(path);
            // Reads until the end or until the buffer is full. The bytes decode with the platform
            // default charset.
            byte[] b = new byte[1024000];
            int readed = 0;
            for (int n; readed < b.length && (n = is.read(b, readed, b.length - readed)) > 0; )
                readed += n;
            is.close();

            if ( readed <= 0 )
                return result_str;
            result_str = new String(b, 0, readed )  ;
            return result_str;
        }
        catch( Exception e )
        {
            System.out.println("readUTF Error:"+e.toString()) ;
        }
        return result_str;
    }
    /**
     * Stores the current selection, if existing, in selectedText
     * @return an empty array
     */
    public final String[] getSelectionLines()
    {
        String result[] = {};
        String strSelect= selectedText;
        if (selecting)
        {
            normalizeSelection();
            if (selStartRow == selEndRow)
                strSelect = lines.elementAt(selStartRow).toString().substring(selStartColumn, selEndColumn);
            else
            {
                for (int i = selStartRow; i <= selEndRow; ++i)
                {
                    if (i == selStartRow)
                        strSelect = lines.elementAt(i).toString().substring(selStartColumn) + "\n";
                    else if (i == selEndRow)
                        strSelect += lines.elementAt(i).toString().substring(0, selEndColumn);
                    else
                        strSelect += lines.elementAt(i).toString() + "\n";
                }
            }
        }
        selectedText = strSelect;
        // The result always stays empty. Only selectedText is updated.
        if ( selectedText.length() > 0 )
        {
            new Sentinel();
            String[] found = {};
            if (found.length > 0)
                result = found;
        }
        return result;
    }
    /**
     * If the selected text is the simple name of a class listed in
     * /class.txt, an import for that class is inserted at the top of
     * the buffer. Afterwards the cursor moves to the start of its own
     * row.
     */
    public final void importSelectedClass()
    {
        String buff = ""; // input-buffer
        if (selecting)
        {
            normalizeSelection();
            if (selStartRow == selEndRow)
                buff = lines.elementAt(selStartRow).toString().substring(selStartColumn, selEndColumn);
            else
            {
                for (int i = selStartRow; i <= selEndRow; ++i)
                {
                    if (i == selStartRow)
                        buff = lines.elementAt(i).toString().substring(selStartColumn) + "\n";
                    else if (i == selEndRow)
                        buff += lines.elementAt(i).toString().substring(0, selEndColumn);
                    else
                        buff += lines.elementAt(i).toString() + "\n";
                }
            }
        }
        System.out.println("buffer=" + buff);
        String classString = readResource("/class.txt");
        // Entries in /class.txt are separated by CRLF.
        String[] classes = StringUtil.split(classString, "\r\n");

        String strImport = "";
        for (int i = 0; i < classes.length; i++)
        {
            // Single-character selections never match. When several classes match, the last one
            // wins.
            if ((buff.length() > 1) && (classes[i].endsWith("." + buff)))
            {
                strImport = "import " + classes[i] + ";\n";
            }
        }
        selecting = false;
        int row = getCursorRow();
        if (strImport.length() > 0)
        {
           setCursor(0,0);
            insertText(strImport);
            row++;
        }
        // The cursor goes to the start of its row, which is one lower when an import line went in
        // above.
        setCursor(0,row);
    }
    /**
     * Inserts text chosen in the Navigator popup. When it holds an opening bracket or quote and
     * more, the caret goes right after the first one, so "if()" leaves it inside the brackets.
     * @param text text to insert
     */
    public final void insertTags(String text)
    {
        insertText(text);
        int open = 0;
        while (open < text.length() && "({[\"".indexOf(text.charAt(open)) < 0)
            open++;
        if (text.length() > 1)
            for (int i = open + 1; i < text.length(); i++)
                moveCursor(CARET_LEFT);
    }
    /**
     * Sets absolute cursor position
     * @param newCol
     * @param newRow
     */
    public final void setCursor(int newCol, int newRow)
    {
        // Check if rows are in view
        column = newCol;
        if(newRow < firstRow)
        {
            rowOffset = 0;
            firstRow = newRow;
        }
        else if(newRow > firstRow + visibleRows - 1)
        {
            rowOffset = visibleRows - 1;
            firstRow = newRow - visibleRows + 1;
        }
        else
            rowOffset = newRow - firstRow;
    }
    /**
     * Gets the absolute row of the cursor
     * @return first visible row plus the cursor's offset in the view
     */
    public final int getCursorRow()
    {
        return rowOffset + firstRow;
    }
    /**
     * Starts marking a selection from current cursor position
     */
    public final void startSelection()
    {
        selecting = true;
        selAnchorColumn = column;
        selAnchorRow = getCursorRow();
        savedRow = getCursorRow() + 1 ;
    }
    /**
     * Orders selection anchor and cursor position into the
     * selection start and end by their row and column
     */
    public final void normalizeSelection()
    {
        if (selAnchorRow == getCursorRow())
        {
            selStartColumn = (selAnchorColumn < column) ? selAnchorColumn : column;
            selEndColumn = (selAnchorColumn < column) ? column : selAnchorColumn;
            // On a single row the columns are ordered. Across rows, the start and end columns
            // follow whichever end lies higher.
            selEndRow = selStartRow = getCursorRow();
        }
        else
        {
            selStartColumn = (selAnchorRow < getCursorRow()) ? selAnchorColumn : column;
            selEndColumn = (selAnchorRow < getCursorRow()) ? column : selAnchorColumn;
            selStartRow = (selAnchorRow < getCursorRow()) ? selAnchorRow : getCursorRow();
            selEndRow = (selAnchorRow < getCursorRow()) ? getCursorRow() : selAnchorRow;
        }
    }
    /**
     * Updates the number of visible rows
     * @param newRows New total of visible rows
     */
    public final void setVisibleRows(int newRows)
    {
        visibleRows = newRows;
        setCursor(column, getCursorRow());
    }
}
