/*
 * Draws a paged list into BufferedScreen's graphics from a ListPage, whose names and kinds are
 * parallel arrays counted by size. It keeps cursor, the 1-based highlighted entry, and row, its
 * 1-based line on the visible page, so the first visible index is cursor - row. Keys move cursor
 * and row, turn pages, toggle the popup menu and marks, and pass select, delete, back and refresh
 * to the FileBrowserCallback. Handled keys end with a repaint through chen.MidletHost.show.
 * getPage and setPage store cursor and row in the page, so switching pages restores the position.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged list screen with numbered entries, icons, a cursor highlight,
 * optional multiple selection and an optional popup menu.
 * Entries can also be chosen with the numeric keys.
 */
public class PagedListScreen extends BufferedScreen {
    private ListPage page;
    /**
     * 1-based; the highlighted entry is page index cursor - 1.
     */
    public int cursor;
    /**
     * 1-based line of the cursor on the visible page, kept between 1 and linesPerPage.
     */
    public int row;
    private int lineHeight;
    private int headerHeight;
    /**
     * height / lineHeight minus two lines; for example height 320 and lineHeight 18 give 17 - 2 =
     * 15.
     */
    private int linesPerPage;
    String title;
    public PopupMenu menu;
    boolean menuOpen;
    /**
     * Sized in enableMarking to the names array length, which is the page's capacity rather than
     * its size.
     */
    boolean[] marked;
    boolean markingMode = false;
    /**
     * Indexed by kind - 1; slot 13 is the mark icon and slot 14 a background image drawn centred.
     */
    public static Image[] icons;
    public FileBrowserCallback listener;
    /**
     * x at which line numbers and the cursor highlight start.
     */
    public int numberColumn;

    public static int colorBackground;
    public static int colorText;
    public static int colorCursor;
    public static int colorHeader;
    public static int ready;

    public final String getItem(int ind) {
        return page.names[ind];
    }

    public final void replaceItem(int index, String s, int type) {
        // The kind is stored one above, as insertItem stores it.
        page.names[index] = s;
        page.kinds[index] = type + 1;
    }

    public final int getKind(int ind) {
        return page.kinds[ind];
    }

    public final void insertItem(String s, int kind) {
        page.add(s, kind);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String s) {
        if (s != null)
            title = s;
    }

    public final void enableMarking() {
        markingMode = true;
        // A fresh array, so every earlier mark is dropped.
        marked = new boolean[page.names.length];
    }

    public final void sortRange(int start, int end) {
        // Sorts entries start to end - 1 by name; a range shorter than two entries is left as it
        // is.
        if (end - start < 2)
            return; // nothing to do
        ListPage.sortByName(page.names, page.kinds,
            start, end - 1);
    }

    public final void setFocus(boolean focus) {
        // Gaining focus trims the page's capacity; losing it sets size to 0, which keeps the
        // arrays but empties the list.
        if (focus)
            page.trimCapacity();
        else {
            page.size = 0;
            // Marks belong to the rows being cleared, so a new listing starts unmarked.
            markingMode = false;
        }
    }

    /**
     * Scans from index 1 over the run of kind-6 entries; with kinds [k, 6, 6, 3] and size 4, ind
     * stops at 3.
     */
    public final void insertFirst(String name) {
        int ind = 1;
        for (;
                ind < page.size && page.kinds[ind] == 6;
                ind++
            )
            ;
        // When nothing follows the run, the name is appended with kind 5; otherwise the entry at
        // ind is re-added with its kind lowered by one, and the name takes its place as kind 6.
        if (ind >= page.size)
            page.add(name, 5);
        else {
            page.add(page.names[ind], page.kinds[ind] - 1);
            page.names[ind] = name;
            page.kinds[ind] = 6;
        }
    }

    final void removeItem(int ind) {
        // Stepping up afterwards keeps the cursor in range once the list is one entry shorter.
        page.removeAt(ind);
        scrollUp();
    }

    /**
     * Counts first to size the array, then fills it; null means marking is off or nothing is
     * marked.
     */
    public final int[] getMarkedIndices() {
        if (!markingMode)
            return null;
        int count = 0;

        for (int i = page.size; i > 0; i--)
            if (marked[i]) count++;

        if (count == 0) return null;

        final int[] result = new int[count];
        count = 0;

        // Indices are collected from high to low, so the result is in descending order.
        for (int i = page.size; i > 0; i--)
            if (marked[i]) result[count++] = i;
        return result;
    }

    /**
     * Creates a new PagedListScreen object with initial page.
     * The listener is called back for actions on the selected items.
     *
     * @param page  Initial page
     * @param listener  Listener for browser generated events
     */
    public PagedListScreen(ListPage page,
                FileBrowserCallback listener) {
        super();
        // Set each time a screen is constructed.
        ready = 1;
        // The font is created only when none exists yet, so screens share it.
        if (font == null) font = Font.getFont(Font.FONT_STATIC_TEXT);
        row = cursor = 1;
        lineHeight = font.getHeight() + 2;
        headerHeight = font.getHeight() + 1;
        // The same layout is recomputed by recalcLayout and at the start of paint.
        linesPerPage = height / lineHeight - 2;
        menuOpen = false;
        this.listener = listener;
        this.page = page;
        title = page.name;
        // Registers this screen as MessageCanvas's listener.
        MessageCanvas.listener = this;
        chen.MidletHost.show.repaint();
    }

    public final ListPage getPage() {
        // The page carries cursor and row, so returning to it restores the position.
        page.cursor = cursor;
        page.row = row;
        return page;
    }

    /**
     * The outgoing page keeps its position and is trimmed before the new page's title, cursor and
     * row are loaded.
     */
    public final void setPage(ListPage nPage) {
        page.cursor = cursor;
        page.row = row;
        page.trimCapacity();
        page = nPage;
        title = nPage.name;
        cursor = nPage.cursor;
        row = nPage.row;
    }

    public void recalcLayout() {
        lineHeight = font.getHeight() + 2;
        headerHeight = font.getHeight() + 1;
        linesPerPage = height / lineHeight - 2;
    }

    public void paint() {
        if (page == null)
            return;
        // A rotation since the last frame changes the height, and with it the lines of a page.
        linesPerPage = height / lineHeight - 2;
        // A smaller page after a rotation pulls the cursor line onto the last line.
        if (row > linesPerPage)
            row = linesPerPage;
        graphics.setFont(font);

        graphics.setColor(colorBackground);
        graphics.fillRect(0, 0, PagedListScreen.width,
                     height);

        if (PagedListScreen.icons[14] != null)
            graphics.drawImage(PagedListScreen.icons[14],
                              PagedListScreen.width / 2,
                              height / 2, Graphics.VCENTER |
                              Graphics.HCENTER);

        // Highlight width covers the row number, the dot and the cursor entry's name.
        int nw = font.stringWidth(row + "." +
                                   page.names[cursor - 1]);

        graphics.setColor(colorCursor);

        // y is headerHeight + 2 + (row - 1) * lineHeight; for row 3, lineHeight 18 and
        // headerHeight 17 that gives 55.
        graphics.fillRoundRect(numberColumn,
                              2 + row * lineHeight - lineHeight +
                              headerHeight,
                              nw,
                              headerHeight, 7, headerHeight);
        graphics.setColor(colorHeader);
        graphics.fillRect(0, 0, PagedListScreen.width, headerHeight);
        graphics.setColor(colorText);
        int m = font.stringWidth(title);
        String t = chen.MidletHost.showTime();
        // The clock is right-aligned when title and clock fit together; otherwise it is drawn just
        // past the title at m + 3.
        if (m + 2 + font.stringWidth(t) <
                PagedListScreen.width) {
            graphics.drawString(t, PagedListScreen.width - 2,
                    2, Graphics.TOP |
                              Graphics.RIGHT);
        } else graphics.drawString(t, m + 3, 2, Graphics.TOP |
                                  Graphics.LEFT);

        paintItems();
        // Bottom-right shows size, cursor and the back label; bottom-left shows the menu label
        // only when a menu exists.
        graphics.drawString(page.size + " " + cursor + "Назад", PagedListScreen.width, height,
                          Graphics.BOTTOM | Graphics.RIGHT);

        if (menu != null) {
            graphics.drawString("Меню", 0, height, Graphics.BOTTOM |
                              Graphics.LEFT);
            if (menuOpen) menu.paint(graphics);
        }
    }

    private void paintItems() {
        // With size 20, linesPerPage 15, cursor 18 and row 3, topIndex is 15 and 5 lines are
        // drawn.
        final int topIndex = cursor - row;
        final int numlines = Math.min(linesPerPage,
                         page.size - topIndex);

        graphics.drawString(title, 2,
                          headerHeight + 2 - lineHeight,
                          Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < numlines; i++) {
            int index = topIndex + i;
            int type;
            // Kind 0 draws no icon; kind k draws icons[k - 1].
            if ((type = page.kinds[index]) > 0)
                graphics.drawImage(
                    PagedListScreen.icons[type - 1],
                    1,
                    headerHeight + lineHeight * i,
                    Graphics.TOP | Graphics.LEFT);
            // Lines are numbered 1 and up from the top of each page, the same numbers the digit
            // keys select.
            String num = (i + 1) + ".";

            graphics.drawString(num, numberColumn,
                              headerHeight +
                              lineHeight * i,
                              Graphics.TOP | Graphics.LEFT);

            // the first entry is never shown as marked
            if (markingMode && (topIndex + i) != 0 && marked[topIndex + i])
                graphics.drawImage(
                    PagedListScreen.icons[13],
                    1,
                    headerHeight + lineHeight * i,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawString(page.names[topIndex + i],
                              numberColumn +
                              font.stringWidth(num),
                              headerHeight +
                              lineHeight * i,
                              Graphics.TOP |
                              Graphics.LEFT);
        }

    }

    /**
     * Moving up from the first entry wraps the cursor to the last entry with row held at 1. When
     * the whole list fits on one page, row equals cursor.
     */
    private void scrollUp() {
        row--;
        cursor--;
        if (row < 1) row = 1;
        if (cursor < 1) {
            cursor = page.size;
        }
        if (page.size <= linesPerPage) row =
                cursor;
    }

    void pageUp() {
        // Jumps to the top line of the previous page: cursor 20, row 5 and 15 lines give 1.
        cursor += 1 - linesPerPage - row;
        row = 1;
        if (cursor < 1) {
            // Wraps to the start of the last page: size 40 gives 31. For size 30 the result is 31,
            // and the next line brings it back to 16.
            cursor = page.size - (page.size % linesPerPage) +
                1;
        }
        if (cursor > page.size) cursor -=
                linesPerPage;
    }

    void pageDown() {
        // Moves to the top line of the next page, or back to the first entry when past the end.
        cursor += linesPerPage - row + 1;
        row = 1;
        if (cursor > page.size) cursor
                = 1;
    }

    public void keyRepeated(int i) {
        keyPressed(i);
    }

    public void keyPressed(int keyCode) {
        // Cases that end in break repaint at the end; cases that return skip the repaint.
        switch (keyCode) {
        case -6: // toggle menu
            if (menu != null) {
                menuOpen = !menuOpen;
            } else {
                return;
            }
            break;
        case -1: // up
            if (menuOpen && menu != null) {
                menu.moveUp();
            } else
                scrollUp();
            break;
        case -2: // down
            if (menuOpen && menu != null) {
                menu.moveDown();
            } else {
                row++;
                // At the bottom line with more entries below, row stays put so the page scrolls by
                // one; past the last entry both wrap to 1.
                if (row > linesPerPage && cursor <
                        page.size) row = linesPerPage;
                cursor++;
                if (cursor > page.size) {
                    row = 1;
                    cursor = 1;
                }
            }
            break;
        case -4: // next page
            if (!menuOpen || menu == null)
                pageDown();
            break;
        case -3: // previous page
            if (!menuOpen || menu == null)
                pageUp();
            break;
        case -5: // select
            if (menuOpen && menu != null) {
                menu.activate();
                menuOpen = !menuOpen;
            } else if (markingMode) {
                // Toggles the mark for entry cursor - 1.
                marked[cursor - 1] = !marked[cursor - 1];
            } else {
                select();
                return;
            }
            break;
        case -8: { // delete
            if (markingMode) {
                final int[] indices =
                    getMarkedIndices();
                if (indices == null) return;
                else
                    for (int i = 0; i < indices.length;
                            i++) {
                        // Each marked entry is unmarked, then removed only when the listener's
                        // delete returns true.
                        marked[indices[i]] = false;
                        if (listener.delete(indices[i]))
                            removeItem(indices[i]);
                    }
            }
            else if (listener.delete(cursor - 1))
                removeItem(cursor - 1);
            break;
        }
        case '#':
            handleHashKey();
            return;
        case '*':
            return;
        case -10: // leave the application screen
            chen.MidletHost.display.setCurrent(null);
            return;
        case -7: // back
            if (menuOpen && menu != null) {
                menuOpen = false;
                menu.state = 2;
                menu.update();
            } else {
                listener.back();
            }
            break;
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            keyCode = keyCode - '0';
            // A digit picks a menu item while the menu is open, or when the line it names lies
            // past the last entry. Otherwise it moves to that line and selects it: cursor 18, row
            // 3 and key '5' give cursor 20 and row 5.
            if (menuOpen || keyCode + cursor - row >
                    page.size) {
                if (menuOpen && menu != null
                        && keyCode <= menu.itemCount) {
                    menu.selected = keyCode - 1;
                    menu.activate();
                    menuOpen = !menuOpen;
                    break;
                }
            } else {
                cursor -= row - keyCode;
                row = keyCode;
                select();
            }
            break;
        case '0':
            // '0' asks the listener to refresh without repainting here.
            listener.fresh();
            return;
        default:
            return;
        }
        chen.MidletHost.show.repaint();

    }

    public void select() {
        listener.select();
    }

    /** '#' rotates the screen. */
    private void handleHashKey() {
        chen.MidletHost.show.rotate();
        chen.MidletHost.show.repaint();
    }
}
