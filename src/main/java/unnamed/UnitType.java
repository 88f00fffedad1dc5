/*
 * Holds the static table of unit types read from a packet, with a per-level cost table for each
 * type. load fills types and replaces typeCount. Unit sizes its skill arrays from typeCount and
 * calls applyCost while rebuilding stats, so units created before load keep arrays of the default
 * size.
 */
package unnamed;

import java.io.IOException;

public final class UnitType {

    public static UnitType[] types;
    /**
     * Stays at 19 until load reads the stored count.
     */
    public static int typeCount = 19;
    public static int[] indexTable;
    public String name, description, iconPath, soundPath;
    public String spritePath;
    public int[] statValues;
    public int statIndex;
    public int typeId;
    /**
     * Cost for each level, indexed by level; costAt uses the last entry for any higher level.
     */
    public int[] levelCosts;

    /**
     * Reads the index table and then every type, in fixed order, from the packet's input stream.
     * typeCount is replaced by the stored count, and a read error leaves the later types null.
     */
    public static void load(Packet p) {
        try {
            indexTable = new int[p.input.readInt()];
            for (int i = 0; i < indexTable.length; i++) {
                indexTable[i] = p.input.readInt();
            }
            typeCount = p.input.readInt();
            types = new UnitType[typeCount];
            for (int i = 0; i < typeCount; i++) {
                // The message shows the index before that type is read, so the first one reads 0
                // of the count.
                GameClient.loadingIndicator.setMessage("Навык\r" + i + "/" + typeCount);
                types[i] = new UnitType();
                types[i].name = p.input.readUTF();
                types[i].description = p.input.readUTF();
                types[i].spritePath = p.input.readUTF();
                types[i].iconPath = p.input.readUTF();
                types[i].soundPath = p.input.readUTF();
                types[i].statValues = new int[p.input.readInt()];
                for (int j = 0; j < types[i].statValues.length; j++) {
                    types[i].statValues[j] = p.input.readInt();
                }
                types[i].statIndex = p.input.readInt();
                types[i].typeId = p.input.readInt();
                types[i].levelCosts = new int[p.input.readInt()];
                for (int j = 0; j < types[i].levelCosts.length; j++) {
                    types[i].levelCosts[j] = p.input.readInt();
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Clamps only high levels. Example: costs {5, 10, 20} and level 7 give 20; a negative level is
     * not clamped.
     */
    public final int costAt(int level) {
        if (level > levelCosts.length - 1) {
            return levelCosts[levelCosts.length - 1];
        }
        return levelCosts[level];
    }

    /**
     * Overwrites the single slot statIndex with this level's cost and leaves the rest of target
     * alone. level must lie within levelCosts; Unit's recalcStats caps it at the top.
     */
    public final void applyCost(int[] target, int level) {
        target[statIndex] = levelCosts[level];
    }
}
