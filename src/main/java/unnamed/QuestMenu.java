package unnamed;

public final class QuestMenu extends MenuScreen {

	public QuestMenu(int x, int y, String title) {
		super(x, y, title);
		options = GameClient
				.splitByBar("Твои качества|Посмотри свои умения|Твои квесты|Фотографии");
	}

	public final void onOpen() {
		setValue(0, 72);
		setValue(1, 7);
	}

	public final int getSelection() {
		// opened from the game: leave with -2 instead of the default target
		return matches("FromGame", "1") ? -2 : super.getSelection();
	}

	/**
	 * Only commands 2 and 3 are handled here; any other code returns false.
	 */
	public final boolean onSelect(int cmd) throws Exception {
		switch (cmd) {
		case 2:
			// These values are set before showMenu(41) so the opened menu already sees them.
			GameClient.mainMenu.level3Cost = -1;
			screen.game.level2Cost = 4;
			GameClient.mainMenu.socket = "quest";
			GameClient.showMenu(41);
			break;
		case 3:
			screen.game.canvasHeight = GameClient.battlefield.playerId;
			screen.game.canvasWidth = 0;
			screen.runAction(67);
			break;
		default:
			return false;
		}

		return true;
	}

}
