/*
 * Reads one actor record from a binary stream in a fixed order: a name, twelve sprite records each
 * paired with an AnimationSprite built from it, a frame count, a speed byte, a length-prefixed
 * list of frame durations and a description. Any failure while reading is rethrown as a
 * RuntimeException that carries only the original exception's text.
 */
package unnamed;

import java.io.DataInputStream;

public final class ActorData {
    public String name;

    public AnimationSprite[] screens = new AnimationSprite[12];
    public SpriteData[] spriteInfos = new SpriteData[12];

    public int frameCount;
    public int[] frameDurations;
    public int speed = 1;

    /**
     * Every value in these three tables lies in 0..11, the range of the twelve sprite slots.
     */
    public static final int[] LEFT_INDEX = new int[] { 0, 1, 2, 2, 2, 3, 0, 0 };
    public static final int[] RIGHT_INDEX = new int[] { 4, 5, 6, 6, 6, 7, 4, 4 };
    public static final int[] UP_INDEX = new int[] { 8, 9, 10, 10, 10, 11, 8, 8 };
    public String description;


    public ActorData(final DataInputStream data) {
        try {
            this.name = data.readUTF();

            for (int i = 0; i < this.spriteInfos.length; ++i) {
                this.spriteInfos[i] = new SpriteData(data);
                this.screens[i] = new AnimationSprite(this.spriteInfos[i]);
            }
            data.readInt(); // Dead data

            this.frameCount = data.readInt();
            // readByte is signed, so speed ranges from -128 to 127 and replaces the default of 1.
            this.speed = data.readByte();
            this.frameDurations = new int[data.readInt()];

            for (int i = 0; i < this.frameDurations.length; ++i) {
                this.frameDurations[i] = data.readInt();
            }

            this.description = data.readUTF();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
