/*
 * Reads a placed object's label, name, sprite index, variant and vertical offset from a stream,
 * then each frame advances and draws the shared sprite picked by spriteIndex through its own Slot,
 * so objects sharing a sprite keep separate timing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Placed map object. It animates a shared sprite from Resources through its own Slot.
 */
public final class MapObject {
    public String label;
    public String name;
    public int spriteIndex;
    public int variant;
    public int yOffset;
    public Slot slot = new Slot(0);

    public MapObject() {
    }

    /**
     * An IOException is swallowed, leaving unread fields at their defaults.
     */
    public MapObject(DataInputStream dis) {
        try {
            this.label = dis.readUTF();
            this.name = dis.readUTF();
            this.spriteIndex = dis.readInt();
            this.variant = dis.readInt();
            this.yOffset = dis.readInt();
        } catch (IOException e) {
        }
    }

    public final void update() {
        Resources.sprites[this.spriteIndex].advance(slot, (int) OffscreenBuffer.frameDelta);
    }

    /**
     * Anchors the frame's bottom centre at (sx, sy), shifted down by yOffset.
     */
    public final void draw(Graphics g, int sx, int sy) {
        Resources.sprites[this.spriteIndex].drawSlot(g, slot, sx - Resources.sprites[this.spriteIndex].frameWidth / 2, sy - Resources.sprites[this.spriteIndex].frameHeight + this.yOffset);
    }
}
