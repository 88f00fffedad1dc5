package unnamed;

/**
 * Hero card menus: 63 is the card GameClient.showPlayerInfo fills into the canvas (its info*
 * fields) and opens, 40 the same card opened from the map, 70 the neighbours list (36 "Соседи",
 * NeighborsListType 1). The tree holds no request for the neighbours list, so 70 stays empty.
 */
public final class InfoMenu extends MenuScreen {

	public InfoMenu(int x, int y, String title) {
		super(x, y, title);
	}

	/**
	 * Item 0 shows the card itself; item 2 (invite to squad) has no request in the tree.
	 */
	public final boolean onSelect(int idx) throws Exception {
		if (menuId != 63) {
			return false;
		}
		GameCanvas2 card = getScreenData();
		switch (idx) {
		case 1:
			// Изучить: the card's lines on page 74.
			showScreen(74);
			break;
		case 3:
			// Напасть: by id; the encounter menu 6 then asks to confirm.
			GameClient.startFight(card.infoName, false, card.infoPlayerId, false);
			break;
		case 4:
			ChatMenu.remember(card.infoName);
			GameClient.openChatWithId(card.infoPlayerId);
			break;
		case 5:
			// Фотографии: page 67 shows this hero's photos from page 0.
			card.canvasHeight = card.infoPlayerId;
			card.canvasWidth = 0;
			showScreen(67);
			break;
		default:
			return false;
		}
		return true;
	}
}
