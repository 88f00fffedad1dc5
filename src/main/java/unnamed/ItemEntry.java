package unnamed;

import java.io.DataInputStream;

public final class ItemEntry {

    public ItemEntry(DataInputStream datainputstream) throws Exception {
        cooldown = 0;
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
        charges = datainputstream.readInt();
        stats = new Stats(datainputstream);
        cost = datainputstream.readInt();
        datainputstream.readInt();
        kind = datainputstream.readByte();
        cooldown = datainputstream.readInt();
        duration = datainputstream.readInt();
    }

    public int id;
    public String name;
    public String label;
    public int charges;
    public Stats stats;
    public int cost;
    public byte kind;
    public int cooldown;
    public int duration;
}
