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
     * id is the item id that blocked-skill lists name; label's first letter is drawn on the slot.
     */
    private void read(DataInputStream datainputstream) throws Exception {
        id = datainputstream.readInt();
        name = datainputstream.readUTF();
        label = datainputstream.readUTF();
        level = datainputstream.readInt();
        stats = new Stats(datainputstream);
        cost = datainputstream.readInt();
        datainputstream.readInt();
        kind = datainputstream.readByte();
        power = datainputstream.readInt();
        duration = datainputstream.readInt();
    }

    public int id;
    public String name;
    public String label;
    public int level;
    public Stats stats;
    public int cost;
    public byte kind;
    public int power;
    public int duration;
}
