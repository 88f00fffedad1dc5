/*
 * Builds one sprite sheet from a stream: a length-prefixed animation blob, four length-prefixed
 * images, the cell size, a solid flag and a version. Every sheet built also overwrites the shared
 * static frame measurements, so the last sheet constructed sets them for all sheets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public FrameAnimation data;
    public Image frames[] = new Image[4];
    public static int frameWidth = 24;
    public static int frameHeight = 24;
    public static int halfWidth = 12;
    public static int halfHeight = 12;
    public static int centerY;
    public static int offsetX;
    public int version;
    public boolean solid;

    public SpriteSheet(DataInputStream input, int param2) {
        try {
            byte[] animationBytes = new byte[input.readInt()];
            input.readFully(animationBytes);

            for(int frame = 0; frame < 4; ++frame) {
                byte[] imageBytes = new byte[input.readInt()];
                input.readFully(imageBytes);
                this.frames[frame] = Image.createImage(imageBytes, 0, imageBytes.length);
            }

            int cellWidth = input.readInt();
            int cellHeight = input.readInt();
            this.data = new FrameAnimation(animationBytes, cellWidth, cellHeight);
            this.solid = input.readBoolean();
            this.version = input.readInt();
        } catch (IOException error) {
            // An error is rethrown only if data was never built, so a failure while reading solid
            // or version is ignored.
            if(this.data == null) throw new RuntimeException(error.toString());
        }

        // These values are static, so each constructed sheet replaces them for every other sheet.
        frameWidth = this.data.frameWidth;
        frameHeight = this.data.frameHeight;

        halfWidth = frameWidth / 2;
        halfHeight = frameHeight / 2;
        
        centerY = this.frames[0].getHeight() / 2;
        // Centers a frame on the first image. Example: image width 48 and frameWidth 24 give
        // offsetX 12.
        offsetX = this.frames[0].getWidth() / 2 - frameWidth / 2;
    }
}
