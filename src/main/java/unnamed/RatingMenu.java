package unnamed;

/**
 * Rating menus: 86 "Рейтинг|Заявка" and the rating list 39. No menu in the tree opens 86, and the
 * tree holds no request for the list or for an application, so 39 stays empty.
 */
public final class RatingMenu extends MenuScreen {

	public RatingMenu(int x, int y, String title) {
		super(x, y, title);
	}

	public RatingMenu(int id, int x, int y, int selection, String[] items) {
		super(id, x, y, selection, items);
	}

	public final boolean onSelect(int idx) throws Exception {
		if (menuId == 86 && idx == 0) {
			showScreen(39);
			return true;
		}
		return false;
	}
}
