package unnamed;

import java.io.DataInputStream;

/**
 * Fixed binary record read field by field; a stream that ends early makes the read calls throw,
 * leaving the object unusable.
 */
public final class AnimHeader {

    public int kind;
    public long timestamp = 0;
    public long duration = 0;
    public int flags = 0;
    public int originX = 0;
    public int originY = 0;
    public int frameWidth = 0;
    public int cropOffsets[] = new int[2];
    public int frameHeight = 0;
    public int pivots[] = new int[2];
    public int frameCount = 0;
    public int frameDelay = 0;
    public int loopStart = 0;
    public int loopEnd = 0;
    public int hitX = 0;
    public int hitY = 0;
    public int hitWidth = 0;
    public int hitHeight = 0;
    public int atkX = 0;
    public int atkY = 0;
    public int atkWidth = 0;
    public int atkHeight = 0;
    public int soundId = 0;
    public int effectId = 0;
    public int effectX = 0;
    public int effectY = 0;
    public int shadowX = 0;
    public int shadowY = 0;
    public int shadowWidth = 0;
    public int shadowHeight = 0;
    public int anchor = 0;
    public int extraData[] = new int[0];

    public AnimHeader(DataInputStream in) throws Exception {
        read(in);
    }

    /**
     * Read order is the stream layout, not the declaration order. Moving any line shifts every
     * field after it.
     */
    private void read(DataInputStream in) throws Exception {
        kind = in.readInt();
        // Only timestamp and duration are 8 bytes; every other fixed field is a 4-byte int, so the
        // fixed part is 140 bytes.
        timestamp = in.readLong();
        duration = in.readLong();
        flags = in.readInt();
        originX = in.readInt();
        originY = in.readInt();
        frameWidth = in.readInt();
        cropOffsets[0] = in.readInt();
        cropOffsets[1] = in.readInt();
        frameHeight = in.readInt();
        pivots[0] = in.readInt();
        pivots[1] = in.readInt();
        frameCount = in.readInt();
        frameDelay = in.readInt();
        loopStart = in.readInt();
        hitWidth = in.readInt();
        hitHeight = in.readInt();
        atkX = in.readInt();
        atkY = in.readInt();
        atkWidth = in.readInt();
        atkHeight = in.readInt();
        soundId = in.readInt();
        effectId = in.readInt();
        effectX = in.readInt();
        effectY = in.readInt();
        shadowX = in.readInt();
        shadowY = in.readInt();
        shadowWidth = in.readInt();
        shadowHeight = in.readInt();
        anchor = in.readInt();
        // loopEnd, hitX and hitY come last in the stream even though they are declared earlier.
        loopEnd = in.readInt();
        hitX = in.readInt();
        hitY = in.readInt();
        // extra-data array, count-prefixed as a 16-bit length
        short extraCount = in.readShort();
        // readShort is signed, so a count above 32767 arrives negative and the allocation throws.
        // A zero count leaves an empty array. With 3 entries the record is 140 + 2 + 12 = 154
        // bytes.
        extraData = new int[extraCount];
        for (int i = 0; i < extraData.length; i++) {
            extraData[i] = in.readInt();
        }
    }
}
