/*
 * MIDlet entry point: the first start creates the shared canvas and runs the game loop on its own
 * thread, and the app ends once that loop returns.
 */
import javax.microedition.midlet.MIDlet;

public final class Incadia extends MIDlet implements Runnable
{
    public static GameCanvas canvas;

    protected final void startApp()
    {
        // A later start, such as a resume after pause, reuses the canvas instead of starting a
        // second loop thread.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            new Thread(this).start();
        }
        else
            canvas.showNotify();
    }

    public final void run()
    {
        ComboGame.runGameLoop();
        notifyDestroyed();
    }

    protected final void pauseApp()
    {
        canvas.pause();
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
