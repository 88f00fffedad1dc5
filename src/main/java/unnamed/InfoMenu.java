package unnamed;

import java.util.Vector;

/**
 * Hero card menus: 63 is the card GameClient.showPlayerInfo fills into the canvas (its info*
 * fields) and opens, 40 the same card opened from the map, 70 the neighbours list (36 "Соседи",
 * NeighborsListType 1). The tree holds no request for the neighbours list: 70 lists the heroes
 * the map poll reports.
 */
public final class InfoMenu extends MenuScreen {

	public InfoMenu(int x, int y, String title) {
		super(x, y, title);
	}

	/**
	 * Page 70 lists the heroes the map poll reports (NetworkThread.players), as they were when
	 * the page opened.
	 */
	private Vector neighbours = new Vector();

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		if (menuId == 70) {
			neighbours = NetworkThread.players;
			for (int i = 0; i < neighbours.size(); i++) {
				items.addElement(((NetworkThread.MapPlayer) neighbours.elementAt(i)).name);
			}
		}
		return items;
	}

	/**
	 * Item 0 shows the card itself; item 2 (invite to squad) has no request in the tree.
	 */
	public final boolean onSelect(int idx) throws Exception {
		if (menuId == 70 && idx < neighbours.size()) {
			// A neighbour's card.
			GameClient.showPlayerInfo(((NetworkThread.MapPlayer) neighbours.elementAt(idx)).id, 0);
			return true;
		}
		if (menuId != 63) {
			return false;
		}
		GameCanvas2 card = getWidget();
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
			// Фотографии: page 67, as QuestMenu opens it.
			showScreen(67);
			break;
		default:
			return false;
		}
		return true;
	}
}
