/*
 * Plays a horizontal strip of equally wide frames cut from an image region, stepping the index by
 * elapsed time against a per-frame delay. A sprite can keep its own index through update, which is
 * driven by the shared OffscreenBuffer.frameDelta, or it can advance external Slot objects.
 * Drawing takes the source x as frameOffset plus index times frameWidth, with the index clamped to
 * the last frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite {

	public int frameOffset;
	public int regionY;
	public int regionWidth;
	public int regionHeight;
	public Image image;
	public int frameWidth;
	public int frameHeight;
	public int frameDelay;
	public int frameCount;
	public int elapsed;
	public int frameIndex;
	public boolean looped;
	private String name = "";

	public AnimSprite(int w, int speed, String resName) {
		try {
			image = Image.createImage(resName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + resName + ": " + e);
		}
		frameWidth = w;
		frameHeight = image.getHeight();
		// Integer division drops leftover pixels: a 100-pixel-wide image with w 32 gives 3 frames.
		frameCount = image.getWidth() / frameWidth;
		frameDelay = speed;

		elapsed = 0;
		frameIndex = 0;
		looped = false;

		frameOffset = 0;
		regionY = 0;
		regionWidth = image.getWidth();
		regionHeight = image.getHeight();
	}

	// frame layout taken from a loaded sheet entry; the region is split
	// horizontally into img.frameWidth frames
	public AnimSprite(ImageInfo img) {
		image = img.image;
		name = img.name;
		frameOffset = img.originX;
		regionY = img.originY;
		regionWidth = img.totalWidth;
		regionHeight = img.totalHeight;
		// img.frameWidth is used as the frame count and img.frameHeight as the delay; a 120-pixel
		// region with img.frameWidth 4 gives 30-pixel frames.
		frameWidth = regionWidth / img.frameWidth;
		frameHeight = regionHeight;
		frameCount = img.frameWidth;
		frameDelay = img.frameHeight;
		
		elapsed = 0;
		frameIndex = 0;
		looped = false;
	}
	

	public final void update() {
		try {
			elapsed = (int) (elapsed + OffscreenBuffer.frameDelta);
			// Loops so that one long frame catches up several steps: with delay 100, elapsed 40
			// plus a delta of 270 gives 310, which makes three steps and leaves 10. looped turns
			// true on the first step, not only on wrap.
			while (elapsed >= frameDelay) {
				frameIndex++;
				looped = true;
				if (frameIndex >= frameCount) {
					frameIndex -= frameCount;
				}
				elapsed -= frameDelay;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}

	}

	public final void draw(Graphics g, int x, int y) {
		try {
		// Anchor 0 puts the frame's top-left corner at x, y; with frameOffset 10, index 2 and
		// width 30, the source x is 70.
		g.drawRegion(image, frameOffset + (Math.min(frameCount - 1, frameIndex) *frameWidth), regionY, frameWidth, frameHeight, 0, x,  y, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}
	}
	
	public final boolean isFinishedAt(int elapsed) {
		// Uses integer division of elapsed by the delay: with delay 100 and 4 frames, 399 is not
		// finished and 400 is.
		if ((elapsed) / frameDelay >= frameCount) return true;
		else return false;
	}
	
	public final int frameAt(int elapsed) {
		// Clamped to the valid range, so a negative elapsed shows frame 0 and an overrun holds the
		// last frame.
		return Math.max(0, Math.min((elapsed) / frameDelay, frameCount - 1));
	}
	
	public final void drawFrame(Graphics g, int frameId, int x, int y) {
		try {
			g.drawRegion(image, frameOffset + (Math.min(frameCount - 1, frameId) *frameWidth), regionY, frameWidth, frameHeight, 0, x,  y, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}
	}
	
	public final void drawSlot(Graphics g, Slot slot, int x, int y) {
		try {
			g.drawRegion(image, frameOffset + (Math.min(frameCount - 1, slot.frameIndex) *frameWidth), regionY, frameWidth, frameHeight, 0, x,  y, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}
	}
	
	/**
	 * State lives in the slot, so one sprite can drive many independent instances. Here finished is
	 * set only when the index wraps.
	 */
	public final void advance(Slot slot, int dt) {
		try {
			slot.elapsed += dt;
			while (slot.elapsed >= frameDelay) {
				slot.frameIndex++;
				if (slot.frameIndex >= frameCount) {
					slot.finished = true;
					slot.frameIndex -= frameCount;
				}
				slot.elapsed -= frameDelay;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}
	}
	
	/**
	 * Once finished, elapsed still accumulates but the index stays on the last frame: with 3
	 * frames and delay 50, a dt of 200 steps the index to 2 and it stays there.
	 */
	public final void advanceClamped(Slot slot, int dt) {
		try {
			slot.elapsed += dt;
			if (slot.finished) return;

			while (slot.elapsed >= frameDelay) {
				slot.frameIndex++;
				if (slot.frameIndex >= frameCount) {
					slot.finished = true;
					slot.frameIndex = frameCount - 1;
				}
				slot.elapsed -= frameDelay;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error in AnimSprite " + name);
		}
	}
}
