/*
 * Progress panel that MessageCanvas paints over the current screen while MessageCanvas.progress
 * points to it. Callers report progress through setTitleProgress or setRemaining, or attach a
 * stream that a thread of its own polls every 500 ms. setDone keeps done rising and capped at
 * total, and repaints. In two-stage mode a second bar adds each stage's advances to grandDone,
 * measured against the first total.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar implements Runnable {

    private String title;
    private String subtitle;
    private long total;
    private long done;
    private long grandTotal;
    private long grandDone;
    private boolean running;
    private boolean twoStage;
    private int barY;
    private int barWidth;
    private int lineHeight;
    private long startTime;
    private SeekableStream source;

    public ProgressBar(String title, long total, boolean twoStage) {
        this.title = title;
        this.subtitle = title;
        // A total of at least 1 keeps the percentage and bar-width divisions from dividing by
        // zero.
        this.total = Math.max(1L, total);
        this.done = 0L;
        this.grandTotal = this.total;
        this.grandDone = 0L;
        this.lineHeight = BufferedScreen.font.getHeight();
        // The panel is anchored to the bottom: four text lines plus 50 pixels for two stages, two
        // plus 50 for one, e.g. height 320 and 16-pixel lines give barY 238.
        this.barY = twoStage
            ? BufferedScreen.height - (lineHeight << 2) - 50
            : BufferedScreen.height - (lineHeight << 1) - 50;
        this.barWidth = BufferedScreen.width - 6;
        this.startTime = System.currentTimeMillis();
        this.running = true;
        this.twoStage = twoStage;
    }

    public final void attach(SeekableStream source) {
        this.source = source;
        new Thread(this).start();
    }

    public final void stop() {
        this.running = false;
        MessageCanvas.progress = null;
    }

    public final void paint(Graphics g) {
        g.setFont(BufferedScreen.font);
        g.setColor(0xCD5C5C);
        g.fillRect(0, barY, BufferedScreen.width, BufferedScreen.height - barY);
        g.setColor(0xCD);

        if (twoStage) {
            int y = barY + 1;
            g.drawString(title, 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 1;
            // The percentage is computed in long, e.g. 250 of 1000 gives 25; the time is
            // milliseconds since construction.
            g.drawString("Выполнено:" + 100L * done / total + "%", 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 18;
            g.drawString(subtitle, 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 2;
            g.drawString(
                "Всего завершено" + 100L * grandDone / grandTotal + "% Время:" + (System.currentTimeMillis() - startTime),
                5, y, Graphics.TOP | Graphics.LEFT
            );

            int barTop = barY + 3 + 2 * lineHeight;
            g.setColor(0x55FF);
            g.fillRoundRect(3, barTop, barWidth, 15, 5, 15);
            if (done > 0L) {
                g.setColor(0xFFD700);
                // The fill is proportional, e.g. barWidth 234 with 250 of 1000 done gives 58.
                g.fillRoundRect(3, barTop, (int) (barWidth * done / total), 15, 5, 15);
            }

            barTop = barY + 26 + 4 * lineHeight;
            g.setColor(0x55FF);
            g.fillRoundRect(3, barTop, barWidth, 15, 5, 15);
            if (done > 0L) {
                g.setColor(0xFFD700);
                g.fillRoundRect(3, barTop, (int) (barWidth * grandDone / grandTotal), 15, 5, 15);
            }
        } else {
            int y = barY + 3;
            g.drawString(title, 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 3;
            g.drawString("Выполнено:" + 100L * done / total + "% Время:" + (System.currentTimeMillis() - startTime), 5, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x55FF);
            y += lineHeight + 2;
            g.fillRoundRect(3, y, barWidth, 30, 5, 30);
            if (done > 0L) {
                g.setColor(0xFFD700);
                g.fillRoundRect(3, y, (int) (barWidth * done / total), 30, 5, 30);
            }
        }
    }

    /**
     * Starts a new stage: done goes back to 0, while grandDone and grandTotal are kept.
     */
    public final void setTotal(long total) {
        this.total = Math.max(1L, total);
        this.done = 0L;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Values below done are ignored and ones past total are clamped, so done only rises; in
     * two-stage mode grandDone gains the same step, e.g. done 300 to 500 adds 200.
     */
    private void setDone(long v) {
        if (v < done)
            return;

        if (v >= total)
            v = total;

        if (twoStage) {
            grandDone += v - done;
        }

        done = v;
        chen.MidletHost.show.repaint();
    }

    public final void setTitleProgress(String title, long v) {
        this.title = title;
        setDone(v);
    }

    /**
     * Takes the amount left, e.g. 400 left of 1000 sets done to 600.
     */
    public final void setRemaining(long v) {
        setDone(total - v);
    }

    /**
     * Polls the attached stream's position until stop clears running or the stream's input is
     * null; exceptions are swallowed and polling goes on.
     */
    public final void run() {
        while (running) {
            try {
                Thread.sleep(500L);
                if (source == null)
                    continue;

                setDone(source.position());
                if (source.input == null)
                    break;
            } catch (Exception e) {
            }
        }
    }
}
