/*
 * Extends a choice menu with one entry per GameState.animSets element, keeping each hint in
 * options at the matching position. Selecting an entry stores its index in
 * GameState.pendingChoice; if the back_modi3 flag is set, priced confirmation dialog 68 appears
 * first, otherwise highlight 22 follows.
 */
package unnamed;

import java.util.Vector;

public final class ListMenuItem extends ChoiceMenu {
	public final Vector collectVisible() {
		host.clearHidden();
		Vector items = super.collectVisible();
		options = new Vector();
		// The bound is inclusive, so maxIndex + 1 entries are appended.
		for (int i = 0; i <= GameState.maxIndex; i++) {
			items.addElement(GameState.animSets[i].label);
			options.addElement(GameState.animSets[i].hint);
		}
		return items;
	}
	public final void selectItem(int i) {
		host.setHighlight(i);
		super.selectItem(i);
	}
	public ListMenuItem(int x, int y, int w, int h, String[] labels) {
		super(x, y, w, h, labels);
	}
	public final int getMode() {
		boolean hasChar = matchesInt("back_modi3", 1);
		// Clearing the flag right after reading it means only one call sees it set and gets mode
		// 37.
		setInt("back_modi3", 0);
		if (hasChar) return 37;
		return super.getMode();
	}
	public final void onAction(int n, boolean flag) throws Exception {
		switch (n) {
			case 68:
				if (flag) { GameState.handleAction(n); }
				setHighlight(37);
			default:
		}
	}
	public final boolean isSelectable(int index) throws Exception {
		boolean hasChar = matchesInt("back_modi3", 1);
		setInt("back_modi3", 0);
		if (hasChar) {
			GameState.pendingChoice = index;
			showDialog(68, "Цена " + Integer.toString(GameState.price) + "ɩ. Смени класс своего героя.", "Не тратить кристаллы", "Потрать " + Integer.toString(GameState.price) + "ɩ и смени класс", "Отмена", false);
		} else {
			GameState.pendingChoice = index;
			setHighlight(22);
		}
		return true;
	}
}
