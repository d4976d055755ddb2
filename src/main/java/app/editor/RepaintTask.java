/*
 * Runs a one-second delayed reset on its own thread: it sets the canvas's two key indices to -1
 * and repaints, unless cancel interrupts it first.
 */
package app.editor;

/**
 * After one second, clears the canvas's pending key state and repaints it.
 */
final class RepaintTask extends Thread
{
    private Object vLock;
    private final EditorCanvas canvas;
    public final void cancel()
    {
        synchronized (this.vLock)
        {
            this.interrupt();
        }
    }
    public final void run()
    {
        try
        {
            // An interrupt from cancel during this sleep throws, skipping both resets and the
            // repaint.
            Thread.sleep(1000L);
            EditorCanvas.resetKeyIndex(this.canvas, -1);
            EditorCanvas.resetKeyCharIndex(this.canvas,-1);
            this.canvas.repaint();
        }
        catch (Exception e)
        {}
    }

    private RepaintTask(EditorCanvas canvas, byte flag)
    {
        this.canvas = canvas;
        this.vLock = "killtoken";
    }

    RepaintTask(EditorCanvas canvas)
    {
       this(canvas, (byte)0);
    }
}
