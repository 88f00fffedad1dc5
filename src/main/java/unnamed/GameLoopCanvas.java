package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/** Canvas driven by its own thread. **/
public abstract class GameLoopCanvas extends Canvas implements Runnable {

    /** Game thread. **/
    public Thread thread = null;
    /** A flag that indicates that the thread is running. **/
    public boolean running = false;

    /**
     * Shows this canvas and starts its thread.
     */
    public final void start(Display display) {
        // Set before the thread exists, so the new thread reads it as true from its first run.
        running = true;

        display.setCurrent(this);

        thread = null;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops it.
     */
    public final void stop() {
        // Only clears the flag and the reference. The thread ends whenever run returns, not here.
        running = false;
        thread = null;
    }

    public abstract void run();
}
