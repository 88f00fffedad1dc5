/*
 * Lists the skill types the player can see, opens a skill screen on selection and shows
 * descriptions on option. Row 0 is the header, so row n maps to skillIndices[n-1].
 */
package unnamed;

import java.util.Vector;

public final class SkillMenu extends MenuScreen {

    public SkillMenu(int x, int y, int width, int height, String[] items) {
        super(x, y, width, height, items);
    }

    /**
     * Option 0 resets the game view. Any other row shows that skill type's description.
     */
    public final void selectOption(int n) {
        if (n == 0) {
            screen.game.resetView();
        } else {
            screen.showText(UnitType.types[skillIndices[n - 1]].description);
        }
    }

    public final Vector getVisibleItems() {
        Vector v = super.getVisibleItems();
        // Sized for every type, but only the first n slots are filled, in listing order.
        skillIndices = new int[UnitType.typeCount];
        v.addElement("Твои умения:");
        int n = 0;
        for (int i = 0; i < UnitType.typeCount; i++) {
            // A type is listed when its base stat is positive, or when statValues at the
            // battlefield level plus the base stat does not exceed the available points.
            if (UnitType.types[i].statValues[GameClient.battlefield.level] + GameClient.battlefield.baseStats[i] > GameClient.battlefield.points && GameClient.battlefield.baseStats[i] <= 0) {
                continue;
            }
            v.addElement("(" + Integer.toString(GameClient.battlefield.baseStats[i]) + ")" + UnitType.types[i].name );
            skillIndices[n++] = i;
        }

        return v;
    }

    public final boolean onSelect(int n) throws Exception {
        if (n > 0) {
            // Stores the chosen type index under "CurSkill" before opening screen 8, which reads
            // it.
            setInt("CurSkill", skillIndices[n - 1]);
            showScreen(8);
        }
        return true;
    }

    public int skillIndices[];
}
