/*
 * Static helpers for a single off-screen frame buffer and frame timing. createBuffer must run
 * before drawBuffer or any use of bufferGraphics. tick measures frameDelta and counts frames per
 * one-second window, and clampDelta caps that delta. nextRandom draws from one shared Random.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenBuffer {

    /**
     * Returns a uniform value in [0, i) and needs i > 0. >>> 1 makes the sample non-negative.
     * Samples in the last partial block of size i are rejected, detected when the sum overflows
     * below zero, so no remainder is favoured.
     */
    public static int nextRandom(int i) {
        int j;
        int k;
        do {
            j = random.nextInt() >>> 1;
        } while ((j - (k = j % i)) + (i - 1) < 0);
        return k;
    }

    /**
     * Caps a long pause at 250 ms, so a single step after a stall cannot jump too far.
     */
    public static void clampDelta() {
        if (frameDelta > 250L) {
            frameDelta = 250L;
        }
    }

    public static void tick() {
        long l = System.currentTimeMillis();
        frameDelta = l - lastTick;
        // Two ticks in the same millisecond leave lastTick unchanged and are not counted.
        if (frameDelta == 0L) {
            return;
        }
        lastTick = l;
        if (lastTick - fpsWindowStart >= 1000L) {
            // fpsCounter counts frames since the current one-second window began, so it restarts
            // near 1 each second.
            fpsCounter = 0;
            fpsWindowStart = lastTick;
        }
        fpsCounter++;
    }

    public static void createBuffer(int i, int j) {
        width = i;
        height = j;
        buffer = Image.createImage(i, j);
        bufferGraphics = buffer.getGraphics();
        applyClip();
    }

    public static void drawBuffer(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, 0);
    }

    private static void applyClip() {
        bufferGraphics.setClip(0, 0, width, height);
    }

    public OffscreenBuffer() {
    }
    public static Random random = new Random();
    public static int fpsCounter = 0;
    public static long fpsWindowStart;
    public static long lastTick;
    public static long frameDelta;
    public static int width;
    public static int height;
    public static Image buffer;
    public static Graphics bufferGraphics;

    static {
        fpsWindowStart = System.currentTimeMillis();
        lastTick = fpsWindowStart;
        // Starting delta used until the first tick.
        frameDelta = 100L;
    }
}
