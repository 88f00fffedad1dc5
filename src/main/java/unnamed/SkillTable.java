/*
 * Holds per-skill data that loadAll reads from Prop.input: first an index table, then a count,
 * then one record per skill. PlayerStats.recalcStats calls writeValueTo on every entry to turn a
 * skill level into a value at that skill's slot.
 */
package unnamed;

import java.io.IOException;

public final class SkillTable {
    public String name;
    public String iconName;
    public String labelText;
    public String description;
    public String scheme;
    public int[] mapping;
    public int[] bonuses;
    public int slot;
    /**
     * Stays 19 until loadAll replaces it with the stored count.
     */
    public static int count = 19;
    public static SkillTable[] all;
    public static int[] indexTable;

    
    /**
     * An IOException stops reading silently, which leaves the remaining entries of all null.
     */
    public static void loadAll() {
        try {
            indexTable = new int[Prop.input.readInt()];
            for(int i = 0; i < indexTable.length; ++i) {
                indexTable[i] = Prop.input.readInt();
            }

            count = Prop.input.readInt();
            all = new SkillTable[count];

            for(int i = 0; i < count; ++i) {
                Prop.progress.setStatus("Навык\r" + i + "/" + count);
                all[i] = new SkillTable();
                all[i].name = Prop.input.readUTF();
                all[i].iconName = Prop.input.readUTF();
                all[i].labelText = Prop.input.readUTF();
                all[i].description = Prop.input.readUTF();
                all[i].scheme = Prop.input.readUTF();
                all[i].mapping = new int[Prop.input.readInt()];
                for(int j = 0; j < all[i].mapping.length; ++j) {
                    all[i].mapping[j] = Prop.input.readInt();
                }

                all[i].slot = Prop.input.readInt();
                all[i].bonuses = new int[Prop.input.readInt()];
                for(int j = 0; j < all[i].bonuses.length; ++j) {
                    all[i].bonuses[j] = Prop.input.readInt();
                }
            }

        } catch (IOException error) {
        }
    }


    public final int valueAt(int index) {
        return this.bonuses[index];
    }

    /**
     * index is the skill's level; dest[slot] is set to bonuses[index]. Example: slot 4, bonuses
     * {0,3,7} and index 2 set dest[4] to 7.
     */
    public final void writeValueTo(int[] dest, int index)
 {
        dest[slot] = bonuses[index];
    }
}
