/*
 * Keeps one background thread, held in the static instance, that repaints the game canvas about
 * every 100 ms and can also set the loading indicator's percentage. start stops any live loop
 * before launching a fresh thread. stopLoop clears running, then yields until run marks itself no
 * longer alive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RepaintThread extends Thread {

	public boolean showProgress = false;
	public int duration;
	
	public static RepaintThread instance = new RepaintThread();

	public volatile boolean running = false;
	public volatile boolean alive = false;
	public long startTime;

	public static void start(boolean showProgress, int duration) {
		if (instance != null) {
			if (instance.alive) {
				stopLoop();
			}
		}
		instance = null;
		instance = new RepaintThread();
		instance.showProgress = showProgress;
		if (showProgress) instance.duration = duration;
		instance.alive = true;
		instance.running = true;
		instance.start();
	}

	public static void stopLoop() {
		if (instance == null) return;
		synchronized (instance) {
			instance.running = false;
		}
		while (instance.alive) {
			Thread.yield();
		}
	}

	public final void run() {
		startTime = System.currentTimeMillis();
		int progress;
		while (this.running) {
			if (showProgress) {
				// Percent of the duration that has elapsed, capped at 100: with duration 2000,
				// after 500 ms this is 25.
				progress = (int) ((System.currentTimeMillis() - startTime) * 100 / duration);
				if (progress > 100) progress = 100;
				GameClient.loadingIndicator.setProgress(progress);
			}
			GameClient.gameCanvas.paintNow();
			((Canvas) GameClient.gameCanvas).repaint();
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			Thread.yield();
		}
		synchronized (this) {
			alive = false;
		}
	}
}
