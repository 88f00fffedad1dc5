/*
 * Canvas base that runs a subclass's run() on its own thread. start() shows the canvas and spawns
 * the thread; stop() only clears running, so run() must poll it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class GameCanvas extends Canvas implements Runnable
{

    public boolean running = false;
    public Thread  thread;

    public final void start(Display display) {
        this.running = true;
        display.setCurrent(this);
        this.thread = null;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.running = false;
        this.thread = null;
    }

    public abstract void run();
}
