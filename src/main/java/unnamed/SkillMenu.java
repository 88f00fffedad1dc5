package unnamed;

import java.util.Vector;

public final class SkillMenu extends MenuScreen {

    public SkillMenu(int x, int y, int width, int height, String[] items) {
        super(x, y, width, height, items);
    }

    public final void handleCommand(int n) {
        if (n == 0) {
            owner.game.close();
        } else {
            // Item 0 closes; item n maps to skillIndices[n - 1].
            owner.select(SkillSet.skills[skillIndices[n - 1]].cost);
        }
    }

    public final Vector buildItems() {
        Vector v = super.buildItems();
        skillIndices = new int[SkillSet.skillCount];
        v.addElement("Твои умения:");
        int n = 0;
        for (int i = 0; i < SkillSet.skillCount; i++) {
            // An unlearned skill is hidden when its requirement at the current level exceeds
            // points; learned skills always show.
            if (SkillSet.skills[i].level[Game.battlefield.level] + Game.battlefield.skillLevels[i] > Game.battlefield.points && Game.battlefield.skillLevels[i] <= 0) {
                continue;
            }
            v.addElement("(" + Integer.toString(Game.battlefield.skillLevels[i]) + ")" + SkillSet.skills[i].name );
            // Only the first n slots are filled; the rest stay 0.
            skillIndices[n++] = i;
        }

        return v;
    }

    public final boolean onSelect(int n) throws Exception {
        if (n > 0) {
            // Stores the chosen skill index before switching to state 8.
            storeValue("CurSkill", skillIndices[n - 1]);
            switchTo(8);
        }
        return true;
    }

    public int skillIndices[];
}
