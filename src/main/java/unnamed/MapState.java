/*
 * Holds one map's settings, read from a stream in a fixed order: id, an ignored int, two booleans,
 * flags, then an ImageInfo. The map size and the sprite's tile grid are derived from that
 * ImageInfo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapState {
    public boolean isLocked;
    public int id;
    public int flags;
    public boolean isNight;
    public AnimSprite map;
    public ImageInfo data;
    public int width;
    public int height;
    public int tileCols;
    public int tileRows;
    public int halfWidth;
    public boolean hasBorder;

    public MapState() {
        map = null;
    }

    public MapState(DataInputStream stream) {
        try {
            id = stream.readInt();
            stream.readInt();
            isLocked = stream.readBoolean();
            isNight = stream.readBoolean();
            flags = stream.readInt();

            data = new ImageInfo(stream);

            // Width and height come from the first two entries of frameIndices.
            width = data.frameIndices[0];
            height = data.frameIndices[1];

            map = new AnimSprite(data);

            hasBorder = data.frameWidth != 1;
        } catch (IOException e) {
            // An I/O failure becomes an unchecked exception, so callers do not have to handle
            // IOException.
            throw new RuntimeException(e.toString());
        }

        // Runs only after a complete read, and it requires map to have been built.
        tileCols = map.frameWidth;
        tileRows = map.frameHeight;

        // Integer division, for example 7 columns give 3.
        halfWidth = tileCols / 2;
    }
}
