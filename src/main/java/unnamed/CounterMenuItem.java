/*
 * Builds and handles a menu listing the player's skills. collectVisible appends a header and one
 * row for each skill that is already learned or unlocked by rank, and records in skillIndices
 * which skill table entry each row stands for. selectItem and isSelectable translate a row index n
 * into skillIndices[n-1], and handle index 0 on its own, so collectVisible must run before either
 * of them.
 */
package unnamed;

import java.util.Vector;

public final class CounterMenuItem extends ChoiceMenu {
    /**
     * Maps a row to a skill table index; only the first validCount entries are filled and the rest
     * stay 0.
     */
    public int[] skillIndices;

    public CounterMenuItem(int type, int offsetX, int offsetY, int selectedIndex, String[] strings) {
        super(type, offsetX, offsetY, selectedIndex, strings);
    }

    public final void selectItem(int index) {
        if (index == 0) {
            host.display.goBack();
            return;
        }
        host.showScreen(SkillTable.all[skillIndices[index - 1]].spriteName);
    }

    public final Vector collectVisible() {
        Vector defaultItems = super.collectVisible();
        // Reallocated on every call so the mapping always matches the rows just built.
        skillIndices = new int[SkillTable.count];
        defaultItems.addElement("Твои умения:");

        int validCount = 0;

        for (int i = 0; i < SkillTable.count; i++) {
            // A skill is listed once rank reaches its mapping for the player's kind plus its
            // current total, or once its total is above zero; for example mapping 3, total 0 and
            // rank 3 lists it.
            int requiredRank = SkillTable.all[i].mapping[Prop.player.kind] + Prop.player.totals[i];
            if (requiredRank <= Prop.player.rank || Prop.player.totals[i] > 0) {
                // Only untrained skills get the extra prefix; each row reads prefix, the total in
                // parentheses, then the name.
                String levelTag = Prop.player.totals[i] == 0 ? "\u0260\u0261" : "";
                defaultItems.addElement(levelTag + "(" + Integer.toString(Prop.player.totals[i]) + ")" + SkillTable.all[i].name);
                skillIndices[validCount++] = i;
            }
        }
        return defaultItems;
    }

    public final boolean isSelectable(int index) throws Exception {
        if (index <= 0) {
            return true;
        }
        // Stores the picked skill's table index under "CurSkill" before switching highlight to 8.
        setInt("CurSkill", skillIndices[index - 1]);
        setHighlight(8);
        return true;
    }
}
