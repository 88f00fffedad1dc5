/*
 * Shows a two-entry menu for the one skill whose index is stored under "CurSkill". collectVisible
 * puts a "(level)name" header above the entries. selectItem forwards entries 0 and 1 to the battle
 * display's upgradeSkill with different mode and flag values. isSelectable for entry 1 checks
 * points and level, sends the skill index to the server, and reads the hero back on success.
 */
package unnamed;

import java.util.Vector;

public final class SkillTrainForm extends ChoiceMenu {
    /**
     * Only indices 1, 2 and 4 are used here: learned, not enough points, and level too low.
     */
    public static final String[] messages = new String[]{"ɤСлава и Удача!!!", "Умение изучено!", "Не хватает баллов!", "Нет рекрутов!", "Твой уровень мал!"};

    public SkillTrainForm(int x, int y, int width, int height, String[] items) {
        super(x, y, width, height, items);
    }

    public final void selectItem(int item) {
        int skill = this.getInt("CurSkill");
        BattleState battle;
        int mode;
        boolean flag;
        // Item 0 maps to mode 0 with flag true, item 1 to mode 1 with flag false. Any other item
        // returns without calling upgradeSkill.
        if (item == 0) {
            battle = this.getDisplay();
            mode = 0;
            flag = true;
        } else {
            if (item != 1) {
                return;
            }

            battle = this.getDisplay();
            mode = 1;
            flag = false;
        }

        battle.upgradeSkill(skill, mode, flag);
    }

    public final Vector collectVisible() {
        int skill = this.getInt("CurSkill");
        Vector items;
        (items = super.collectVisible()).insertElementAt("(" + Integer.toString(GameState.hero.skillLevels[skill]) + ")" + SkillTable.all[skill].name, 0);
        return items;
    }

    public final boolean isSelectable(int item) throws Exception {
        int skill = this.getInt("CurSkill");
        if (item == 1) {
            boolean canLearn = true;
            // Both checks always run, so a hero lacking both points and level sees two toasts.
            if (GameState.hero.skillPoints <= 0) {
                ChoiceMenu.showToast(SkillTrainForm.messages[2]);
                canLearn = false;
            }

            // The class requirement plus the skill bonus must not exceed capacity. For example, 5
            // + 2 = 7 against a capacity of 6 is refused.
            if (SkillTable.all[skill].mapping[GameState.hero.classIndex] + GameState.hero.skillBonus[skill] > GameState.hero.capacity) {
                ChoiceMenu.showToast(SkillTrainForm.messages[4]);
                canLearn = false;
            }

            if (canLearn) {
                GameState.loading.showLoadingSimple(false, true);
                GameState.loading.setProgress(10);
                GameState.beginRequest();
                // Only an exception sets failed. A reply code other than 1402001 still counts as
                // success for the toast below.
                boolean failed = false;

                try {
                    GameState.sendRequest(1402000);
                    GameState.out.writeInt(skill);
                    GameState.flushRequest();
                    int response = GameState.in.readInt();
                    if (response == 1402001) {
                        GameState.hero.readFrom(GameState.in);
                    }
                } catch (Exception e) {
                    failed = true;
                }

                LoadingOverlay.dismissLoading();
                int nextItem;
                // The highlight goes to 7 once no skill points remain and to 8 otherwise. The
                // learned toast shows whatever the response was, unless the request failed.
                if (GameState.hero.skillPoints == 0) {
                    nextItem = 7;
                } else {
                    nextItem = 8;
                }

                this.setHighlight(nextItem);
                if (!failed) {
                    ChoiceMenu.showToast(SkillTrainForm.messages[1]);
                }
            }
        }

        // Returns true for every item, including item 0 and entry 1 when learning was refused.
        return true;
    }
}
