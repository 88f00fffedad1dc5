/*
 * Canvas that runs itself on its own thread: start sets active, shows the canvas and launches a
 * new thread. stop only clears the flag and the reference without interrupting the thread, so run
 * must check active to end.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public abstract class RunnableCanvas extends Canvas implements Runnable {
	public boolean active = false;
	public Thread       thread;

	public final void start(Display display) {
		this.active = true;
		display.setCurrent(this);
		this.thread = null;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop() {
		this.active = false;
		this.thread = null;
	}

	public abstract void run();
}
