/*
 * Runs the battle-encounter prompt shown as menu 6. selectOption sets the message text and
 * onSelect acts on the choice, both reading shared state in BattleScreen and GameClient. Option 0
 * starts or resumes the battle and option 1 backs out. While BattleScreen.retreatRequested is set,
 * backing out is done locally. Otherwise it sends a request packet and leaves only on the expected
 * reply.
 */
package unnamed;

import java.util.Vector;

/**
 * Encounter menu active as menu 6; for any other id commands go to MenuScreen and getVisibleItems
 * returns null.
 */
public final class EncounterMenu extends MenuScreen {

    public EncounterMenu(int x, int y, String title) {
        super(x, y, title);
    }

    public final void selectOption(int n) {
        if (menuId == 6) {
            String sText= "";
            // The opponent prompt is shown in every case except one: no retreat pending, option 1,
            // session not locked, and session hidden. Example: n=1, retreatRequested false, locked
            // false, hidden true gives the decline-cost message, with GameClient.serverGroup
            // appended after the "1 ".
            if ((BattleScreen.retreatRequested || n != 1 || BattleScreen.sessionData.locked || !BattleScreen.sessionData.hidden)) {

                sText += "Противник:\r"+BattleScreen.sessionData.name;
                sText += "\rСражаться?";
                showMessage(sText);

            } else {
                sText = "Отказаться и потратить 1 ";
                sText += GameClient.serverGroup;
                showMessage(sText);
            }
            return;
        } else
            super.selectOption(n);
    }

    public final Vector getVisibleItems() {
        if (menuId == 6) {
            return super.getVisibleItems();
        } else {
            return null;
        }
    }

    public final void onOpen() {
    }

    /**
     * Returns true in every path. Any id other than 6 does nothing here.
     */
    public final boolean onSelect(int n) throws Exception {
        if (menuId == 6) {
            // A pending retreat is settled without the server. Option 1 hands keys back to
            // battleScreen and clears the battle flags. Option 0 resumes the battle with a wait
            // indicator lasting refreshInterval * 1500.
            if (BattleScreen.retreatRequested)
            {
                if (n == 1) {
                    GameClient.gameCanvas.setKeyHandler = GameClient.battleScreen;
                    GameClient.closeMenu();
                    BattleScreen2.idle = true;
                    GameClient.battlefield.mode = 0;
                    BattleScreen2.battleMode = false;
                    GameClient.hideWait();
                } else if (n == 0) {
                    GameClient.loadingIndicator.show(false, true, true, GameClient.refreshInterval * 1500);
                    GameClient.resumeBattle();
                    ProgressBar.resetAll();
                }
            } else {
                GameClient.loadingIndicator.show(false, true, true, GameClient.refreshInterval * 1000);
                int response = -1;
                Packet p = new Packet();
                if (n == 1) {
                    // Escape is only attempted when the session is locked or hidden. An unlocked,
                    // unhidden session gets the refusal toast without any packet being sent.
                    if (BattleScreen.sessionData.locked || BattleScreen.sessionData.hidden) {
                        try {
                            p.writeInt(1300020);
                            GameClient.sendPacket(p);
                            // If sending or reading throws, response stays -1 and the refusal
                            // toast is shown.
                            response = p.input.readInt();
                        } catch (Exception e) {
                        }
                        if (response == 1300021) {
                            // On success the battlefield state is read from the same reply stream
                            // that held the response code, so it must follow that int directly.
                            GameClient.battlefield.load(p.input);
                            for (int i = 0; i < 12; i++) {
                                GameClient.battlefield.pushBack(GameClient.worldMap, BattleScreen.cursorX, BattleScreen.cursorY, GameClient.lands, GameClient.decorations);
                            }
                            GameClient.gameCanvas.setKeyHandler = GameClient.battleScreen;
                            GameClient.closeMenu();
                            BattleScreen2.idle = true;
                            GameClient.battlefield.mode = 0;
                            BattleScreen2.battleMode = false;
                            GameClient.hideWait();
                        } else {
                            MenuScreen.showToast("Ты не можешь\rубежать!");
                        }
                    } else {
                        MenuScreen.showToast("Ты не можешь\rубежать!");
                    }
                } else if (n == 0) {
                    GameClient.startBattle();
                }
                // This runs after either option 0 or option 1 when no retreat was pending.
                GameClient.battleScreen.lastTick = 0L;
                ProgressBar.resetAll();
            }
        }
        return true;
    }
}
