/*
 * A base menu holding a list of item texts, a set of hidden item indices and an int-to-int map. It
 * forwards string values, dialogs, messages and screen changes to the GameMenu2 in screen.
 * Subclasses override onSelect, selectOption, onOpen and the key hooks, and indices given for
 * visible rows are mapped back to full-list indices before they reach those hooks. screen is never
 * set in this class, so it must be assigned before any forwarding method runs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MenuScreen {

   public static Object[] images;
   private int selection;
   public Vector options;
   private Vector hiddenItems;
   private Vector items;
   private Hashtable values;
   public int menuId;
   public GameMenu2 screen;
   public int originX;
   public int originY;


   public MenuScreen(int menuId, int originX, int originY, int selection, String[] itemTexts) {
      this.menuId = menuId;
      this.items = GameClient.toVector(itemTexts);
      this.originX = originX;
      this.originY = originY;
      this.selection = selection;
      this.initState();
   }

   /**
    * The data is pipe-separated: the first field becomes originY, the second originX, and the rest
    * become the item texts; e.g. "40|10|A|B" gives originX 10, originY 40 and items A, B. Fewer
    * than two fields, or non-numeric ones, throw.
    */
   public MenuScreen(int menuId, int selection, String data) {
      this.menuId = menuId;
      Vector parts = GameClient.splitByBar(data);
      this.originX = Integer.parseInt(parts.elementAt(1).toString());
      this.originY = Integer.parseInt(parts.elementAt(0).toString());
      parts.removeElementAt(0);
      parts.removeElementAt(0);
      this.selection = selection;
      this.items = parts;
      this.initState();
   }

   public final int selectedIndex() {
      return this.getSelection();
   }

   public final GameCanvas2 getWidget() {
      return this.screen.game;
   }

   /**
    * Throws NumberFormatException when the stored string is not a whole number.
    */
   public final int getInt(String key) {
      return Integer.parseInt(this.getString(key));
   }

   public final String getString(String key) {
      return this.screen.getValue(key);
   }

   public final void setString(String key, String value) {
      this.screen.putValue(key, value);
   }

   public final void setInt(String key, int value) {
      this.screen.putValue(key, Integer.toString(value));
   }

   public final boolean matches(String key, String value) {
      return this.getString(key).equals(value);
   }

   public final boolean isIntEqual(String key, int value) {
      return this.getInt(key) == value;
   }

   public final void showScreen(int screenId) {
      this.screen.runAction(screenId);
   }

   public final void commit() {
      this.screen.handleCurrent();
   }

   public final String[] getItemStrings() {
      Vector visible;
      // This class's getVisibleItems never returns null, so the null branch only matters for
      // overrides.
      if((visible = this.getVisibleItems()) == null) {
         return null;
      } else {
         String[] texts = new String[visible.size()];

         for(int i = 0; i < visible.size(); ++i) {
            texts[i] = visible.elementAt(i).toString();
         }

         return texts;
      }
   }

   public final boolean hasSelection() {
      return this.selection != -1;
   }

   public boolean onSelect(int index) throws Exception {
      return false;
   }

   // Maps an index among the visible items to the index among all items.
   public final boolean activate(int index) throws Exception {
      for(int i = 0; i < this.hiddenItems.size(); ++i) {
         // Correct only if hidden indices were added in ascending order and without duplicates;
         // e.g. hidden 1 then 3, visible index 2 becomes 3 after the first check and 4 after the
         // second, which is the third visible row of items 0, 2, 4, 5.
         if(index >= ((Integer)this.hiddenItems.elementAt(i)).intValue()) {
            ++index;
         }
      }

      return this.onSelect(index);
   }

   public void onOpen() {
   }

   public void onKey(int code, boolean confirmed) throws Exception {
   }

   public void onKeyText(int code, boolean accepted, String text) throws Exception {
   }

   /**
    * The index counts all items, so options must be as long as the full list; a shorter vector
    * throws.
    */
   public void selectOption(int index) {
      if(this.options != null) {
         this.showMessage(this.options.elementAt(index).toString());
      }

   }

   /**
    * Uses the same hidden-index mapping as activate, but hands the result to selectOption instead
    * of onSelect.
    */
   public final void selectVisibleOption(int index) {
      for(int i = 0; i < this.hiddenItems.size(); ++i) {
         if(index >= ((Integer)this.hiddenItems.elementAt(i)).intValue()) {
            ++index;
         }
      }

      this.selectOption(index);
   }

   public final void setStringAt(String key, String value, int index) {
      this.screen.setTarget(key, value, this.menuId, index);
   }

   public final void storeString(String key, String value, int index) {
      GameMenu2.openWindow(key, value, this.menuId, index);
   }

   public int getSelection() {
      return this.selection;
   }

   /**
    * Absent keys give -1, so a stored -1 cannot be told apart from a missing key.
    */
   public final int getValue(int key) {
      return this.values.containsKey(new Integer(key))?((Integer)this.values.get(new Integer(key))).intValue():-1;
   }

   public final void setValue(int key, int value) {
      this.values.put(new Integer(key), new Integer(value));
   }

   public final void showDialog(int id, String title, String text, String yesText, String noText, boolean allowClose) {
      this.screen.showDialog(this, id, title, text, yesText, noText, allowClose);
   }

   public final void showConfirm(int id, String text) {
      // The same text serves as both title and body, with fixed yes and no captions.
      this.screen.showDialog(this, id, text, text, "Да", "Нет", false);
   }

   public final void showMessage(String text) {
      this.screen.showText(text);
   }

   public final void storeInt(String text, int value) {
      this.screen.showTextAt(text, value);
   }

   public final void clearHidden() {
      this.hiddenItems.removeAllElements();
   }

   public final void hideItem(int index) {
      this.hiddenItems.addElement(new Integer(index));
   }

   /**
    * Static, so it reports through GameClient.battleScreen rather than this menu's screen, passing 3000
    * with the text.
    */
   public static void showToast(String text) {
      GameClient.battleScreen.showMessage(text, 3000);
   }

   public Vector getVisibleItems() {
      Vector visible = new Vector();

      for(int i = 0; i < this.items.size(); ++i) {
         // Vector.contains compares with equals, so a fresh Integer matches a stored one of the
         // same value.
         if(!this.hiddenItems.contains(new Integer(i))) {
            visible.addElement(this.items.elementAt(i));
         }
      }

      return visible;
   }

   /**
    * The map and hidden list are created before onOpen so overrides can call hideItem or setValue.
    * Because this runs inside the superclass constructor, a subclass's own field initializers and
    * constructor body have not yet run when onOpen is called.
    */
   private final void initState() {
      this.values = new Hashtable();
      this.hiddenItems = new Vector();
      this.onOpen();
   }
}
