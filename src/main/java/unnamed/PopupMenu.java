package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Numbered popup list drawn over a screen. The owner sets items, itemCount and width; activate()
 * runs the item at selected and is overridden by the owner that has actions.
 */
public class PopupMenu {
    public String[] items;
    public int itemCount;
    public int selected;
    public int width;
    /** 2: the menu was closed with back. */
    public int state;

    public void moveUp() {
        selected = selected > 0 ? selected - 1 : itemCount - 1;
    }

    public void moveDown() {
        selected = selected < itemCount - 1 ? selected + 1 : 0;
    }

    public void activate() {
    }

    public void update() {
        // A menu closed with back opens again at its first item.
        if (state == 2)
            selected = 0;
        state = 0;
    }

    public void paint(Graphics g) {
        int lineHeight = BufferedScreen.font.getHeight() + 2;
        // A menu longer than the screen shows the lines around the selected item.
        int lines = Math.min(itemCount, (BufferedScreen.height - lineHeight) / lineHeight - 1);
        int top = Math.max(0, Math.min(selected - lines / 2, itemCount - lines));
        int h = lineHeight * lines + 2;
        int y = BufferedScreen.height - lineHeight - h;
        g.setFont(BufferedScreen.font);
        g.setColor(PagedListScreen.colorBackground);
        g.fillRect(0, y, width, h);
        g.setColor(PagedListScreen.colorCursor);
        g.fillRect(1, y + 1 + (selected - top) * lineHeight, width - 2, lineHeight);
        g.setColor(PagedListScreen.colorHeader);
        g.drawRect(0, y, width - 1, h - 1);
        g.setColor(PagedListScreen.colorText);
        for (int i = 0; i < lines; i++)
            g.drawString((top + i + 1) + ". " + items[top + i], 2, y + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
}
