/*
 * Holds a unit's base stats and its value, flag and item arrays. load reads a discarded string,
 * seven stat ints, two ints and two booleans that it discards, then three count-prefixed arrays
 * that replace the constructor's defaults. An IOException stops reading without any report and
 * leaves the remaining fields as they were. currentIndex is reset to 0 in either case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UnitData {
    public int maxHealth;
    public int maxMana;
    public boolean[] flags;
    public int[] values;
    public int attack;
    public int defense;
    public int speed;
    public int currentIndex;
    public int classId;
    public int rank;
    public int[] itemIds;
    /**
     * Filled once in the static block with three entries.
     */
    public static final int[] rgbColors;

    static {
        String[] titles = {"Ментором", "Генералом", "Героем"};
        String[] shortTitles = {"Ментор", "Генерал", "Герой"};
        rgbColors = new int[]{0, 255, 54};
        int[] costs = {215, 5, 5};
    }

    public UnitData() {
        flags = new boolean[4];
        values = new int[18];
        // One item slot per skill until load replaces the array.
        itemIds = new int[SkillTable.count];
    }

    public final void load(DataInputStream is) {
        try {
            is.readUTF();
            maxHealth = is.readInt();
            maxMana = is.readInt();
            attack = is.readInt();
            defense = is.readInt();
            speed = is.readInt();
            rank = is.readInt();
            classId = is.readInt();
            is.readInt();
            is.readInt();
            is.readBoolean();
            is.readBoolean();
            // Each length comes from the stream, so a count of 0 leaves an empty array in place of
            // the default size.
            values = new int[is.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = is.readInt();
            }
            flags = new boolean[is.readInt()];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = is.readBoolean();
            }
            itemIds = new int[is.readInt()];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = is.readInt();
            }
        } catch (IOException e) {
        }
        // Runs even after a failed read.
        currentIndex = 0;
    }
}
