package unnamed;

import java.util.Vector;

/**
 * Battle records (36 "Записи боёв"): one row per record the hero holds (battlefield.records:
 * name, id, and a third value), and fire plays the record with GameClient.playBattleRecord.
 */
public final class ProfileMenu extends MenuScreen {

	/**
	 * The records as listed, so a row still names the same record when the hero reloads.
	 */
	private String[][] shown = new String[0][];

	public ProfileMenu(int id, int x, int y, int selection, String[] items) {
		super(id, x, y, selection, items);
	}

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		shown = GameClient.battlefield.records;
		for (int i = 0; i < shown.length; i++) {
			items.addElement(shown[i][0]);
		}
		return items;
	}

	public final boolean onSelect(int idx) throws Exception {
		GameClient.playBattleRecord(Integer.parseInt(shown[idx][1]), shown[idx][0]);
		return true;
	}
}
