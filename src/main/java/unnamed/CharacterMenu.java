/*
 * Builds a five-entry character menu from a pipe-separated string and routes picks: entry 2 opens
 * its text with two live counts, entries 3 and 4 switch to other screens, and the rest go to the
 * base menu.
 */
package unnamed;

public final class CharacterMenu extends Menu {
    public CharacterMenu(int id, int size, String title) {
        super(id, size, title);
        this.items2 = GameMain.splitPipe("Твои качества|Посмотри свои умения|В рюкзаке % вещей из % возможных.|Твои задачи|Фотографии");
    }

    public final void selectOption(int selectedIndex) {
        if (selectedIndex == 2) {
            // The entry text carries two % marks; the values passed are the subordinates count and
            // playerIndex + strengthA + strengthB, e.g. 3, then 1 + 4 + 5 = 10.
            this.openObject(this.items2.elementAt(2),
                    GameMain.playerState.subordinates.size(),
                    GameMain.playerIndex + GameMain.playerState.strengthA + GameMain.playerState.strengthB);
        } else {
            super.selectOption(selectedIndex);
        }
    }

    public final void onCreate() {
        this.putMapped(0, 0x48);
        this.putMapped(1, 7);
        this.putMapped(2, 5);
    }

    public final int getSelected() {
        // With FromGame set to "1", -2 is returned instead of the base menu's choice.
        if (this.stringEquals("FromGame", "1")) {
            return -2;
        }
        return super.getSelected();
    }

    public final boolean onSelect(int selectedIndex) throws Exception {
        switch (selectedIndex) {
            default:
                return false;
            case 3:
                GameMain.worldScreen.selectedIndex = -1;
                host.state.stage = 4;
                GameMain.worldScreen.targetScreen = "quest";
                GameMain.showTown(41);
                break;
            case 4:
                host.state.charData = GameMain.playerState.charData;
                host.state.crystals = 0;
                host.openScreen(0x43);
                break;
        }
        return true;
    }
}
