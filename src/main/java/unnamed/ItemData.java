/*
 * Holds one item read from a binary stream, with an AnimationSprite built from its SpriteData. The
 * no-argument constructor leaves every field at its default and the sprite null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemData {
    public int id;
    public boolean hidden;
    public boolean locked;
    public int count;

    public SpriteData spriteInfo;
    public AnimationSprite sprite;
    public int width;
    public int height;
    public boolean multiFrame;

    public int spriteHeight;
    public int halfSpriteHeight;

    public ItemData() {
        this.sprite = null;
    }

    public ItemData(DataInputStream data) {
        try {
            data.readInt(); // Dead data
            this.id = data.readInt();
            this.hidden = data.readBoolean();
            this.locked = data.readBoolean();
            this.count = data.readInt();
            this.spriteInfo = new SpriteData(data);
            this.width = this.spriteInfo.frameIndices[0];
            this.height = this.spriteInfo.frameIndices[1];
            this.sprite = new AnimationSprite(this.spriteInfo);
            // Any column count other than 1, zero included, marks the item as multi-frame.
            this.multiFrame = this.spriteInfo.columns != 1;
        } catch (IOException ignored) {
            // A read failure that happens before the sprite is built is rethrown unchecked, so the
            // lines below never see a null sprite.
            if (this.sprite == null) throw new RuntimeException(ignored.toString());
        }
        this.spriteHeight = this.sprite.frameWidth;
        // Integer halving truncates, so a spriteHeight of 15 gives 7.
        this.halfSpriteHeight = this.spriteHeight / 2;
    }
}
