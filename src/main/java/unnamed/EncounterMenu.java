package unnamed;

import java.util.Vector;

/**
 * Encounter menu active in state 6; in every other state commands go to MenuScreen and buildItems
 * returns null.
 */
public final class EncounterMenu extends MenuScreen {

    public EncounterMenu(int x, int y, String title) {
        super(x, y, title);
    }

    public final void handleCommand(int n) {
        if (state == 6) {
            String sText= "";
            // The retreat-cost prompt appears only for choice 1 with no retreat pending, not
            // surrounded and retreat allowed; every other case shows the enemy prompt.
            if ((BattleState.retreatRequested || n != 1 || BattleState.sessionData.surrounded || !BattleState.sessionData.canRetreat)) {

                sText += "Противник:\r"+BattleState.sessionData.enemyName;
                sText += "\rСражаться?";
                showPrompt(sText);

            } else {
                sText = "Отказаться и потратить 1 ";
                sText += Game.serverGroup;
                showPrompt(sText);
            }
            return;
        } else
            super.handleCommand(n);
    }

    public final Vector buildItems() {
        if (state == 6) {
            return super.buildItems();
        } else {
            return null;
        }
    }

    public final void onEnter() {
    }

    public final boolean onSelect(int n) throws Exception {
        if (state == 6) {
            // With a retreat already requested, choice 1 enters the battle screen locally with no
            // server round trip, and choice 0 resumes.
            if (BattleState.retreatRequested)
            {
                if (n == 1) {
                    Game.gameCanvas.nextKeyHandler = Game.battleScreen;
                    Game.closeMenu();
                    UiState.dialogOpen = true;
                    Game.battlefield.bonusCount = 0;
                    UiState.busy = false;
                    Game.hideWait();
                } else if (n == 0) {
                    // The wait timeout here scales refreshInterval by 1500, against 1000 on the
                    // server path below.
                    Game.loadingIndicator.show(false, true, true, Game.refreshInterval * 1500);
                    Game.resumeBattle();
                    ProgressBar.resetAll();
                }
            } else {
                Game.loadingIndicator.show(false, true, true, Game.refreshInterval * 1000);
                int response = -1;
                Packet p = new Packet();
                if (n == 1) {
                    if (BattleState.sessionData.surrounded || BattleState.sessionData.canRetreat) {
                        try {
                            p.writeCommand(1300020);
                            Game.sendPacket(p);
                            // A failed send or read leaves response at -1, so the player gets the
                            // cannot-flee alert.
                            response = p.input.readInt();
                        } catch (Exception e) {
                        }
                        if (response == 1300021) {
                            Game.battlefield.loadSections(p.input);
                            for (int i = 0; i < 12; i++) {
                                Game.battlefield.spawnUnit(Game.worldMap, BattleState.cursorX, BattleState.cursorY, Game.lands, Game.decorations);
                            }
                            Game.gameCanvas.nextKeyHandler = Game.battleScreen;
                            Game.closeMenu();
                            UiState.dialogOpen = true;
                            Game.battlefield.bonusCount = 0;
                            UiState.busy = false;
                            Game.hideWait();
                        } else {
                            MenuScreen.showAlert("Ты не можешь\rубежать!");
                        }
                    } else {
                        MenuScreen.showAlert("Ты не можешь\rубежать!");
                    }
                } else if (n == 0) {
                    Game.recoverBattle();
                }
                // Runs after any choice when no retreat was pending, including the alert cases.
                Game.battleScreen.pendingCommands = 0L;
                ProgressBar.resetAll();
            }
        }
        return true;
    }
}
