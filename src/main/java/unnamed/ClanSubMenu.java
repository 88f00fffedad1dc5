package unnamed;

import java.util.Vector;

/**
 * Clan member lists: 51 the player's clan, members (menu51Ind 0) or requests (2), from ClanScreen
 * 48; 81 the members of the clan chosen on 80 (cur_sel_clan). The tree holds no request for
 * either list, so 51 shows what the client has, the player himself among the members, and 81 only
 * the chosen clan's name. A member row sets pendingCode and opens his menu 55 (ClanMenu).
 */
public final class ClanSubMenu extends MenuScreen {

	public ClanSubMenu(int id, int x, int y, int selection, String[] items) {
		super(id, x, y, selection, items);
	}

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		if (menuId == 51) {
			// ClanMenu reads the player's rights from ClanInfo; they come from reply 4410000.
			ClanInfo.gold = ClanScreen.clanRank;
			ClanInfo.hasGeneral = ClanScreen.isLeader;
			ClanInfo.canDonate = ClanScreen.canUseTreasury;
			ClanInfo.canKick = ClanScreen.canKick;
			if (isIntEqual("menu51Ind", 0)) {
				items.addElement(GameClient.playerName);
			}
		} else if (menuId == 81) {
			items.addElement(getString("cur_sel_clan"));
		}
		return items;
	}

	public final boolean onSelect(int idx) throws Exception {
		if (menuId == 51 && isIntEqual("menu51Ind", 0)) {
			getWidget().pendingCode = GameClient.battlefield.playerId;
			showScreen(55);
			return true;
		}
		return false;
	}
}
