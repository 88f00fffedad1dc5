/*
 * Holds an object description read from a stream: size, id, stats, flags and an index list.
 * Several values are read only to move past them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectInfo {
    public int width;
    public int height;
    public boolean[] flags;
    public int[] stats;
    public int id;
    public int[] indices;
    public static final int[] defaultRgb = {0, 255, 54};

    /**
     * Defaults hold until read replaces them.
     */
    public ObjectInfo() {
        this.flags = new boolean[4];
        this.stats = new int[18];
        this.id = 0;
        this.indices = new int[UnitType.typeCount];
    }

    /**
     * Each array is rebuilt from its count prefix, so its length follows the stream rather than
     * the defaults. On IOException the method stops silently, keeping fields read so far.
     */
    public final void read(DataInputStream dis) {
        try {
            dis.readUTF();
            this.width = dis.readShort();
            this.height = dis.readShort();
            dis.readInt();
            this.id = dis.readInt();

            byte unused = dis.readByte();
            short unused1 = dis.readShort();

            int unused2 = dis.readInt();
            short unused3 = dis.readShort();
            short unused4 = dis.readShort();

            boolean unused5 = dis.readBoolean();
            boolean unused6 = dis.readBoolean();

            this.stats = new int[dis.readByte()];
            for (int i = 0; i < this.stats.length; i++)
                this.stats[i] = dis.readInt();

            this.flags = new boolean[dis.readByte()];
            for (int i = 0; i < this.flags.length; i++)
                this.flags[i] = dis.readBoolean();

            this.indices = new int[dis.readShort()];
            for (int i = 0; i < this.indices.length; i++)
                this.indices[i] = dis.readInt();

        } catch (IOException e) {
        }
    }
}
