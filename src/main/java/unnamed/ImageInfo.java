/*
 * Reads one sprite-sheet description from a stream in a fixed field order: name, origin, sheet
 * size, frame size, then a count-prefixed list of frame indices. The image itself is fetched by
 * name through ImageLoader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageInfo {

    public ImageInfo(DataInputStream datainputstream) throws IOException {
        name = datainputstream.readUTF();
        image = ImageLoader.getImage(name);
        originX = datainputstream.readInt();
        originY = datainputstream.readInt();
        totalWidth = datainputstream.readInt();
        totalHeight = datainputstream.readInt();
        frameWidth = datainputstream.readInt();
        frameHeight = datainputstream.readInt();
        // Integer division counts whole frames across the sheet: 100 / 32 gives 3. A frameWidth of
        // 0 throws ArithmeticException.
        frameCount = totalWidth / frameWidth;
        int count = datainputstream.readInt();
        if (count < 0) {
            throw new IOException("Invalid frame count: " + count);
        }
        // Capacity starts at min(count, 16) and doubles as needed, capped at count. For count 40
        // the array grows 16, 32, 40, so its final length equals count.
        int frames[] = new int[Math.min(count, 16)];
        for (int i = 0; i < count; i++) {
            if (i == frames.length) {
                int grown[] = new int[Math.min(count, frames.length * 2)];
                System.arraycopy(frames, 0, grown, 0, frames.length);
                frames = grown;
            }
            frames[i] = datainputstream.readInt();
        }
        frameIndices = frames;

    }

    public String name;
    public Image image;
    public int originX;
    public int originY;
    public int totalWidth;
    public int totalHeight;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int frameIndices[];
}
