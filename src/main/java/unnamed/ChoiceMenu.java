package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A menu built from a list of item labels, some of which can be hidden.
 * Subclasses set up the menu in onInit and react to selections.
 */
public class ChoiceMenu {
    /** Cursor value parsed from the second field of the loader data. */
    public int cursorX;
    /** Cursor value parsed from the first field of the loader data. */
    public int cursorY;
    public int type;
    /** Optional texts shown by selectItem, one per item index. */
    public java.util.Vector options;
    /** The host that shows texts, dialogs and stores values. */
    public MenuManager host;

    /** Menu mode; -1 means none. */
    private int mode;

    /** All menu item label strings. */
    private Vector items;
    /** Indices of items currently marked as hidden. */
    private Vector hidden;

    /** Int-to-int values stored for this menu. */
    private Hashtable values;

    public static Slot[] entries;

    /**
     * Get the current state.
     */
    public final int getState() {
        return getMode();
    }

    /**
     * Get the parent display.
     */
    public final BattleState getDisplay() {
        return host.game;
    }

    /**
     * Get a string value by key and parse as int.
     */
    public final int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    /**
     * Get a string value by key.
     */
    public final String getString(String key) {
        return host.getString(key);
    }

    /**
     * Set a string value by key.
     */
    public final void setString(String key, String value) {
        host.putString(key, value);
    }

    /**
     * Set an integer value by key.
     */
    public final void setInt(String key, int value) {
        host.putString(key, Integer.toString(value));
    }

    /**
     * Returns true if the value for the given key matches.
     */
    public final boolean matchesString(String key, String value) {
        return getString(key).equals(value);
    }

    /**
     * Returns true if the int value for the given key matches.
     */
    public final boolean matchesInt(String key, int value) {
        return getInt(key) == value;
    }

    /**
     * Passes the index to the host's action handler.
     */
    public final void setHighlight(int index) {
        host.runAction(index);
    }

    /**
     * Lets the host handle its current item.
     */
    public final void refresh() {
        host.handleCurrentItem();
    }

    /**
     * Get visible (non-hidden) item labels as a String array.
     */
    public final String[] getVisibleItems() {
        Vector visible = collectVisible();
        // collectVisible always returns a new Vector, so this null branch is never taken and an
        // empty menu gives an empty array.
        if (visible == null) {
            return null;
        }
        String[] result = new String[visible.size()];
        for (int i = 0; i < visible.size(); i++) {
            result[i] = visible.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Check if a mode is set (mode != -1).
     */
    public final boolean hasMode() {
        return mode != -1;
    }

    /**
     * Check whether an index corresponds to a selectable item,
     * accounting for hidden items.
     */
    public final boolean checkIndex(int index) throws Exception {
        // Maps a visible index back to an item index by stepping past each hidden index at or
        // below it. The shift only comes out right when hidden indices were added in ascending
        // order; with items 0..4 and 1 and 3 hidden, visible 1 becomes 2 and visible 2 becomes 4.
        for (int i = 0; i < hidden.size(); i++) {
            if (index >= ((Integer)hidden.elementAt(i)).intValue()) {
                index++;
            }
        }
        return isSelectable(index);
    }

    /**
     * Show a message dialog.
     */
    public final void showMessage(String text, String closeAction, int param) {
        host.openPopup(text, closeAction, type, param);
    }

    /**
     * Get a stored int value by key (returns -1 if absent).
     */
    public final int getValue(int key) {
        // Both lookups box the key anew; Integer equality is by value, so the new object still
        // finds the stored entry.
        if (values.containsKey(new Integer(key))) {
            return ((Integer)values.get(new Integer(key))).intValue();
        }
        // -1 doubles as "absent", so a stored value of -1 can't be told apart from a missing key.
        return -1;
    }

    /**
     * Store an int value by key.
     */
    public final void setValue(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }

    /**
     * Show a dialog through the host.
     */
    public final void showDialog(int id, String text, String yesAction, String noAction, String msg, boolean flag) {
        host.showItemDetails(this, id, text, yesAction, noAction, msg, flag);
    }

    /**
     * Show a simple yes/no prompt.
     */
    public final void showPrompt(int id, String text) {
        // The prompt text is passed both as the dialog text and as its first action, followed by
        // two fixed button labels.
        host.showItemDetails(this, id, text, text, "\u0414\u0430", "\u041d\u0435\u0442", false);
    }

    /**
     * Clear the hidden item list.
     */
    public final void clearHidden() {
        hidden.removeAllElements();
    }

    /**
     * Hide an item by index.
     */
    public final void hideIndex(int index) {
        hidden.addElement(new Integer(index));
    }

    /**
     * Override in subclass to set up the menu.
     */
    public void onInit() {
    }

    public boolean isSelectable(int index) throws Exception {
        return false;
    }

    public void onAction(int index, boolean flag) throws Exception {
    }

    public void onActionText(int index, boolean flag, String text) throws Exception {
    }

    /**
     * Select an item programmatically.
     */
    public void selectItem(int index) {
        if (options != null) {
            // Throws ArrayIndexOutOfBoundsException if options holds fewer entries than the item
            // index being selected.
            showText(options.elementAt(index).toString());
        }
    }

    /**
     * Selects a visible item, adjusting for hidden items.
     */
    public final void selectVisibleItem(int visibleIndex) {
        // Uses the same hidden-index shift as checkIndex, so the two stay consistent only while
        // both keep this loop.
        for (int i = 0; i < hidden.size(); i++) {
            if (visibleIndex >= ((Integer)hidden.elementAt(i)).intValue()) {
                visibleIndex++;
            }
        }
        selectItem(visibleIndex);
    }

    /** Get the menu mode. */
    public int getMode() {
        return mode;
    }

    /** Passes a key and an int to the host. */
    public final void storeInt(String key, int value) {
        host.showTextWithMode(key, value);
    }

    /** Show a text through the host. */
    public final void showText(String key) {
        host.showText(key);
    }

    /** Show formatted text. */
    public final void showFormatted(Object source, int first, int second) {
        showText(Utils.format(source, first, second));
    }

    /** Shows a short message. */
    public static void showToast(String text) {
        Utils.notifier.show(text, 3000);
    }

    /** Builds the list of currently visible (non-hidden) item labels. */
    public Vector collectVisible() {
        Vector result = new Vector();
        for (int i = 0; i < items.size(); i++) {
            // Hidden holds Integer objects, so contains matches by value; a duplicate hidden index
            // is harmless here but shifts checkIndex twice.
            if (!hidden.contains(new Integer(i))) {
                result.addElement(items.elementAt(i));
            }
        }
        return result;
    }

    /** Creates a ChoiceMenu with explicit label array and cursor position. */
    public ChoiceMenu(int type, int cursorX, int cursorY, int mode, String[] labels) {
        this.type = type;
        this.items = Utils.toVector(labels);
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        this.mode = mode;
        init();
    }

    /** Creates a ChoiceMenu from loader data: two cursor fields followed by the labels. */
    public ChoiceMenu(int type, int mode, String data) {
        this.type = type;
        Vector rawItems = Utils.splitToVector(data);
        // Field 0 of the data goes to cursorY and field 1 to cursorX, the reverse of their order
        // in the other constructor's parameters.
        this.cursorX = Integer.parseInt(rawItems.elementAt(1).toString());
        this.cursorY = Integer.parseInt(rawItems.elementAt(0).toString());
        // Removing element 0 twice drops both cursor fields, so items start at the first label.
        rawItems.removeElementAt(0);
        rawItems.removeElementAt(0);
        this.mode = mode;
        this.items = rawItems;
        init();
    }

    /** Creates the value table and hidden list, then calls onInit. */
    private final void init() {
        // init runs last in each constructor so that onInit in a subclass already sees items, mode
        // and cursor fields set.
        values = new Hashtable();
        hidden = new Vector();
        // Subclass fields with initialisers are not yet assigned when onInit runs here, because
        // this runs inside the superclass constructor.
        onInit();
    }
}
