package unnamed;

import java.util.Vector;

/**
 * The backpack (menu 0 "РЮКЗАК") and its pages: 5 categories, 10 the hero's items
 * (battlefield.commands), 11 actions on the chosen item, 105 ways to sell it, 89/97/98 sharpening,
 * reforging and training choices, 13/93 buyers, 45/46/75 pickers, 47 a buy offer, 73 the chosen
 * item's card and 74 the lines of the hero card from 63 (InfoMenu "Изучить"). The tree holds no
 * request for any item action, no rule for the categories and no source for the buyer lists, so
 * page 10 lists every item and the other pages only lead on to one another.
 */
public final class EquipmentMenu extends MenuScreen {

	/**
	 * The item chosen on page 10, which pages 11 and 73 act on.
	 */
	private static Strategy.CommandEntry item;

	public EquipmentMenu(int x, int y, String title) {
		super(x, y, title);
	}

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		if (menuId == 10) {
			Vector all = GameClient.battlefield.commands;
			for (int i = 0; i < all.size(); i++) {
				items.addElement(((Strategy.CommandEntry) all.elementAt(i)).text1);
			}
		}
		return items;
	}

	public final void selectOption(int idx) {
		if (menuId == 10) {
			showMessage(((Strategy.CommandEntry) GameClient.battlefield.commands.elementAt(idx)).text2);
		} else if (menuId == 73 && item != null) {
			showMessage(item.text1 + "\r" + item.text2);
		} else if (menuId == 74) {
			String text = "";
			for (int i = 0; i < getWidget().infoLines.length; i++) {
				text += getWidget().infoLines[i] + "\r";
			}
			showMessage(text);
		} else {
			super.selectOption(idx);
		}
	}

	public final boolean onSelect(int idx) throws Exception {
		switch (menuId) {
		case 5:
			// Item 12 (repair the worn items) has no request in the tree.
			if (idx == 12) {
				return false;
			}
			showScreen(10);
			break;
		case 10:
			item = (Strategy.CommandEntry) GameClient.battlefield.commands.elementAt(idx);
			showScreen(11);
			break;
		case 11:
			// Заточить, Перековать, Обучить and Продать... open their pages.
			if (idx == 3) {
				showScreen(89);
			} else if (idx == 4) {
				showScreen(97);
			} else if (idx == 8) {
				showScreen(98);
			} else if (idx == 10) {
				showScreen(105);
			} else {
				return false;
			}
			break;
		case 105:
			// На рынок, героям рядом, в клане.
			if (idx == 0) {
				showScreen(100);
			} else if (idx == 2) {
				showScreen(13);
			} else if (idx == 3) {
				showScreen(93);
			} else {
				return false;
			}
			break;
		case 73:
		case 74:
			// ОК
			commit();
			break;
		default:
			return false;
		}
		return true;
	}
}
