/*
 * Plays a horizontal sprite strip whose frames share the image's full height and are cut by width,
 * and steps them by elapsed engine time. advance keeps the frame in this object. advanceState and
 * advanceClamped keep time in hits and the frame in misses of a caller's FlagState, so one strip
 * can drive many independent instances. The draw methods cut the chosen frame with drawRegion, or
 * draw the whole image when there is one frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public Image sheet;
    public int frameWidth;
    public int frameHeight;
    public int frameDuration;
    public int frameCount;
    public int elapsed;
    public int currentFrame;
    public boolean wrapped;

    public FrameAnimation(int width, int duration, String path) {
        try {
            sheet = Image.createImage(path);
        } catch (Exception e) {
            // Load failures become an unchecked exception carrying only the message text.
            throw new RuntimeException(e.toString());
        }
        frameWidth = width;
        frameHeight = sheet.getHeight();
        // Integer division drops leftover columns; a 100-pixel strip with width 32 gives 3 frames.
        frameCount = sheet.getWidth() / width;
        frameDuration = duration;
        elapsed = 0;
        currentFrame = 0;
        wrapped = false;
    }

    public FrameAnimation(int width, byte[] data, int duration) {
        try {
            sheet = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        frameWidth = width;
        frameHeight = sheet.getHeight();
        frameCount = sheet.getWidth() / width;
        frameDuration = duration;
        elapsed = 0;
        currentFrame = 0;
        wrapped = false;
    }

    public FrameAnimation(byte[] data, int numFrames, int duration) {
        try {
            sheet = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Here the width is split evenly by the given count instead; 96 pixels and 3 frames gives
        // width 32.
        frameWidth = sheet.getWidth() / numFrames;
        frameHeight = sheet.getHeight();
        frameCount = numFrames;
        frameDuration = duration;
        elapsed = 0;
        currentFrame = 0;
        wrapped = false;
    }

    public final void advance() {
        // Time is used in whole frameDuration steps, so a long delta skips frames: duration 100
        // with 250 accumulated moves 2 frames and keeps 50. frameDuration must be positive or the
        // loop never ends.
        for (elapsed += Engine.deltaTime; elapsed >= frameDuration; elapsed -= frameDuration) {
            currentFrame++;
            // Set on every frame step, not only when the frame wraps.
            wrapped = true;
            if (currentFrame >= frameCount) {
                currentFrame -= frameCount;
            }
        }
    }

    public final void advanceState(FlagState state) {
        for (state.hits += Engine.deltaTime; state.hits >= frameDuration; state.hits -= frameDuration) {
            state.misses++;
            state.dirty = true;
            if (state.misses >= frameCount) {
                // active records that the end was reached; the frame still wraps, so playback
                // loops.
                state.active = true;
                state.misses -= frameCount;
            }
        }
    }

    public final void advanceClamped(FlagState state) {
        state.hits += Engine.deltaTime;
        // Once active, time keeps adding up but the frame stays fixed.
        if (state.active) return;

        while (state.hits >= frameDuration) {
            state.misses++;
            state.dirty = true;
            if (state.misses >= frameCount) {
                state.active = true;
                // Holds on the last frame; with 4 frames it stops at index 3.
                state.misses = frameCount - 1;
            }
            state.hits -= frameDuration;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (frameCount == 1) {
            g.drawImage(sheet, x, y, 0);
        } else {
            // Frame n is the region starting at x = frameWidth * n, drawn with no transform and
            // anchor 0.
            g.drawRegion(sheet, frameWidth * currentFrame, 0, frameWidth, frameHeight, 0, x, y, 0);
        }
    }

    public final void drawAt(Graphics g, int frameIndex, int x, int y) {
        if (frameCount == 1) {
            g.drawImage(sheet, x, y, 0);
        } else {
            g.drawRegion(sheet, frameWidth * frameIndex, 0, frameWidth, frameHeight, 0, x, y, 0);
        }
    }

    public final void drawState(Graphics g, FlagState state, int x, int y) {
        if (frameCount == 1) {
            g.drawImage(sheet, x, y, 0);
        } else {
            g.drawRegion(sheet, frameWidth * state.misses, 0, frameWidth, frameHeight, 0, x, y, 0);
        }
    }
}
