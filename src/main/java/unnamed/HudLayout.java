/*
 * Reads a HUD layout from a stream in this order: a length-prefixed sprite strip, four
 * length-prefixed frame images, the strip's frame count and frame time, a looping flag and
 * padding. Building one also rewrites the shared static tile and center sizes from the sprite and
 * the first frame image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class HudLayout {
	
	public HudLayout(DataInputStream in, int version) {
		frames = new Image[4];
		try {
			byte b[];
			int length;
			length = in.readInt();
			b = new byte[length];
			in.readFully(b);
			for(int i = 0; i < frames.length; i ++) {
				length = in.readInt();
				byte frameBytes[] = new byte[length];
				in.readFully(frameBytes);
				frames[i] = Image.createImage(frameBytes, 0, frameBytes.length);
			}
			int n = in.readInt();
			int t = in.readInt();
			sprite = new AnimatedSprite(b, n, t);
			looping = in.readBoolean();
			padding = in.readInt();
		} catch(IOException e) {
			// An IOException raised after the sprite is built is absorbed, leaving looping and
			// padding at their defaults.
			if(sprite == null) throw new RuntimeException(e.toString());
		}
		tileWidth = sprite.frameWidth;
		tileHeight = sprite.frameHeight;
		halfTileWidth = tileWidth / 2;
		halfTileHeight = tileHeight / 2;
		centerY = frames[0].getHeight() / 2;
		// centerX is half the first frame's width less half a tile, so a frame 100 wide with
		// 24-pixel tiles gives 38.
		centerX = frames[0].getWidth() / 2 - tileWidth / 2;
	}
	
	public AnimatedSprite sprite;
	public Image[] frames;
	public int padding;
	public boolean looping;
	
	public static int tileWidth = 24, tileHeight = 24, halfTileWidth = tileWidth / 2, halfTileHeight = tileHeight / 2, centerY, centerX;
	
}
