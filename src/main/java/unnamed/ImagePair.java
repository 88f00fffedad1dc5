/*
 * Reads one record holding a front image and a back image, followed by a frame size and a draw
 * offset, and exposes them as public fields. Any IOException is turned into a RuntimeException, so
 * a caller gets either a fully read pair or an exception.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImagePair {
    public Image frontImage;
    public Image backImage;
    public int frameWidth;
    public int frameHeight;
    public int offsetX;
    public int offsetY;

    /**
     * The stream holds two length-prefixed images followed by frame size and offset.
     */
    public ImagePair(DataInputStream is, int quality) {
        try {
            // The leading string is read and discarded so the fields after it line up.
            is.readUTF();
            // readFully fills the whole buffer or throws, so a stream shorter than the stated
            // count fails here.
            byte[] frontData = new byte[is.readInt()];
            is.readFully(frontData);
            frontImage = Image.createImage(frontData, 0, frontData.length);
            byte[] backData = new byte[is.readInt()];
            is.readFully(backData);
            backImage = Image.createImage(backData, 0, backData.length);
            frameWidth = is.readInt();
            frameHeight = is.readInt();
            offsetX = is.readInt();
            offsetY = is.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
