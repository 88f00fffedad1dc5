/*
 * Places one sprite from the shared Prop.sprites table in the world, read from a stream as key,
 * title, sprite index, flags and a vertical offset. Each instance keeps its own FlagState, so a
 * shared strip loops independently per placement. draw centers the frame horizontally on the point
 * and rests its bottom there, shifted down by yOffset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlacedSprite {
    public String key;
    public String title;
    public int spriteIndex;
    public int flags;
    public int yOffset;
    public FlagState animState;

    public PlacedSprite() {
        animState = new FlagState(0);
    }

    public PlacedSprite(DataInputStream is) {
        this.animState = new FlagState(0);
        try {
            this.key = is.readUTF();
            this.title = is.readUTF();
            this.spriteIndex = is.readInt();
            this.flags = is.readInt();
            this.yOffset = is.readInt();
        } catch (IOException e) {
        }
    }

    public final void advance() {
        FrameAnimation sprite = Prop.sprites[spriteIndex];
        sprite.advanceState(animState);
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        FrameAnimation sprite = Prop.sprites[spriteIndex];
        // A 32x48 frame at (100, 200) with yOffset 4 is drawn at (84, 156).
        sprite.drawState(g, animState, screenX - Prop.sprites[spriteIndex].frameWidth / 2, screenY - Prop.sprites[spriteIndex].frameHeight + yOffset);
    }

}
