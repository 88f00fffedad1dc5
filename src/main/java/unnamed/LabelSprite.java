/*
 * Holds a key, a caption and an index into GameMain.animTypes, read from a stream as two UTF
 * strings and three ints, together with its own AnimationState. refresh advances that state
 * through the shared animation type. A read failure leaves the remaining fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LabelSprite {
  public String key;
  public String caption;
  public int spriteIndex;
  public int frame;
  public int yOffset;
  public AnimationState state = new AnimationState(0);

  public LabelSprite() { }

  public LabelSprite(DataInputStream stream) {
    try {
      this.key = stream.readUTF();
      this.caption = stream.readUTF();
      this.spriteIndex = stream.readInt();
      this.frame = stream.readInt();
      this.yOffset = stream.readInt();
    } catch (IOException e) { }
  }

  public final void refresh() {
    GameMain.animTypes[this.spriteIndex].updateState(this.state);
  }

  /**
   * Centres the frame horizontally on x and places its bottom at y, shifted down by yOffset.
   */
  public final void draw(Graphics g, int x, int y) {
    GameMain.animTypes[this.spriteIndex].drawState(g, state, x - GameMain.animTypes[this.spriteIndex].frameWidth / 2,
        y - GameMain.animTypes[this.spriteIndex].frameHeight + this.yOffset);
  }
}
