/*
 * Menu subclass whose behaviour depends on menuId. Id 6 is a confirm prompt before a fight: its
 * text lists the opponent's items, choice 0 enters the battle and choice 1 backs out. Id 44 lists
 * the BattleTable row for the player's race and uses the chosen entry. For other ids, selection
 * and the selected index go to Menu, while getVisibleItems returns null.
 */
package unnamed;

import java.util.Vector;

public final class BattleConfirmEntry extends Menu {
	public BattleConfirmEntry(int id, int size, String title) {
		super(id, size, title);
	}

	public final void onCreate() {
	}

	public final boolean onSelect(int p_index) throws Exception {
		// Premium players take the first branch; everyone else goes through the server-checked
		// branch below.
		if (this.menuId == 6) {
			if (Player.premium) {
				// For premium players, choice 1 backs out at once, with no server request.
				if (p_index == 1) {
					GameMain.mainCanvas.setKeyHandler = GameMain.gameScreen;
					GameMain.endBattleCleanup();
					GlobalMap.fighting = true;
					GlobalMap.setBlocked(true, 8800076);
					GameMain.playerState.turn = 0;
					GlobalMap.refreshNeeded = false;
				} else if (p_index == 0) {
					GameMain.loadingScreen.show(false, true, true, GameMain.delayFactor * 1500);
					GameMain.showWaitDialog(8800038);
					GameMain.joinBattle();
					GameMain.hideWaitDialog();
					LoadingOverlay.resetState();
				}
			} else {
				GameMain.loadingScreen.show(false, true, true, GameMain.delayFactor * 1000);
				GameMain.showWaitDialog(8800039);
				// For non-premium players, backing out needs the opponent entry to be active and
				// the server's reply to equal 1300021; in every other case a toast is shown
				// instead.
				if (p_index == 1) {
					if (Player.entry.active) {
						// Stays -1 if writing, sending or reading throws, so a failed request ends
						// in the toast rather than in backing out.
						int result = -1;
						try {
							GameMain.writeSession(1300020);
							GameMain.sendRequest();
							result = GameMain.inputStream.readInt();
						} catch (Exception ignored) {
						}
						if (result == 1300021) {
							// Calls moveTo twelve times with the player's current tile before
							// handing keys back to the game screen.
							for (int step = 0; step < 12; step++) {
								GameMain.playerState.moveTo(GameMain.mapView, Player.tileX, Player.tileY, GameMain.landTypes, GameMain.decorTypes);
							}
							GameMain.mainCanvas.setKeyHandler = GameMain.gameScreen;
							GameMain.endBattleCleanup();
							GlobalMap.fighting = true;
							GlobalMap.setBlocked(true, 8800077);
							GameMain.playerState.turn = 0;
							GlobalMap.refreshNeeded = false;
						} else {
							Menu.showToast("\u0422\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0448\u044c\r\u0443\u0431\u0435\u0436\u0430\u0442\u044c!");
						}
					} else {
						Menu.showToast("\u0422\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0448\u044c\r\u0443\u0431\u0435\u0436\u0430\u0442\u044c!");
					}
				} else if (p_index == 0) {
					GameMain.startBattle();
				}
				// Runs after either choice in this branch, including when backing out was refused.
				GameMain.gameScreen.elapsed = 0L;
				GameMain.hideWaitDialog();
				LoadingOverlay.resetState();
			}
		} else if (this.menuId == 44 && BattleTable.entries.length > 0) {
			GameMain.useItem(p_index);
		}
		return true;
	}

	public final Vector getVisibleItems() {
		if (this.menuId == 6) {
			return super.getVisibleItems();
		}
		if (this.menuId == 44) {
			Vector list = new Vector();
			// Only the first five rows get a key prefix. For example, i=0 gives "[1] (code)label",
			// while i=5 gives just "(code)label".
			String[] arr = new String[] {"1", "3", "7", "9", "0"};
			// The length check sits in the loop condition, so an empty table yields an empty list
			// and indexing by Player.raceIndex is skipped.
			for (int i = 0; BattleTable.entries.length > 0 && i < BattleTable.entries[Player.raceIndex].length; ++i) {
				list.addElement(new StringBuffer().append(i < arr.length ? new StringBuffer().append("[").append(arr[i]).append("] ").toString() : "").append("(").append(BattleTable.entries[Player.raceIndex][i].code).append(")").append(BattleTable.entries[Player.raceIndex][i].label).toString());
			}
			return list;
		}
		// Ids other than 6 and 44 have no list.
		return null;
	}

	public final void selectOption(int p_index) {
		if (this.menuId == 6) {
			String text = "";
			// Builds one line per opponent item as "(number)name", each ending in a carriage
			// return.
			for (int i = 0; i < Player.entry.items.length; ++i) {
				text = new StringBuffer().append(text).append("(").append(Player.entry.items[i].number).append(")").append(Player.entry.items[i].name).append("\r").toString();
			}
			openText(new StringBuffer().append("\u041f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a:\r").append(text).append("\r\u0421\u0440\u0430\u0436\u0430\u0442\u044c\u0441\u044f?").toString());
			return;
		}
		if (this.menuId == 44) {
			if (BattleTable.entries.length > 0) {
				// p_index indexes the same race row that getVisibleItems listed.
				openText((BattleTable.entries[Player.raceIndex][p_index]).text);
			}
		} else {
			super.selectOption(p_index);
		}
	}

	/**
	 * For id 44, asking for the selection ends the battle state and starts the battle screen at
	 * the player's position, and returns -1 instead of an index.
	 */
	public final int getSelected() {
		if (this.menuId == 44) {
			GameMain.endBattleCleanup();
			GameMain.battleScreen.begin((Player.location.pos[0]), (Player.location.pos[1]), 1);
			return -1;
		}
		return super.getSelected();
	}
}
