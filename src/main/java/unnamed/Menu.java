/*
 * Holds a menu's item labels, a list of hidden item indices and an int-to-int map, and forwards
 * text storage, dialogs, messages and screen changes to the MenuController in host. Positions
 * picked on the visible list are turned back into full-list indices before they reach the onSelect
 * hook or the options list. Both constructors fill items and then call init, which creates values
 * and hidden and runs onCreate. Because onCreate runs inside the base constructor, a subclass
 * override runs before the subclass constructor body has assigned its own fields.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base menu with a list of items that can be hidden by index and a map of values by index.
 */

public class Menu {

    private Vector items;

    /**
     * Integer indices into items that getVisibleItems leaves out; selectItem and selectVisible use
     * them to map visible positions back to full indices.
     */
    private Vector hidden;

    public MenuController host;

    private Hashtable values;
    public int width;
    public int height;
    /**
     * -1 means no selection, which is what hasSelection tests.
     */
    private int selected;
    public static MenuItem[] menuItems;
    public int menuId;
    /**
     * Indexed by full item index in selectOption; when null, selecting an option does nothing.
     */
    public Vector options;

    public Menu(int id, int width, int height, int selected, String[] items) {

        menuId = id;
        this.items = GameMain.toVector(items);

        this.width = width;
        this.height = height;
        this.selected = selected;

        init();
    }

    /**
     * initData is split on '|', with element 0 as the height, element 1 as the width and the rest
     * as item labels, so "10|20|A|B" gives height 10, width 20 and items A and B.
     */
    public Menu(int id, int selected, String initData) {

        menuId = id;
        Vector v = GameMain.splitPipe(initData);

        width = Integer.parseInt(((Object) v.elementAt(1)).toString());
        height = Integer.parseInt(((Object) v.elementAt(0)).toString());

        // Removing index 0 twice drops the two size fields and leaves only the labels.
        v.removeElementAt(0);
        v.removeElementAt(0);

        this.selected = selected;
        items = v;

        init();
    }

    public final int getSelectedIndex() {
        return getSelected();
    }

    public final GameClient getHost() {
        return host.client;
    }

    public final int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    public final String getString(String key) {
        return host.getText(key);
    }

    public final void setString(String key, String value) {
        host.putText(key, value);
    }

    public final void setInt(String key, int value) {
        host.putText(key, Integer.toString(value));
    }

    public final boolean stringEquals(String key, String value) {
        return getString(key).equals(value);
    }

    public final boolean intEquals(String key, int value) {

        if (getInt(key) == value) {
            return true;
        }
        return false;
    }

    public final void gotoScreen(int screenId) {
        host.sendCommand(screenId);
    }

    public final void refresh() {
        host.processPending();
    }

    public final String[] getItems() {

        Vector v = getVisibleItems();
        if (v != null) {

            String[] s = new String[v.size()];
            for (int i = 0; i < v.size(); i++) {
                s[i] = ((Object) v.elementAt(i)).toString();

            }
            return s;
        }
        return null;
    }

    public final boolean hasSelection() {
        if (selected != -1) {
            return true;
        }
        return false;
    }

    /**
     * Each hidden index at or below the running index pushes it up by one, turning a visible
     * position into a full index; with hidden holding 1, visible 1 passes 1>=1 and becomes 2.
     */
    public final boolean selectItem(int index) throws Exception {

        for (int i = 0; i < hidden.size(); i++) {
            if (index >= ((Integer) hidden.elementAt(i)).intValue()) {
                index++;
            }
        }
        return onSelect(index);
    }

    public final void setTextAt(String title, String text, int partId) {
        host.showInvite(title, text, menuId, partId);
    }

    /**
     * Returns -1 for an unmapped index, so a stored value of -1 reads the same as a missing one.
     */
    public final int getMapped(int index) {
        if (values.containsKey(new Integer(index))) {
            return ((Integer) values.get(new Integer(index))).intValue();
        }
        return -1;
    }

    public final void putMapped(int index, int value) {
        values.put(new Integer(index), new Integer(value));
    }

    public final void showDialog(int dialogId, String id, String message, String okLabel, String cancelLabel, boolean twoChoice) {
        host.showDialog(this, dialogId, id, message, okLabel, cancelLabel, twoChoice);
    }

    public final void showConfirm(int dialogId, String message) {
        host.showDialog(this, dialogId, message, message, "Да", "Нет", false);
    }

    public final void clearHidden() {
        hidden.removeAllElements();
    }

    public final void hideIndex(int index) {
        hidden.addElement(new Integer(index));
    }

    /**
     * Hook for subclasses that receives a full item index from selectItem; returns false by
     * default.
     */
    public boolean onSelect(int index) throws Exception {
        return false;
    }

    public void onCreate() {
    }

    public void onToggle(int layoutRows, boolean layoutColumns) throws Exception {
    }

    public void onToggleWith(int layoutRows, boolean layoutColumns, String layoutSpacing) throws Exception {
    }

    public void selectOption(int index) {
        if (options != null) {
            openText(options.elementAt(index).toString());
        }
    }

    /**
     * Applies the same visible-to-full mapping as selectItem before looking up options.
     */
    public final void selectVisible(int index) {
        for (int i = 0; i < hidden.size(); i++) {
            if (index >= ((Integer) hidden.elementAt(i)).intValue()) {
                index++;
            }
        }
        selectOption(index);
    }

    public int getSelected() {
        return selected;
    }

    public final void setNumber(String title, int value) {
        host.showMessageAt(title, value);
    }

    public final void openText(String text) {
        host.showMessage(text);
    }

    public final void openObject(Object selection, int first, int second) {
        openText(GameMain.textOf(selection, first, second));
    }

    public static void showToast(String message) {
        GameMain.gameScreen.showTimedMessage(message, 3000);
    }

    /**
     * Builds a new Vector on each call, keeping items in order and skipping those whose index is
     * in hidden; it returns an empty Vector rather than null.
     */
    public Vector getVisibleItems() {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            if (!hidden.contains(new Integer(i))) {
                v.addElement(items.elementAt(i));

            }
        }
        return v;
    }

    /**
     * Creates values and hidden before onCreate, so the hook can already call hideIndex or
     * putMapped.
     */
    private void init() {

        values = new Hashtable();
        hidden = new Vector();

        onCreate();
    }
}
