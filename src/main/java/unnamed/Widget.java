/*
 * Loads an animated map widget from a stream: a main ImageInfo driving an AnimSprite, four more
 * ImageInfos whose images are kept in images, a loop flag and an origin. The stream constructor
 * overwrites the static cell sizes shared by every widget from this sprite and its first image, so
 * the last widget loaded sets them. Read errors are rethrown as RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Widget {
    /**
     * Shared cell metrics; the defaults hold until a widget is read.
     */
    public static int cellWidth = 36;
    public static int cellHeight = 36;
    public static int halfWidth = 18;
    public static int halfHeight = 18;
    public static int imageHalfHeight;
    public static int imageOffsetX;
    public int originX;
    public int originY;
    public ImageInfo info;
    public ImageInfo[] frameInfos;
    public AnimSprite sprite;
    public Image[] images;
    public boolean looped;

    public Widget() {
        this.frameInfos = new ImageInfo[4];
        this.sprite = null;
        this.images = null;
    }
    
    public Widget(final DataInputStream dis) {
        this.frameInfos = new ImageInfo[4];
        try {
            this.info = new ImageInfo(dis);
            this.images = new Image[this.frameInfos.length];
            for (int i = 0; i < this.frameInfos.length; i++) {
                this.frameInfos[i] = new ImageInfo(dis);
                this.images[i] = this.frameInfos[i].image;
            }
            this.sprite = new AnimSprite(this.info);
            this.looped = dis.readBoolean();
            this.originX = dis.readInt();
            this.originY = dis.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        Widget.cellWidth = this.sprite.frameWidth;
        Widget.cellHeight = this.sprite.frameHeight;
        Widget.halfWidth = Widget.cellWidth / 2;
        Widget.halfHeight = Widget.cellHeight / 2;
        Widget.imageHalfHeight = this.images[0].getHeight() / 2;
        // Half the width difference between the first image and a cell: a 48 px image with 36 px
        // cells gives 24 - 18 = 6.
        Widget.imageOffsetX = this.images[0].getWidth() / 2 - Widget.cellWidth / 2;
    }
}
