/*
 * Full-screen MIDP canvas that holds a list of EditorBuffer objects, draws the current one and
 * turns phone key presses into edits. paint draws, in order, the selection fill, the text rows (as
 * SyntaxHighlighter images or plain strings), the gutter numbers, the scroll and column bars, the
 * status bar, the selection outline, the caret and the Navigator popup. keyPressed sends arrow
 * keys to cursor moves, each followed by a bracket search, and other keys to the menu, selection,
 * backspace, newline with auto-indent, or multi-tap entry. Multi-tap entry is driven by charTable,
 * keyIndex and keyCharIndex, and a RepaintTask restarts on each tap. Cursor, scroll and selection
 * state live in each buffer, while matchRow and matchCol are shared between the search methods and
 * paint. A line-edit TextBox shown through the controller reports back through commandAction.
 */
package app.editor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.SyntaxHighlighter;

public final class EditorCanvas extends Canvas implements CommandListener {

    /**
     * Text rows that fit above the status bar. Only sizeChanged sets it, and each buffer receives
     * a copy; paint uses it to bound the rows it draws and to size the scroll thumb.
     */
    public int visibleLines;
    /**
     * Index into buffers of the buffer that is shown and edited. Every getCurrentBuffer call
     * depends on it being in range.
     */
    private int currentIndex;
    /**
     * Holds EditorBuffer elements; getBuffer casts each one on the way out.
     */
    private Vector buffers;
    private EditorMenu controller;
    /**
     * Set by NUM5 in the popup after it has inserted tags, so the later -5 press that closes the
     * popup does not insert them a second time.
     */
    private boolean tagMode;
    /**
     * Input mode, cycled 0, 1, 2, 3 by '#'. Modes 0 and 1 use multi-tap rows charTable[1..9] and
     * charTable[11..19]; 2 opens the line TextBox; 3 inserts digits as typed.
     */
    private int charset;
    /**
     * 0 means no popup. A positive value makes keyPressed steer the Navigator, and paint draws the
     * popup with overlayMode - 1.
     */
    private int overlayMode;
    private Font font;
    /**
     * Multi-tap strings indexed by charset * 10 + keyIndex + 1; row 0 belongs to the '0' key.
     */
    private String[] charTable;
    
    /**
     * Scratch for the row being drawn in paint; it is cleared after the text loop.
     */
    private String lineText;
    /**
     * Non-null while a multi-tap timer runs. An arrow press at that moment only cancels it and
     * does not move the caret.
     */
    private RepaintTask tapTimer;
    
    /**
     * keyIndex is the digit key currently cycling in multi-tap entry, as keyCode - '1' for 1..9 or
     * 9 for the '0' key. It is -1 when no cycle is active. keyCharIndex is the position inside
     * that key's character string.
     */
    private int keyIndex;
    private int keyCharIndex;
    /**
     * Both commands go on the line-edit TextBox, and commandAction tells them apart by identity.
     */
    private Command selectCommand;
    private Command backCommand;
    /**
     * True when the last key was '0', so paint lists charTable[0] instead of a digit key's row. It
     * is cleared at the start of every key press outside the popup.
     */
    private boolean altCharset;
    /**
     * Loaded from the "/keyword.stx" resource; in highlightMode 0 it renders each row as an image.
     */
    private SyntaxHighlighter highlighter;
    /**
     * Recomputed on every paint. Every text, selection and caret x coordinate is shifted right by
     * it.
     */
    private int lineNumberWidth;
    /**
     * Holds one of the two STATUS_MODE constants and picks the left-hand status text. A bracket
     * search sets it to MATCH, and any key outside the popup sets it back to POSITION.
     */
    private int statusMode;
    /**
     * matchCol and matchRow give the bracket found by the last search, as an absolute row and
     * column. They are -1 after edits and whenever the canvas is shown.
     */
    private int matchCol;
    private int matchRow;
    
    private static final int STATUS_MODE_MATCH = 1001;
    private static final int STATUS_MODE_POSITION = 1002;

    public EditorCanvas(EditorMenu controller) {
        tagMode = false;
        keyIndex = -1;
        keyCharIndex = -1;
        charset = 0; 
        overlayMode = 0;
        
        // Applied before sizeChanged below, so that getWidth and getHeight report the full-screen
        // area.
        setFullScreenMode(true);
		
        altCharset = false;
        matchCol = -1;
        matchRow = -1;
        lineText = "";
        statusMode=STATUS_MODE_POSITION;
        highlighter = new SyntaxHighlighter("/keyword.stx");
        
        this.controller = controller;
        
        selectCommand = new Command("Выбрать", Command.OK, 0);
        backCommand = new Command("Назад", Command.BACK, 0);
		
        buffers = new Vector();
        currentIndex = 0;
		
        int fontFace;
        // Settings.fontFace 0 gives the system face, 1 the proportional face, and any other value
        // the monospace face; fontSize maps 0, 1 and others to small, medium and large the same
        // way.
        switch (Settings.fontFace) {
            case 0: fontFace = Font.FACE_SYSTEM; break;
            case 1: fontFace = Font.FACE_PROPORTIONAL; break;
            default: fontFace = Font.FACE_MONOSPACE;
        }
        
        int fontSize;
        switch (Settings.fontSize) {
            case 0: fontSize = Font.SIZE_SMALL; break;
            case 1: fontSize = Font.SIZE_MEDIUM; break;
            default: fontSize = Font.SIZE_LARGE;
        }
        
        font = Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
        
        // The instance is not kept; it is created ahead of initCharTable, which reads the static
        // KeyChars.chars.
        new KeyChars();
        initCharTable();
        // Puts the Navigator popup's selection back on its first cell.
        Navigator.selectedX = 0;
        Navigator.selectedY = 0;
        // Computes visibleLines. It needs font, so it must stay after the font is chosen; buffers is
        // still empty here, so no buffer is updated yet.
        this.sizeChanged(getWidth(), getHeight());
    }

    /**
     * Redraws the whole screen from the current buffer each time. Later layers cover earlier ones,
     * so the order of the blocks below decides what is visible.
     */
    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
		
        g.setFont(font);
        
        // The gutter width comes from the digit count of the buffer's line total plus 4 px. With
        // 120 lines it is the width of "120" + 4. The gutter is drawn only when
        // Settings.showLineNumbers is set.
        if (Settings.showLineNumbers) {
            lineNumberWidth = font.stringWidth(new Integer(getCurrentBuffer().lines.size()).toString()) + 4;
        } else {
            lineNumberWidth = 0;
        }

        // Horizontal scroll keeps the caret's pixel offset x inside the text area. Example: width
        // 240, gutter 20, x 300 with leftColumn 0: 300 > 213, so leftColumn becomes 87 and the
        // caret is drawn at 300 + 20 - 87 = 233, 7 px from the right edge. If x falls left of
        // leftColumn, leftColumn becomes x.
        if (font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(), 0, getCurrentBuffer().column) > getCurrentBuffer().leftColumn + getWidth() - lineNumberWidth - 7) {
            getCurrentBuffer().leftColumn = font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(), 0, getCurrentBuffer().column) - getWidth() + lineNumberWidth + 7;
        } else if (font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(), 0, getCurrentBuffer().column) < getCurrentBuffer().leftColumn) {
            getCurrentBuffer().leftColumn = font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(), 0, getCurrentBuffer().column);
        }
  
        // In highlightMode 1 the selection is filled before the text so the glyphs stay on top;
        // mode 0 outlines it after the text instead.
        if (Settings.highlightMode == 1) {
            if (getCurrentBuffer().selecting) {
                // Called before selStart and selEnd are read, both here and in the outline block.
                getCurrentBuffer().normalizeSelection();
                g.setColor(0xBBBAFC);
                
                if (getCurrentBuffer().selStartRow == getCurrentBuffer().selEndRow) {
                    try 
                    {
                        // Single-row selection: x is the width of the text before selStartColumn,
                        // plus the gutter, minus leftColumn; y is the row's offset from firstRow.
                        // Any exception here skips the fill.
                        g.fillRect(font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), 0, getCurrentBuffer().selStartColumn) + lineNumberWidth - getCurrentBuffer().leftColumn, (getCurrentBuffer().selStartRow - getCurrentBuffer().firstRow) * font.getHeight(), font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), getCurrentBuffer().selStartColumn, getCurrentBuffer().selEndColumn - getCurrentBuffer().selStartColumn), font.getHeight());
                    } catch(Exception E) {}
                } else {
                    // Multi-row selection starts at firstRow when it begins above the view and
                    // stops at selEndRow or the last visible row. The first row is filled from
                    // selStartColumn to its end, the last row from its start to selEndColumn, and
                    // the rows between in full.
                    int i = getCurrentBuffer().selStartRow < getCurrentBuffer().firstRow ? getCurrentBuffer().firstRow : getCurrentBuffer().selStartRow;
                    while (i <= getCurrentBuffer().selEndRow && i < getCurrentBuffer().firstRow + visibleLines) {
                        if (i == getCurrentBuffer().selStartRow) {
                            g.fillRect(font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), 0, getCurrentBuffer().selStartColumn) + lineNumberWidth - getCurrentBuffer().leftColumn, (getCurrentBuffer().selStartRow - getCurrentBuffer().firstRow) * font.getHeight(), font.stringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString().substring(getCurrentBuffer().selStartColumn)), font.getHeight());
                        } else if (i == getCurrentBuffer().selEndRow) {
                            g.fillRect(lineNumberWidth - getCurrentBuffer().leftColumn, (getCurrentBuffer().selEndRow - getCurrentBuffer().firstRow) * font.getHeight(), font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selEndRow).toString(), 0, getCurrentBuffer().selEndColumn), font.getHeight());
                        } else {
                            g.fillRect(lineNumberWidth - getCurrentBuffer().leftColumn, (i - getCurrentBuffer().firstRow) * font.getHeight(), font.stringWidth(getCurrentBuffer().lines.elementAt(i).toString()), font.getHeight());
                        }
                        ++i;
                        continue;
                    }
                }
            }
        }
		
        g.setColor(0);
        // Draws rows firstRow onward, stopping at visibleLines or the end of the buffer; row i
        // sits at y = i * fontHeight + 1.
        for (int i = 0; getCurrentBuffer().lines.size() > i + getCurrentBuffer().firstRow && i < visibleLines; ++i) {
            lineText = getCurrentBuffer().lines.elementAt(i + getCurrentBuffer().firstRow).toString();
            // The highlighter gets a flag for whether this screen row holds the matched bracket.
            // When scrolled, matchRow is converted to a screen row: with firstRow 10 and matchRow
            // 12, the flag is set for i = 2.
            if (Settings.highlightMode == 0) {
                if (getCurrentBuffer().firstRow == 0) {
                    g.drawImage(highlighter.renderLine(lineText, font, i == matchRow, matchCol), lineNumberWidth - getCurrentBuffer().leftColumn + 1, i * font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
                } else if (getCurrentBuffer().firstRow > 0) {
                    g.drawImage(highlighter.renderLine(lineText, font, i == matchRow - getCurrentBuffer().firstRow, matchCol), lineNumberWidth - getCurrentBuffer().leftColumn + 1, i * font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.setColor(0);
                g.drawString(lineText, lineNumberWidth - getCurrentBuffer().leftColumn + 1, i * font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Drops the last row's string and requests a collection after the per-row images.
        lineText = null;
        System.gc();
        
        // The gutter is painted after the text, so text scrolled left by leftColumn is hidden
        // under it. The numbers are 1-based and right-aligned on the gutter's edge.
        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, lineNumberWidth, getHeight());
        g.setColor(0);
        int k = 0;
        while (getCurrentBuffer().lines.size() > getCurrentBuffer().firstRow + k && k < visibleLines) {
            g.drawString((new Integer(k + getCurrentBuffer().firstRow + 1)).toString(), lineNumberWidth, k * font.getHeight() + 1, Graphics.RIGHT | Graphics.TOP);
            ++k;
        }
        
        // height excludes the status bar, and the bar appears only when the buffer is longer than
        // the view. Thumb length r = height - (size - visible) * height / size: with height 300,
        // 100 rows and 20 visible, r = 60. Its top = (height - r) * firstRow / (size - visible),
        // so firstRow 40 gives 120 and firstRow 80 gives 240, bottom at 300.
        int height = getHeight() - font.getHeight(); 
        if (getCurrentBuffer().lines.size() > visibleLines) {
            g.setColor(0xC8C8C8);
            g.fillRect(getWidth() - 3, 0, 3, height);
            g.setColor(0);
            int r = height - (getCurrentBuffer().lines.size() - visibleLines) * height / getCurrentBuffer().lines.size();
            g.fillRect(getWidth() - 3, (height - r) * getCurrentBuffer().firstRow / (getCurrentBuffer().lines.size() - visibleLines), 3, r);
            g.setColor(0xC8C8C8);
            g.fillRect(0, getHeight() - font.getHeight() - 4, getWidth(), getHeight() - 4);
            g.setColor(0);
            g.fillRect(0, getHeight() - font.getHeight() - 4, getWidth(), getHeight() - 4);
        }
        
        // The column bar shows the caret column as a share of the row length; empty rows are
        // skipped, where r would be zero. Example: column 5 on a 20-char row gives b = 25, which
        // is 60 px on a 240 px screen.
        if(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString().length()>0){
            int r = getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString().length();
            double a = getCurrentBuffer().column;
            double b = a / r * 100.0; 
            
            g.setColor(0xC8C8C8);
            g.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), getHeight() - 4);
            g.setColor(0);
            g.fillRect(0, getHeight() - font.getHeight() - 3, (int) (b*(getWidth()/100.0)), getHeight() - 4);
            System.out.println(b);    
        }
        
        // The status band is one font height tall at the bottom; the text below is drawn
        // bottom-aligned inside it.
        g.setColor(0x0099FF);
        g.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
        g.setColor(0);
	
        // While a multi-tap cycle is active, outside charset 2, the status bar lists the cycling
        // key's characters and boxes the one at keyCharIndex. Each character advances x by its
        // width plus 6.
        if (keyIndex > -1 && charset != 2) {
            int x = 3;
            if (altCharset == false) {
                int i = 0;
                while (i < charTable[charset * 10 + keyIndex + 1].length()) {
                    g.drawString(charTable[charset * 10 + keyIndex + 1].substring(i, i + 1), x, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    if (keyCharIndex == i) {
                        g.drawRect(x - 3, getHeight() - font.getHeight(), font.stringWidth(charTable[charset * 10 + keyIndex + 1].substring(i, i + 1)) + 6, font.getHeight() - 1);
                    }
                    x += font.stringWidth(charTable[charset * 10 + keyIndex + 1].substring(i, i + 1)) + 6;
                    ++i;
                }
            } else {
                int i = 0;
                while (i < charTable[0].length()) {
                    g.drawString(charTable[0].substring(i, i + 1), x, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    if (keyCharIndex == i) {
                        g.drawRect(x - 3, getHeight() - font.getHeight(), font.stringWidth(charTable[0].substring(i, i + 1)) + 6, font.getHeight() - 1);
                    }
                    x += font.stringWidth(charTable[0].substring(i, i + 1)) + 6;
                    ++i;
                }
            }
        } else 
        {
            // With no active cycle, the left side shows the 1-based match position, a fixed label
            // while selecting, or the caret row and column; the right side names the input mode.
            if(statusMode== STATUS_MODE_MATCH)
            {
                g.drawString("Соответ. строки: " + String.valueOf(matchRow+1) + ";" 
                + "Рубрика: " + String.valueOf(matchCol+1), 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                g.drawString(getCurrentBuffer().selecting ? "Текст тегов" : ("Строка: " + (new Integer(getCurrentBuffer().getCursorRow() + 1)).toString() + "; " + "Серия" + ": " + (new Integer(getCurrentBuffer().column + 1)).toString()), 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
            if (charset == 0) {
                g.drawString("abc", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            } else if (charset == 1) {
                g.drawString("ABC", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            } else if (charset == 2) {
                g.drawString("Китайский", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT); 
            }else if (charset == 3) {
                g.drawString("123", getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // highlightMode 0 outlines the selection with the same geometry as the fill above, drawn
        // after the text.
        if ((Settings.highlightMode == 0) && (getCurrentBuffer().selecting)) {
            getCurrentBuffer().normalizeSelection();
            g.setColor(0x0000FF);
            if (getCurrentBuffer().selStartRow == getCurrentBuffer().selEndRow) {
                try 
                {
                    g.drawRect(font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), 0, getCurrentBuffer().selStartColumn) + lineNumberWidth - getCurrentBuffer().leftColumn, (getCurrentBuffer().selStartRow - getCurrentBuffer().firstRow) * font.getHeight(), font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), getCurrentBuffer().selStartColumn, getCurrentBuffer().selEndColumn -
                    getCurrentBuffer().selStartColumn), font.getHeight());
                    
                } catch(Exception E)
                {}
            }else{
                int i=getCurrentBuffer().selStartRow<getCurrentBuffer().firstRow ? getCurrentBuffer().firstRow : getCurrentBuffer().selStartRow;
                while (i<=getCurrentBuffer().selEndRow && i<getCurrentBuffer().firstRow+visibleLines) {
                    if (i==getCurrentBuffer().selStartRow) {
                        g.drawRect(font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selStartRow).toString(), 0, getCurrentBuffer().selStartColumn)+lineNumberWidth-getCurrentBuffer().leftColumn,
                                          (getCurrentBuffer().selStartRow-getCurrentBuffer().firstRow)*font.getHeight(),
                                          font.stringWidth(getCurrentBuffer().lines.elementAt(
                                          getCurrentBuffer().selStartRow).toString().substring(getCurrentBuffer().selStartColumn)),
                                          font.getHeight());
				
                    } else if(i==getCurrentBuffer().selEndRow) {
                        g.drawRect(lineNumberWidth-getCurrentBuffer().leftColumn,
                                   (getCurrentBuffer().selEndRow-getCurrentBuffer().firstRow)*font.getHeight(),
                                   font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().selEndRow).toString(), 0, getCurrentBuffer().selEndColumn),
                                   font.getHeight());
				
                    }else{
                        g.drawRect(lineNumberWidth-getCurrentBuffer().leftColumn,
                                   (i-getCurrentBuffer().firstRow)*font.getHeight(),
                                   font.stringWidth(getCurrentBuffer().lines.elementAt(i).toString()),
                                   font.getHeight());
                    }
                    i++;
                }
            }
        }
	
        // The caret is a red vertical line one font height tall at the caret's x; its y comes from
        // the buffer's rowOffset times the font height.
        g.setColor(0xFF0000);
        g.drawLine(font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(),0,getCurrentBuffer().column) + lineNumberWidth - getCurrentBuffer().leftColumn,
        getCurrentBuffer().rowOffset * font.getHeight(),
        font.substringWidth(getCurrentBuffer().lines.elementAt(getCurrentBuffer().getCursorRow()).toString(),0,getCurrentBuffer().column) + lineNumberWidth - getCurrentBuffer().leftColumn,
        getCurrentBuffer().rowOffset * font.getHeight() + font.getHeight());

        // The popup is drawn last so it covers everything else.
        if (overlayMode > 0) {
            Navigator.drawPopup (g, font, getWidth(), getHeight(), overlayMode - 1);
        }
    }
    
    // Looks for the bracket closing the "(" or "{" right at the cursor.
    private void findMatchForward()
    {
        int rowIndex=getCurrentBuffer().getCursorRow();
        int colIndex=getCurrentBuffer().column;
		
        String opening = "";
        String closing = "";
		
        // A cursor at the end of the row reads no character, so opening stays empty and the method
        // returns without searching.
        if(colIndex < getCurrentBuffer().lines.elementAt(rowIndex).toString().length())
        {
            opening = getCurrentBuffer().lines.elementAt(rowIndex).toString().substring(colIndex, colIndex + 1);
        }
        
        if(opening.equals("{")) 
        { 
            closing ="}"; 
        } else if(opening.equals("(")) 
        { 
            closing =")"; 
        }
		
        if(opening.equals("(") || opening.equals("{"))
        {
            // Depth count over one bracket type. The scan starts on the opening bracket, so
            // openedNum reaches 1 first, and the match is where both counts are equal. In
            // "f(a(b))" from column 1 the counts go 1/0, 2/0, 2/1, 2/2, giving the match at column
            // 6.
            int openedNum = 0;
            int closedNum = 0;
            String line="";
            while(true)
            {
                line = getCurrentBuffer().lines.elementAt(rowIndex).toString();
                
                if(colIndex < line.length())
                {
                    String str = line.substring(colIndex, colIndex + 1);
                    if(str.equals(closing))
                    {
                        closedNum+=1;
                    } else if (str.equals(opening))
                    {
                        openedNum+=1;
                    }
                        
                    if(openedNum-closedNum==0)
                    {
                        System.out.println("x="+colIndex);
                        System.out.println("y="+rowIndex);
                        matchCol = colIndex;
                        matchRow = rowIndex;
                        // The status bar switches to showing the match position.
                        statusMode=STATUS_MODE_MATCH;
					
                        font.stringWidth(getCurrentBuffer().lines.elementAt(rowIndex).toString().substring(0, matchCol));
                        return;
                    }
                    colIndex += 1;
                    
                }else if(rowIndex<getCurrentBuffer().lines.size()-1)
                {
                    rowIndex+=1;
                    line = getCurrentBuffer().lines.elementAt(rowIndex).toString();
                    colIndex=0;
                }else
                {
                    return;
                }
            }
        }
    }
    
    // Looks for the bracket opening the ")" or "}" right before the cursor.
    private void findMatchBackward(){
        int rowIndex = getCurrentBuffer().getCursorRow();
        int colIndex= (getCurrentBuffer().column);
	
        String opening = "";
        String closing="";
        // Reads the character left of the cursor; at column 0 closing stays empty and nothing is
        // searched.
        if(colIndex > 0){closing = getCurrentBuffer().lines.elementAt(rowIndex).toString().substring(colIndex - 1, colIndex);}
        
        if(closing.equals("}")){
            opening ="{";
        }else if(closing.equals(")")){
            opening ="(";
        }
	
        if(closing.equals(")") || closing.equals("}")){
            // Scans leftward, reading the character left of colIndex; the first one read is the
            // closing bracket itself, so closedNum reaches 1 first.
            int openedNum = 0;
            int closedNum = 0;
            String line= "";
            while(true)
            {
                line = getCurrentBuffer().lines.elementAt(rowIndex).toString();
		
                if(colIndex > 0){
                    String str = line.substring(colIndex - 1, colIndex);
                    if(str.equals(closing)){
                        closedNum++;
                    }else if(str.equals(opening)){
                        openedNum++;
                    }
		
                    if(closedNum-openedNum==0){
                        // The decrement makes matchCol the index of the opening bracket. In "(a)"
                        // with the cursor at 3, the counts reach 1/1 at the '(' and matchCol
                        // becomes 0.
                        colIndex--;
                        matchCol = colIndex;
                        matchRow = rowIndex;
                        statusMode=STATUS_MODE_MATCH;
                        
                        System.out.println("x="+colIndex);
                        System.out.println("y="+rowIndex);
			
                        return;
                    }
                    colIndex--;
                }else if(rowIndex>0){
                    rowIndex--;
                    line = getCurrentBuffer().lines.elementAt(rowIndex).toString();
		
                    colIndex=line.length();
                }else{
                    return;
                }
            }
        }
    }
    
    /**
     * Keys go either to the Navigator popup, when overlayMode is set, or to editing. After each
     * caret move the backward search runs before the forward one, so when both succeed, as between
     * ")" and "(", the forward result is kept. Every press ends with a repaint.
     */
    protected final void keyPressed(int keyCode) {
        if (overlayMode > 0) {
            matchCol=-1;
            matchRow=-1;
            
            switch (keyCode) {
                // -5 inserts the popup's tags unless NUM5 already did, searches for brackets, then
                // closes the popup. '*' closes it without inserting.
                case -5: if (!tagMode) { getCurrentBuffer().insertTags(Navigator.getTags()); }
                    findMatchBackward(); 
                    findMatchForward();
                    overlayMode = 0; 
                    tagMode = false; 
                    break;
                case -4:
                case KEY_NUM6: Navigator.moveRight(); break;
                case -3:
                case KEY_NUM4: Navigator.moveLeft(); break;
                case -2:
                case KEY_NUM8: Navigator.moveDown(); break;
                case -1:
                case KEY_NUM2: Navigator.moveUp(); break;
                case KEY_STAR: overlayMode = 0; break;
                // NUM5 inserts the tags but leaves the popup open; tagMode stops the closing -5
                // from inserting them again.
                case KEY_NUM5: tagMode = true;
                    getCurrentBuffer().insertTags(Navigator.getTags());
                    break;
                default: break;
            }
        } else {
            statusMode = STATUS_MODE_POSITION;
            altCharset = false;
            // Each arrow press first ends a pending multi-tap timer and does nothing more; only a
            // press with no timer moves the caret.
            if (keyCode == -1) {
                if (tapTimer != null) {
                    tapTimer.cancel();
                    tapTimer = null;
                } else {
                    getCurrentBuffer().moveCursor(EditorBuffer.CARET_UP);
                    findMatchBackward(); 
                    findMatchForward();
                }
            } else if (keyCode == -3) {
                if (tapTimer != null) {
                    tapTimer.cancel();
                    tapTimer = null;
                } else {
                    // Left at row 0, column 0 wraps to the end of the last row; right at the end
                    // of the last row wraps to 0, 0.
                    if (getCurrentBuffer().column == 0 && getCurrentBuffer().getCursorRow() == 0) {
                        getCurrentBuffer().setCursor(getCurrentBuffer().lines.elementAt(getCurrentBuffer().lines.size() - 1).toString().length(), getCurrentBuffer().lines.size() - 1);
                    } else {
                        getCurrentBuffer().moveCursor(EditorBuffer.CARET_LEFT);
                    }
                    findMatchBackward(); 
                    findMatchForward(); 
                }
            } else if (keyCode == -4) {
                if (tapTimer != null) {
                    tapTimer.cancel();
                    tapTimer = null;
                } else {
                    if (getCurrentBuffer().getCursorRow() == getCurrentBuffer().lines.size()-1 && getCurrentBuffer().column == getCurrentBuffer().lines.elementAt(getCurrentBuffer().lines.size() - 1).toString().length()) {
                        getCurrentBuffer().setCursor(0, 0);
                    } else {
                        getCurrentBuffer().moveCursor(EditorBuffer.CARET_RIGHT);
                    }
                    findMatchBackward(); 
                    findMatchForward();
                }
            } else if (keyCode == -2) {
                if (tapTimer != null) {
                    tapTimer.cancel();
                    tapTimer = null;
                } else {
                    getCurrentBuffer().moveCursor(EditorBuffer.CARET_DOWN); 
                    System.out.println();
                    findMatchBackward(); 
                    findMatchForward();
                }
            } else if (keyCode == -6) {
                controller.showMenu(0);
            } else if (keyCode == -8) {
                getCurrentBuffer().backspace();
                matchCol=-1;
                matchRow=-1;
            } else if (keyCode == -7) {
                // -7 toggles selection; startSelection begins a new one from the buffer's current
                // state.
                if (getCurrentBuffer().selecting) {
                    getCurrentBuffer().selecting = false;
                } else {
                    getCurrentBuffer().startSelection();
                }
            } else if (keyCode == -5) {
                // Newline with auto-indent. Rows are scanned from the caret's new row upward to
                // the first non-empty row that ends in ";", ")" or "{", and its count of leading
                // spaces is inserted; a row ending in "}" stops the scan with no indent. Example:
                // a previous row "    foo();" gives four spaces.
                getCurrentBuffer().insertText("\n"); 
                matchCol=-1;
                matchRow=-1;

                String prevLine = null;
                int prevLineTabCount = 0;
                for (int i = getCurrentBuffer().getCursorRow(); i > -1; i--) {
                    prevLine = getCurrentBuffer().lines.elementAt(i).toString();
                    if (prevLine.length() > 0) { 
                        if (prevLine.substring(prevLine.length() - 1, prevLine.length()).equals(";") || 
                            prevLine.substring(prevLine.length() - 1, prevLine.length()).equals(")")) {
                            for (int z = 0; z < prevLine.length(); z++) {
                                if (prevLine.substring(z, z + 1).equals(" ")) {
                                    prevLineTabCount += 1;
                                } else {
                                    break;
                                }
                            }
                            
                            for (int z = 0; z < prevLineTabCount; z++) { 
                                getCurrentBuffer().insertText(" "); 
                            }
                            break;
                        } else if (prevLine.substring(prevLine.length() - 1, prevLine.length()).equals("{")) {
                            for (int z = 0; z < prevLine.length(); z++) {
                                if (prevLine.substring(z, z + 1).equals(" ")) {
                                    prevLineTabCount += 1;
                                } else {
                                    break;
                                }
                            }
                            
                            if (prevLineTabCount > 0) {
                                for (int z = 0; z < prevLineTabCount; z++) { 
                                    getCurrentBuffer().insertText(" "); 
                                }
                            }
                            
                            break;
                        } else if (prevLine.substring(prevLine.length() - 1, prevLine.length()).equals("}")) {
                            break;
                        }
                    }
                }
            } else if (keyCode == '#') {
                // Cycles the input mode 0, 1, 2, 3, back to 0.
                charset = (charset < 3) ? charset + 1 : 0;
            } else if (keyCode == '*') {
                overlayMode = 2; 
            } else if (keyCode >= '1' && keyCode <= '9') {
                matchCol=-1;
                matchRow=-1;

                // Mode 3 inserts the digit itself and ends any selection.
                if (charset == 3) {
                    getCurrentBuffer().insertText((char) keyCode + "");
                    if (getCurrentBuffer().selecting){getCurrentBuffer().selecting = false;}
                }else if (charset == 2 && keyCode != -5) {
                    controller.lineEditor = new TextBox("Изм. строку", controller.canvas.getCurrentBuffer().lines.elementAt(controller.canvas.getCurrentBuffer().getCursorRow()).toString(), 5000, TextField.ANY);
                    controller.lineEditor.addCommand(selectCommand);
                    controller.lineEditor.addCommand(backCommand);
                    controller.lineEditor.setCommandListener(this);
                    controller.display.setCurrent(controller.lineEditor);
                    if (getCurrentBuffer().selecting){getCurrentBuffer().selecting = false;}
                } else if (charset != 3 && charset != 2) {
                    if (getCurrentBuffer().selecting){getCurrentBuffer().selecting = false;}
                    // Pressing the same key again advances keyCharIndex, wrapping to 0 after the
                    // row's last character, and replaces the character inserted before. Key '1'
                    // puts "." first and "," second in place of its table characters.
                    if (keyIndex == keyCode - KEY_NUM1) 
                    { 
                        keyCharIndex = keyCharIndex >= charTable[charset * 10 + keyIndex + 1].length() - 1 ? 0 : keyCharIndex + 1;
                        getCurrentBuffer().backspace();
                        if (keyCode == '1' && keyCharIndex == 1) { 
                            getCurrentBuffer().insertText(","); 
                        } else {
                            getCurrentBuffer().insertText(charTable[charset * 10 + keyIndex + 1].substring(keyCharIndex, keyCharIndex + 1));
                        }
                    } else {
                        // A different digit starts a new cycle at index 0 and inserts without
                        // removing anything.
                        keyIndex = keyCode - KEY_NUM1; 
                        keyCharIndex = 0;
                        if (keyCode == '1' && keyCharIndex == 0) { 
                            getCurrentBuffer().insertText("."); 
                        } else {
                            getCurrentBuffer().insertText(charTable[charset * 10 + keyIndex + 1].substring(keyCharIndex, keyCharIndex + 1));
                        }
                    }
                    // Restarts the cycle timeout. tapTimer holds the RepaintTask, and a
                    // different key or an arrow press ends the cycle.
                    stopTapTimer();
                    startTapTimer();
                }
            } else if (keyCode == '0') {
                matchCol=-1;
                matchRow=-1;
                if (charset != 3)
                {
                    if (getCurrentBuffer().selecting){getCurrentBuffer().selecting = false;}
                    altCharset = true;

                    // The '0' key cycles through charTable[0] the same way, under keyIndex 9, which
                    // no other key uses.
                    if (keyIndex == 9) {
                        keyCharIndex = keyCharIndex >= charTable[0].length() - 1 ? 0 : keyCharIndex + 1;
                        getCurrentBuffer().backspace();
                        getCurrentBuffer().insertText(charTable[0].substring(keyCharIndex, keyCharIndex + 1));
                    } else {
                        keyIndex = 9; keyCharIndex = 0;
                        getCurrentBuffer().insertText(charTable[0].substring(keyCharIndex, keyCharIndex + 1));
                    }
                    stopTapTimer();
                    startTapTimer();
                }else{
                    getCurrentBuffer().insertText("0");
                }
            }
            
            // Any non-digit key, including '#' and '*', ends the cycle, so the next digit inserts
            // instead of replacing.
            if (keyCode < '0' || keyCode > '9')  {
                keyIndex = -1;
                keyCharIndex = -1;
            }
        }
        repaint();
    }

    /**
     * Select clears the current row, puts the caret at its column 0 and inserts the edited text
     * there. Either command returns through showMenu(-1).
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            controller.canvas.getCurrentBuffer().lines.setElementAt("", controller.canvas.getCurrentBuffer().getCursorRow());
            controller.canvas.getCurrentBuffer().setCursor(0, controller.canvas.getCurrentBuffer().getCursorRow());
            controller.canvas.getCurrentBuffer().insertText(controller.lineEditor.getString());
            controller.showMenu(-1);
        } else if (command == backCommand) {
            controller.lineEditor = null;
            controller.showMenu(-1);
        }
    }

    /**
     * Title of a buffer not yet saved to a file.
     */
    public static final String NEW_TITLE = "NewMidlet";

    /**
     * The new buffer is sized with the current visibleLines and becomes the current one.
     */
    public final void addNewBuffer() {
        buffers.addElement(new EditorBuffer(NEW_TITLE, true, visibleLines));
        currentIndex = buffers.size() - 1;
    }
	
    /**
     * With duplicate titles the first match wins; when nothing matches, currentIndex is left
     * unchanged.
     */
    public final boolean selectBufferByTitle(String name) {
        for (int i = 0; i < buffers.size(); i++) {
            if (getBuffer(i).title.equals(name)) {
                currentIndex = i;
                return true;
            }
        }
        return false;
    }

    public final void addBuffer(EditorBuffer buffer) {
        buffers.addElement(buffer);
        currentIndex = buffers.size() - 1;
    }
	
    /**
     * The last buffer is never removed, so getCurrentBuffer always has an element. The index is
     * clamped after removing the final one.
     */
    public final void removeCurrentBuffer() {
        if (buffers.size() != 1) {
            buffers.removeElementAt(currentIndex);
        }
        
        // Removing index 2 of 3 leaves 2 buffers, so the index drops to 1. Removing from the
        // middle keeps the index, which then names the buffer that followed.
        if (currentIndex >= buffers.size()){
            currentIndex--;
        }
        System.gc();
    }
	
    public final int getBufferCount() {
        return buffers.size();
    }
	
    public final EditorBuffer getCurrentBuffer() {
        // Vector.elementAt throws when currentIndex is out of range, and paint calls this many
        // times per frame.
        return (EditorBuffer) buffers.elementAt(currentIndex);
    }
	
    public final EditorBuffer getBuffer(int i) {
        return (EditorBuffer) buffers.elementAt(i);
    }
	
    /**
     * i must be a valid buffer index, since the repaint reads the buffer through it.
     */
    public final void setCurrentIndex(int i) {
        currentIndex = i;
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        // Only the arrows, -7 and -8 auto-repeat; held digits do not, so holding one does not run
        // through its characters.
        if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == -7 || keyCode == -8) {
            keyPressed(keyCode);
        }
    }
	
    private void initCharTable() {
        charTable = new String[36];
        // Only slots 0 to 19 are filled, which covers row 0 and the multi-tap rows of modes 0 and
        // 1; the rest stay null.
        for (int i = 0; i < 20; i++){
            charTable[i] = KeyChars.chars[i];
        }
    }

    protected final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        setFullScreenMode(true);
        // One row is kept for the status bar. A 320 px screen with a 16 px font gives 20 - 1 = 19
        // rows, and every buffer is told the new count.
        visibleLines=(int) Math.floor(getHeight()/font.getHeight())-1;
        for(int i=0;i<buffers.size();i++) {
            getBuffer(i).setVisibleRows(visibleLines);
        }
    }

    /**
     * Package-level access to the multi-tap state; setting both fields to -1 ends a cycle the same
     * way a non-digit key does.
     */
    static void resetKeyIndex(EditorCanvas canvas, int value) {
        canvas.keyIndex = value;
    }

    static void resetKeyCharIndex(EditorCanvas canvas, int value) {
        canvas.keyCharIndex = value;
    }

    /**
     * Menu edits change rows behind the canvas, so a bracket match found before may no longer
     * exist.
     */
    protected final void showNotify() {
        matchCol = -1;
        matchRow = -1;
    }

    /**
     * A fresh RepaintTask bound to this canvas is created and started on every tap; stopTapTimer
     * runs first, so at most one is held in tapTimer.
     */
    private void startTapTimer() {
        tapTimer = new RepaintTask(this);
        tapTimer.start();
    }

    private void stopTapTimer() {
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer = null;
        }
    }
}
