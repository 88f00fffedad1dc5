/*
 * Reads one level entry from a binary stream into public fields: a length-prefixed byte block and
 * two ints build an AnimatedSprite, then offsets, duration, two booleans and flags follow in fixed
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData2 {
    public AnimatedSprite map;
    public boolean wrapped;
    public int width;
    public int offsetX;
    public int halfWidth;
    public int offsetY;
    public int duration;
    public int flags;
    public boolean isSolid;
    public boolean isLocked;

    public LevelData2(DataInputStream stream, int index) {
        try {
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            int frameCount = stream.readInt();
            int frameSize = stream.readInt();
            this.map = new AnimatedSprite(data, frameCount, frameSize);
            boolean singleFrame = frameCount == 1;
            // True for any frame count other than one, zero included.
            this.wrapped = !singleFrame;
            this.offsetX = stream.readInt();
            this.offsetY = stream.readInt();
            // Discarded, but must be read so duration and later fields line up.
            stream.readInt();
            this.duration = stream.readInt();
            this.isSolid = stream.readBoolean();
            this.isLocked = stream.readBoolean();
            this.flags = stream.readInt();
        } catch (IOException ignored) {
            // A failure after the sprite exists is swallowed, leaving later fields at their
            // defaults.
            if (this.map == null) throw new RuntimeException(ignored.toString());
        }
        this.width = this.map.frameWidth;
        this.halfWidth = this.width / 2;
    }
}
