/*
 * Background loop that ticks and repaints the shared canvas about every 100 ms. It can also feed a
 * progress bar with elapsed time. The static start replaces the single shared instance after
 * stopping a live one, and stopLoop blocks until run clears alive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RenderThread extends Thread {

    /**
     * Single shared loop; start always replaces it with a fresh thread.
     */
    public static RenderThread instance = new RenderThread();    
    public volatile boolean running = false;
    public volatile boolean alive = false;
    /**
     * Set by start before the thread runs; when true, run updates the progress bar every pass.
     */
    public boolean useProgress = false;
    
    public long startTime;
    public int duration;
    
    /**
     * The duration is stored only when progress is requested, because run only divides by it in
     * that case.
     */
    public static void start(final boolean progress, final int duration) {        
        if(instance != null) {
            if(instance.alive) {
                stopLoop();
            }
        }
        
        instance = null;
        instance = new RenderThread();
        
        instance.useProgress = progress;
        if(progress) {
            instance.duration = duration;
        }
        
        // Both flags are set before the thread starts, so stopLoop can wait on alive straight
        // away.
        instance.alive = true;
        instance.running = true;
        instance.start();
    }
    
    public static void stopLoop() {
        if(instance == null) {
            return;
        }
        
        synchronized(instance) {
            instance.running = false;
        }
        // Busy-waits until run finishes its current pass and clears alive.
        while(instance.alive) {
            Thread.yield();
        }
    }
    
    public final void run() {
       
        startTime = System.currentTimeMillis();
        
        while(running) {
            if(useProgress) {
                // Elapsed time is turned into a percentage, e.g. 500 ms of a 2000 ms duration
                // gives 25; later passes are capped at 100.
                int progress = (int)(100 * (System.currentTimeMillis() - startTime) / duration);
                if(progress > 100) {
                    progress = 100;
                }
                Prop.progressBar.setProgress(progress);
            }
            
            Prop.canvas.tick();
            ((Canvas)Prop.canvas).repaint();
            
            try {
                Thread.sleep(100);
            } catch(final Exception ex) { }
            
            Thread.yield();
        }
        
        synchronized(this) {
            alive = false;
        }
    }
}
