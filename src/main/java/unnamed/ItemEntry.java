package unnamed;

import java.io.DataInputStream;

public final class ItemEntry {

    public ItemEntry(DataInputStream datainputstream) throws Exception {
        power = 0;
        duration = 0;
        read(datainputstream);
    }

    /**
     * The order must match the stream; the unassigned reads consume values that are not kept.
     */
    private void read(DataInputStream datainputstream) throws Exception {
        datainputstream.readInt();
        name = datainputstream.readUTF();
        datainputstream.readUTF();
        level = datainputstream.readInt();
        stats = new Stats(datainputstream);
        cost = datainputstream.readInt();
        datainputstream.readInt();
        kind = datainputstream.readByte();
        power = datainputstream.readInt();
        duration = datainputstream.readInt();
    }

    public String name;
    public int level;
    public Stats stats;
    public int cost;
    public byte kind;
    public int power;
    public int duration;
}
