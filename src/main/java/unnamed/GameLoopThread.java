/*
 * Runs a background loop roughly every 100 ms that ticks and repaints Game.display and, in
 * progress mode, feeds a 0 to 100 percentage to the splash screen. start replaces the single
 * static thread and stopLoop halts it, waiting on isFinished, which is set before the thread
 * starts and cleared only when run exits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameLoopThread extends Thread {
	
	public long st;
	public int duration;
	public static GameLoopThread thread = new GameLoopThread();
	public volatile boolean running = false, isFinished = false;
	public boolean useProgress = false;
	
	public final static void start(boolean setProgress, int value) {
		// A previous loop that is still active is stopped and waited for before the new one
		// replaces it.
		if(thread != null && thread.isFinished) {
			stopLoop();
		}
		thread = null;
		thread = new GameLoopThread();
		thread.useProgress = setProgress;
		if(setProgress) {
			thread.duration = value;
		}
		thread.isFinished = true;
		thread.running = true;
		thread.start();
	}
	
	public final static void stopLoop() {
		if(thread == null) {
			return;
		}
		synchronized(thread) {
			thread.running = false;
		}
		while(thread.isFinished) {
			Thread.yield();
		}
	}
	
	public final void run() {
		st = System.currentTimeMillis();
		while(running) {
			if(useProgress) {
				long time = System.currentTimeMillis();
				// Progress is elapsed time over duration as a percentage, so 1500 of 3000 gives
				// 50, clamped at 100.
				int progress = (int)((time - st) * (long) 100 / (long) duration);
				if(progress > 100) {
					progress = 100;
				}
				SplashScreen2 screen = Game.splash;
				screen.begin(progress);
			}
			Game.display.tick();
			((Canvas) Game.display).repaint();
			try {
				Thread.sleep(100);
			} catch(Exception e) {}
			Thread.yield();
		}
		synchronized(this) {
			isFinished = false;
		}
	}
	
}
