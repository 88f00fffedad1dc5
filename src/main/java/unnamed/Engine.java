package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {

    public static Random random = new Random();
    public static int frameCount = 0;
    public static long fpsWindowStart = System.currentTimeMillis();
    public static long lastTime = fpsWindowStart;
    public static long deltaTime = 100L;
    public static int width;
    public static int height;
    public static Image buffer;
    public static Graphics bufferGraphics;

    /**
     * Returns a random number uniformly distributed over the range [0, bound - 1].
     * Rejects samples that fall into the biased remainder region to ensure fairness.
     */
    public static int randomBelow(int bound) {
        // Rejection sampling: accepts x only if the whole block of bound values starting at x - r
        // fits below 2^31, so each residue is equally likely; bound must be positive.
        int x;
        do {
            x = random.nextInt() >>> 1; // non-negative int [0, 2^31-1]
            int r = x % bound;
            if (x - r + (bound - 1) >= 0) {
                return r;
            }
        } while (true);
    }

    /**
     * Caps the frame delta time to prevent excessively large updates.
     */
    public static void clampDelta() {
        if (deltaTime > 250L) {
            deltaTime = 250L;
        }
    }

    /**
     * Advances engine state: computes frame delta time and tracks FPS.
     * If no time has elapsed since the last tick, the method returns early.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Delta may exceed 250 ms here; callers cap it with clampDelta.
        deltaTime = now - lastTime;

        // Ignore if no time has elapsed
        if (deltaTime == 0L) {
            // Keeps lastTime unchanged so the elapsed time carries into the next call instead of
            // being lost.
            return;
        }

        lastTime = now;

        // Reset FPS counter every second
        if (lastTime - fpsWindowStart >= 1000L) {
            // frameCount restarts when a window of at least 1000 ms has passed, so it counts
            // frames within the current window, not a rolling rate.
            frameCount = 0;
            fpsWindowStart = lastTime;
        }

        // Increment frame count
        frameCount++;
    }

    /**
     * Creates an offscreen buffer with the specified width and height.
     */
    public static void createBuffer(int w, int h) {
        width = w;
        height = h;
        buffer = Image.createImage(w, h);
        bufferGraphics = buffer.getGraphics();
        // The clip must match the new size, or drawing into a resized buffer stays limited to the
        // old area.
        applyClip();
    }

    /**
     * Draws the offscreen buffer onto the given screen graphics.
     */
    public static void drawBuffer(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, 0);
    }

    private static void applyClip() {
        bufferGraphics.setClip(0, 0, width, height);
    }
}
