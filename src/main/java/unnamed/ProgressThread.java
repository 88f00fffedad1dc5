/*
 * Runs a background loop that repaints the main canvas about every 100 ms. In repeating mode it
 * also sets the loading screen's progress from the time elapsed. Only the instance in current is
 * tracked: start stops a live predecessor, then launches a fresh thread. stopLoop clears running
 * and spins until run clears alive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ProgressThread extends Thread
{
  public ProgressThread()
  {
    repeating = false;
    running = false;
    alive = false;
  }

  public static void start(boolean flag, int i1)
  {
    // Waiting for the old loop to exit keeps two threads from painting at once.
    if(current != null && current.alive)
      stopLoop();
    current = null;
    current = new ProgressThread();
    current.repeating = flag;
    // durationMs is set only in repeating mode, and only repeating mode divides by it.
    if(flag)
      current.durationMs = i1;
    current.alive = true;
    current.running = true;
    current.start();
  }

  public static void stopLoop()
  {
    if(current == null)
      return;
    synchronized(current)
    {
      current.running = false;
    }
    // alive is volatile, so this yield loop sees run's final write and returns once that thread
    // has left its loop.
    while(current.alive) 
      Thread.yield();
  }

  public final void run()
  {
    startTime = System.currentTimeMillis();
    do
    {
      if(!running)
        break;
      if(repeating)
      {
        // elapsed share of the duration, in percent
        long l1 = System.currentTimeMillis() - startTime;
        // Example: 2500 ms elapsed with durationMs 5000 gives 50; past the duration the value is
        // clamped to 100.
        int i1 = (int)((l1 * 100L) / (long)durationMs);
        if(i1 > 100)
          i1 = 100;
        Game.loadingScreen.setProgress(i1);
      }
      Game.mainCanvas.paintNow();
      ((Canvas)Game.mainCanvas).repaint();
      try
      {
        Thread.sleep(100L);
      }
      catch(Exception exception) { }
      Thread.yield();
    } while(true);
    // alive is cleared only after the loop ends, so stopLoop returns after the last repaint.
    synchronized(this)
    {
      alive = false;
    }
  }

  public static ProgressThread current = new ProgressThread();
  public long startTime;
  public boolean repeating;
  public int durationMs;
  public volatile boolean running;
  public volatile boolean alive;

}
