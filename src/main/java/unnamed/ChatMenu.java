package unnamed;

import java.util.Vector;

/**
 * Chat menus: 58 picks a chat (menu 0 "ЧАТ", MessageForm on close), 59 lists private partners,
 * 90 and 91 the ignore and silence lists. The tree holds no request for any of these lists, so 59
 * shows what the client has (the heroes a private chat was opened with, see InfoMenu), and 90 and
 * 91 stay empty.
 */
public final class ChatMenu extends MenuScreen {

	/**
	 * Names of the heroes a private chat was opened with in this session, in the order opened.
	 */
	public static Vector privates = new Vector();

	public ChatMenu(int x, int y, String title) {
		super(x, y, title);
	}

	public static void remember(String name) {
		if (!privates.contains(name)) {
			privates.addElement(name);
		}
	}

	public final Vector getVisibleItems() {
		Vector items = super.getVisibleItems();
		if (menuId == 59) {
			for (int i = 0; i < privates.size(); i++) {
				items.addElement(privates.elementAt(i));
			}
		}
		return items;
	}

	public final boolean onSelect(int idx) throws Exception {
		if (menuId == 58) {
			switch (idx) {
			case 0:
			case 1:
			case 2:
				// Общий, клана, отряда: the chat slots 0 to 2.
				GameClient.selectSlot(idx);
				break;
			case 3:
				showScreen(59);
				break;
			case 4:
				showScreen(90);
				break;
			case 5:
				showScreen(91);
				break;
			default:
				return false;
			}
			return true;
		}
		if (menuId == 59) {
			GameClient.openChatWithName((String) privates.elementAt(idx));
			return true;
		}
		return false;
	}
}
