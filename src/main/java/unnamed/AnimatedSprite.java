/*
 * Plays frame animations from one image laid out as a horizontal strip of equal-width frames, each
 * the full image height. Timing comes from MathUtil.elapsed. advance moves the sprite's own frame,
 * while the cursor methods move a separate FrameCursor, so one sprite can drive several
 * independent playbacks. The draw methods then cut the chosen frame out of the strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	
	public AnimatedSprite(int fw, int ft, String imageLocation) {
		try {
			image = Image.createImage(imageLocation);
		} catch(Exception e) { throw new RuntimeException(e.toString()); }
		frameWidth = fw;
		frameHeight = image.getHeight();
		// Frame count is the strip width divided by fw with integer division, so a 100-pixel strip
		// with fw 24 gives 4 frames and the last 4 pixels are never drawn.
		frameCount = image.getWidth() / fw;
		frameTime = ft;
		accum = 0;
		frame = 0;
		next = false;
	}
	
	public AnimatedSprite(int fw, byte[] b, int ft) {
		try {
			image = Image.createImage(b, 0, b.length);
		} catch(Exception e) { throw new RuntimeException(e.toString()); }
		frameWidth = fw;
		frameHeight = image.getHeight();
		frameCount = image.getWidth() / fw;
		frameTime = ft;
		accum = 0;
		frame = 0;
		next = false;
	}
	
	public AnimatedSprite(byte[] b, int fc, int ft) {
		try {
			image = Image.createImage(b, 0, b.length);
		} catch(Exception e) { throw new RuntimeException(e.toString()); }
		// Here the count is given and the width is derived instead: a 96-pixel strip with fc 4
		// gives 24-pixel frames.
		frameWidth = image.getWidth() / fc;
		frameHeight = image.getHeight();
		frameCount = fc;
		frameTime = ft;
		accum = 0;
		frame = 0;
		next = false;
	}
	
	public Image image;
	public int frameWidth, frameHeight;
	public int frameCount;
	public int frameTime;
	/**
	 * Elapsed time not yet turned into a frame step; it stays below frameTime after each advance.
	 */
	public int accum;
	public int frame;
	/**
	 * Set whenever advance steps at least one frame; nothing in this class clears it.
	 */
	public boolean next;
	
	public final void advance() {
		accum += MathUtil.elapsed;
		// The loop lets one large elapsed value step several frames: with frameTime 100 and accum
		// 250, frame moves by two and 50 carries over.
		while(accum >= frameTime) {
			frame ++;
			next = true;
			if(frame >= frameCount) {
				frame -= frameCount;
			}
			accum -= frameTime;
		}
	}
	
	public final void advanceCursor(FrameCursor c) {
		c.position += MathUtil.elapsed;
		while(c.position >= frameTime) {
			c.frame ++;
			c.changed = true;
			if(c.frame >= frameCount) {
				// done records that the cursor has passed the last frame at least once, while
				// frame still wraps around so playback keeps looping.
				c.done = true;
				c.frame -= frameCount;
			}
			c.position -= frameTime;
		}
	}
	
	public final void advanceClamped(FrameCursor c) {
		c.position += MathUtil.elapsed;
		// Time is still added after done, but the frame stays pinned on the last one.
		if(c.done) {
			return;
		}
		while(c.position >= frameTime) {
			c.frame ++;
			c.changed = true;
			if(c.frame >= frameCount) {
				c.done = true;
				c.frame = frameCount - 1;
			}
			c.position -= frameTime;
		}
	}
	
	public final void draw(Graphics g, int x, int y) {
		// A single-frame sprite draws the whole image instead of copying a region.
		if(frameCount == 1) {
			g.drawImage(image, x, y, 0);
			return;
		}
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 0);
	}
	
	/**
	 * Draws the frame given by index, independent of the sprite's own frame; the index is not
	 * checked against frameCount.
	 */
	public final void drawFrameAt(Graphics g, int frame, int x, int y) {
		if(frameCount == 1) {
			g.drawImage(image, x, y, 0);
			return;
		}
		g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 0);
	}
	
	public final void drawFrameFor(Graphics g, FrameCursor c, int x, int y) {
		if(frameCount == 1) {
			g.drawImage(image, x, y, 0);
			return;
		}
		g.drawRegion(image, c.frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, 0);
	}
	
}
