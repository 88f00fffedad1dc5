package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-unit-type stat block plus the static images used to draw units.
 */
public final class UnitRenderer {

    public static Image shadowImages[] = new Image[4];
    public static Image icon;
    public static Image poisonIcon;
    public static Image horrorIcon;
    public static Image paralyzeIcon;
    public static int shadowOffsets[][] = new int[4][2];
    public boolean flags[];
    public int values[];
    public static UnitRenderer types[];
    public static int typeCount = 12;

    public UnitRenderer() {
        flags = new boolean[4];
        values = new int[18];
    }

    /**
     * The read order must match the server stream: count, then per type two UTFs and an int that
     * are skipped, 18 ints and 4 booleans. On an exception the method returns, leaving later
     * entries of types null.
     */
    public static void loadTypes() {
        try {
            typeCount = GameMain.inputStream.readInt();
            types = new UnitRenderer[typeCount];
            for (int i = 0; i < typeCount; i++) {
                GameMain.loadingScreen.setMessage("Юнит\r" + i + "/" + typeCount);
                types[i] = new UnitRenderer();
                GameMain.inputStream.readUTF();
                GameMain.inputStream.readUTF();
                GameMain.inputStream.readInt();
                for (int j = 0; j < types[i].values.length; j++)
                    types[i].values[j] = GameMain.inputStream.readInt();

                for (int j = 0; j < types[i].flags.length; j++)
                    types[i].flags[j] = GameMain.inputStream.readBoolean();

            }

        } catch (Exception exception) {
            return;
        }
    }

    public static void loadImages() {
        try {
            shadowImages[0] = Image.createImage("/Data/All/shadow1.png");
            shadowImages[1] = Image.createImage("/Data/All/shadow2.png");
            shadowImages[2] = Image.createImage("/Data/All/shadow3.png");
            shadowImages[3] = Image.createImage("/Data/All/shadow4.png");
            // Offsets centre each shadow on the unit point. For example, a 20x10 image gives (-10,
            // -5).
            shadowOffsets[0][0] = -shadowImages[0].getWidth() / 2;
            shadowOffsets[0][1] = -shadowImages[0].getHeight() / 2;
            shadowOffsets[1][0] = -shadowImages[1].getWidth() / 2;
            shadowOffsets[1][1] = -shadowImages[1].getHeight() / 2;
            shadowOffsets[2][0] = -shadowImages[2].getWidth() / 2;
            shadowOffsets[2][1] = -shadowImages[2].getHeight() / 2;
            shadowOffsets[3][0] = -shadowImages[3].getWidth() / 2;
            shadowOffsets[3][1] = -shadowImages[3].getHeight() / 2;
            Image.createImage("/Data/All/DBody.png");
            poisonIcon = Image.createImage("/Data/All/Poison.png");
            paralyzeIcon = Image.createImage("/Data/All/Paralize.png");
            horrorIcon = Image.createImage("/Data/All/Horror.png");
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * bodyId -1 draws a head only over shadow 2. Otherwise the body's shadowType selects the
     * shadow and must be 0 to 3.
     */
    public static void drawUnit(Graphics graphics, int x, int y, int bodyId, int headId, boolean left, int yOffset, int shift) {
        if (bodyId > -1) {
            StageData bodyType = GameMain.bodyTypes[bodyId];
            graphics.drawImage(shadowImages[bodyType.shadowType], x + shadowOffsets[bodyType.shadowType][0], y + shadowOffsets[bodyType.shadowType][1], 0);
            int offset = 0;
            // yOffset moves the body only when bodyType.visible is set, while yShift always
            // applies. The head gets the same offset so it stays aligned with the body.
            if (bodyType.visible)
                offset += yOffset;
            offset += bodyType.yShift;
            graphics.drawImage(bodyType.header.frames, x + bodyType.bodyOffsetX, y + bodyType.bodyOffsetY + offset, 0);
            if (left) {
                graphics.drawImage(GameMain.headTypes[headId].leftSprite.frames, x + bodyType.width + GameMain.headTypes[headId].leftX, y + bodyType.height + GameMain.headTypes[headId].leftY + shift + offset, 0);
            } else {
                graphics.drawImage(GameMain.headTypes[headId].rightSprite.frames, x + bodyType.width + GameMain.headTypes[headId].rightX, y + bodyType.height + GameMain.headTypes[headId].rightY + shift + offset, 0);
            }
        } else {
            graphics.drawImage(shadowImages[2], x + shadowOffsets[2][0], y + shadowOffsets[2][1], 0);
            if (left) {
                graphics.drawImage(GameMain.headTypes[headId].leftSprite.frames, x + GameMain.headTypes[headId].leftX, y + GameMain.headTypes[headId].leftY + shift + yOffset, 0);
            } else {
                graphics.drawImage(GameMain.headTypes[headId].rightSprite.frames, x + GameMain.headTypes[headId].rightX, y + GameMain.headTypes[headId].rightY + shift + yOffset, 0);
            }
        }
    }

}
