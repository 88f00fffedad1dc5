/*
 * Holds a sprite frame, size and position plus a Slot created with 0; the constructor takes these
 * in reverse declaration order.
 */
package unnamed;

public final class ScoreEntry {
	public Slot animKey = new Slot(0);
	public int spriteX;
	public int spriteY;
	public int width;
	public int height;
	public int frame;
	public ScoreEntry(int frame, int height, int width, int spriteY, int spriteX) {
		this.frame = frame;
		this.height = height;
		this.width = width;
		this.spriteY = spriteY;
		this.spriteX = spriteX;
	}
}
