/*
 * Reads a stage entry from a binary stream: a string that is read and dropped, a visibility flag,
 * and a SpriteData header whose first four frameIndices give the width, height and origin.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StageData {
    public SpriteData header;
    public int width;
    public int height;
    public int originX;
    public int originY;
    public boolean visible = true;
    public int offsetX;
    public int offsetY;

    public StageData() {
    }

    public StageData(DataInputStream data) {
        try {
            data.readUTF();
            this.visible = data.readBoolean();
            this.header = new SpriteData(data);
            this.width = this.header.frameIndices[0];
            this.height = this.header.frameIndices[1];
            this.originX = this.header.frameIndices[2];
            this.originY = this.header.frameIndices[3];
            // Integer halving truncates toward zero, so a frameSize of 33 gives an offsetX of -16;
            // offsetY is the negated sheetHeight.
            this.offsetX = -this.header.frameSize / 2;
            this.offsetY = -this.header.sheetHeight;
        } catch (IOException ignored) {
            throw new RuntimeException(ignored.toString());
        }
    }
}
