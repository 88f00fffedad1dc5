/*
 * Loads per-type unit data from a packet and a set of shared status and shadow images, then draws
 * units from GameClient's body and head tables. loadImages must run before drawSprite, which reads
 * shadowImages and shadowOffsets. Both loaders swallow any exception and return early, so a
 * failure can leave later images null or later types unset. The two offset helpers give overlay
 * code the top edge and the icon column of the drawn sprite relative to the unit point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitRenderer {

    public static Image shadowImages[] = new Image[4];
    public static Image icon;
    public static Image poisonImage;
    public static Image horrorIcon;
    public static Image paralyzeImage;
    /**
     * Each pair holds minus half the width and height of the matching shadow, so drawing at x plus
     * the offset centres it on the unit point; a 20x10 shadow gives (-10, -5).
     */
    public static int shadowOffsets[][] = new int[4][2];
    /**
     * Four flags and eighteen values per type, filled in array order from the packet; the array
     * lengths fix how many fields are read.
     */
    public boolean flags[];
    public int values[];
    public static UnitRenderer types[];
    /**
     * The default of 12 is replaced by the first int read in loadTypes.
     */
    public static int typeCount = 12;

    public UnitRenderer() {
        flags = new boolean[4];
        values = new int[18];
    }

    /**
     * Reads an int count, then for each type two strings and an int that are discarded, followed
     * by 18 ints and 4 booleans.
     */
    public static void loadTypes(Packet packet) {
        try {
            typeCount = packet.input.readInt();
            types = new UnitRenderer[typeCount];
            for (int i = 0; i < typeCount; i++) {
                // Progress text shows the current index against the total, e.g. 3/12.
                GameClient.loadingIndicator.setMessage("Юнит\r" + i + "/" + typeCount);
                types[i] = new UnitRenderer();
                packet.input.readUTF();
                packet.input.readUTF();
                packet.input.readInt();
                for (int j = 0; j < types[i].values.length; j++)
                    types[i].values[j] = packet.input.readInt();

                for (int j = 0; j < types[i].flags.length; j++)
                    types[i].flags[j] = packet.input.readBoolean();

            }

        } catch (Exception exception) {
            // On a read error the method stops; types read so far are kept and the remaining slots
            // stay null.
            return;
        }
    }

    public static void loadImages() {
        try {
            shadowImages[0] = Image.createImage("/Data/All/shadow1.png");
            shadowImages[1] = Image.createImage("/Data/All/shadow2.png");
            shadowImages[2] = Image.createImage("/Data/All/shadow3.png");
            shadowImages[3] = Image.createImage("/Data/All/shadow4.png");
            // Offsets are computed right after each image loads, so a missing file also leaves its
            // offsets and all later ones unset.
            shadowOffsets[0][0] = -shadowImages[0].getWidth() / 2;
            shadowOffsets[0][1] = -shadowImages[0].getHeight() / 2;
            shadowOffsets[1][0] = -shadowImages[1].getWidth() / 2;
            shadowOffsets[1][1] = -shadowImages[1].getHeight() / 2;
            shadowOffsets[2][0] = -shadowImages[2].getWidth() / 2;
            shadowOffsets[2][1] = -shadowImages[2].getHeight() / 2;
            shadowOffsets[3][0] = -shadowImages[3].getWidth() / 2;
            shadowOffsets[3][1] = -shadowImages[3].getHeight() / 2;
            Image.createImage("/Data/All/DBody.png");
            poisonImage = Image.createImage("/Data/All/Poison.png");
            paralyzeImage = Image.createImage("/Data/All/Paralize.png");
            horrorIcon = Image.createImage("/Data/All/Horror.png");
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * bodyId -1 draws a head only over shadow 2. Otherwise the body's shadow type selects the
     * shadow and must be 0 to 3. The body's four frame points are: head anchor x and y
     * (left, top), shadow type (width) and a y shift (height).
     */
    public static void drawSprite(Graphics graphics, int x, int y, int bodyId, int headId, boolean left, int yOffset, int shift) {
        if (bodyId > -1) {
            MapObject2 bodyType = GameClient.bodies[bodyId];
            graphics.drawImage(shadowImages[bodyType.width], x + shadowOffsets[bodyType.width][0], y + shadowOffsets[bodyType.width][1], 0);
            // The caller's yOffset applies only to visible bodies, while the body's own height
            // shift always applies; visible with yOffset 3 and height -2 gives 1, and this sum
            // moves both the body and the head.
            int offset = 0;
            if (bodyType.visible)
                offset += yOffset;
            offset += bodyType.height;
            graphics.drawImage(bodyType.shape.image, x + bodyType.offsetX, y + bodyType.offsetY + offset, 0);
            // left picks the head's start frame and its startX/startY, otherwise the end frame;
            // the head is drawn at the body's anchor plus its own offset and shift.
            if (left) {
                graphics.drawImage(GameClient.heads[headId].start.image, x + bodyType.left + GameClient.heads[headId].startX, y + bodyType.top + GameClient.heads[headId].startY + shift + offset, 0);
            } else {
                graphics.drawImage(GameClient.heads[headId].end.image, x + bodyType.left + GameClient.heads[headId].endX, y + bodyType.top + GameClient.heads[headId].endY + shift + offset, 0);
            }
        } else {
            // Without a body, yOffset is always applied and the head is placed relative to the
            // unit point.
            graphics.drawImage(shadowImages[2], x + shadowOffsets[2][0], y + shadowOffsets[2][1], 0);
            if (left) {
                graphics.drawImage(GameClient.heads[headId].start.image, x + GameClient.heads[headId].startX, y + GameClient.heads[headId].startY + shift + yOffset, 0);
            } else {
                graphics.drawImage(GameClient.heads[headId].end.image, x + GameClient.heads[headId].endX, y + GameClient.heads[headId].endY + shift + yOffset, 0);
            }
        }
    }

    /**
     * Top of the drawn sprite relative to the unit point (negative): the head's top for a
     * body+head unit (type 0), the frame top of the character's first animation otherwise.
     */
    public static int getLeftOffset(int type, int bodyId, int headId, boolean left) {
        if (type == 0) {
            // For example, a startY of -12 with a body top of -20 and height 2 gives -30.
            int top = left ? GameClient.heads[headId].startY : GameClient.heads[headId].endY;
            if (bodyId > -1)
                top += GameClient.bodies[bodyId].top + GameClient.bodies[bodyId].height;
            return top;
        }
        // For other types, bodyId indexes GameClient.characters, and the first item's
        // frameIndices[1] is negated.
        return -GameClient.characters[bodyId].items[0].frameIndices[1];
    }

    /**
     * x of the status icon column relative to the unit point: the right edge of the body (of the
     * head when there is none), or of the character's first animation frame.
     */
    public static int getRightOffset(int type, int bodyId, int headId, boolean left) {
        if (type == 0) {
            if (bodyId > -1)
                return GameClient.bodies[bodyId].offsetX + GameClient.bodies[bodyId].shape.frameCount;
            return left ? GameClient.heads[headId].startX + GameClient.heads[headId].start.frameCount : GameClient.heads[headId].endX + GameClient.heads[headId].end.frameCount;
        }
        // For other types, subtracts frameIndices[0] of the first item from its frameCount.
        return GameClient.characters[bodyId].items[0].frameCount - GameClient.characters[bodyId].items[0].frameIndices[0];
    }

}
