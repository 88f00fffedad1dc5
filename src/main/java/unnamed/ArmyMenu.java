package unnamed;

import java.util.Vector;

/**
 * The squad list (36 "Отряд", shown only in a squad). The tree holds no request for it, so it
 * shows what the client has, the player himself; his row sets pendingCode and opens 88
 * (SquadMenu), where he can leave the squad.
 */
public final class ArmyMenu extends MenuScreen {

	public ArmyMenu(int id, int x, int y, int selection, String[] items) {
		super(id, x, y, selection, items);
	}

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		items.addElement(GameClient.playerName);
		return items;
	}

	public final boolean onSelect(int idx) throws Exception {
		getWidget().pendingCode = GameClient.battlefield.playerId;
		showScreen(88);
		return true;
	}
}
