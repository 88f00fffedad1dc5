package unnamed;

public final class QuestMenu extends MenuScreen {

	public QuestMenu(int x, int y, String title) {
		super(x, y, title);
		items = Game
				.splitPipe("Твои качества|Посмотри свои умения|Твои квесты|Фотографии");
	}

	public final void buildMenu() {
		addLink(0, 72);
		addLink(1, 7);
	}

	public final int getLeaveCode() {
		// opened from the game: leave with -2 instead of the default target
		return isParam("FromGame", "1") ? -2 : super.getLeaveCode();
	}

	/**
	 * Only commands 2 and 3 are handled here; any other code returns false.
	 */
	public final boolean onCommand(int cmd) throws Exception {
		switch (cmd) {
		case 2:
			// These values are set before openMenu(41) so the opened menu already sees them.
			Game.mainMenu.level3Cost = -1;
			owner.game.level2Cost = 4;
			Game.mainMenu.socket = "quest";
			Game.openMenu(41);
			break;
		case 3:
			owner.game.canvasHeight = Game.battlefield.playerId;
			owner.game.canvasWidth = 0;
			owner.openMenu(67);
			break;
		default:
			return false;
		}

		return true;
	}

}
