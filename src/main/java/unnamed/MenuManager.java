/*
 * Keeps one static table of menu objects, each identified by an integer type, and routes menu
 * actions to the game canvas. The constructor makes itself the host of every table entry, and
 * `findItem` looks entries up by type. Actions usually end in `runAction`, which opens a screen by
 * id on the canvas. Item and popup keys pack a menu type and an item index into one int as type *
 * 1000000 + index, and `setItemState` unpacks them. A small string cache returns "0" for missing
 * keys and is emptied by `resetMenu`.
 */
package unnamed;

import java.util.Hashtable;

public final class MenuManager {

   /**
    * Canvas that receives screen changes, message text and the per-item display fields set below.
    */
   public Canvas2 game;
   /**
    * String-to-string values stored through `putString`; as a `Hashtable` it throws
    * `NullPointerException` on a null key or value.
    */
   private Hashtable textCache;
   /**
    * Static, so every `MenuManager` shares the same entries; `findItem` returns the first entry
    * whose type matches.
    */
   private static final ChoiceMenu[] menuItems = new ChoiceMenu[] {
      new MainMenuScreen(0, -2, "2|3|\u041c\u0418\u0420|\u0427\u0410\u0422|\u0413\u0415\u0420\u041e\u0419|\u0423\u0421\u041b\u0423\u0413\u0418|\u041f\u0420\u041e\u0427\u0415\u0415"),
      new MainMenuScreen(71, 0, "4|3|\u041f\u043e\u043c\u043e\u0449\u044c|\u0412\u0435\u0440\u0441\u0438\u044f|\u0422\u0440\u0430\u0444\u0438\u043a|\u041f\u043e\u0434\u043f\u0438\u0441\u044c|\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435|\u0428\u0440\u0438\u0444\u0442 \u0447\u0430\u0442\u0430|\u041c\u0438\u043d\u0438\u043a\u0430\u0440\u0442\u0430|\u0412\u044b\u0431\u043e\u0440 \u043d\u0430\u0441\u0442\u0430\u0432\u043d\u0438\u043a\u0430|\u041f\u0438\u0441\u044c\u043c\u043e \u0430\u0434\u043c\u0438\u043d\u0430\u043c|\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u0438\u0433\u0440\u044b"),
      new MainMenuScreen(36, 0, "2|3|\u0421\u043e\u0441\u0435\u0434\u0438|\u0420\u0435\u0439\u0442\u0438\u043d\u0433|\u041a\u043b\u0430\u043d|\u041f\u043e\u0434\u043e\u043f\u0435\u0447\u043d\u044b\u0435|\u0417\u0430\u043f\u0438\u0441\u0438 \u0431\u043e\u0451\u0432"),
      new MainMenuScreen(72, 4, "7|1|OK"),
      new MainMenu2(1, -1, "2|3|\u041d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443|\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443|\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0438\u0433\u0440\u0443"),
      new ChatMenuItem(58, 0, "2|3|\u041e\u0431\u0449\u0438\u0439 \u0447\u0430\u0442|\u0422\u043e\u0440\u0433\u043e\u0432\u044b\u0439 \u0447\u0430\u0442|\u041c\u0435\u0441\u0442\u043d\u044b\u0439 \u0447\u0430\u0442|\u0427\u0430\u0442 \u043a\u043b\u0430\u043d\u0430|\u041f\u0440\u0438\u0432\u0430\u0442|\"\u0411\u0430\u0440\u0434\u0430\u043a \u0432 \u0447\u0430\u0442\u0435!\"|\u041c\u043e\u043b\u0447\u0430\u043d\u043a\u0430"),
      new ChatMenuItem(59, 58, "2|3"),
      new ListMenuItem(2, 2, 3, 1, new String[0]),
      new ShopForm(37, 0, "2|3|+\u0269\u0269\u0269 \u041f\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0437\u0430 \u0421\u041c\u0421|+\u0269\u0269\u0269 \u041f\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0437\u0430 \u044d\u043b.\u0434\u0435\u043d\u044c\u0433\u0438|\u0417\u043e\u043b\u043e\u0442\u0430!|\u041f\u0435\u0440\u0435\u043e\u0431\u0443\u0447\u0438\u0442\u044c\u0441\u044f!|\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043b\u0430\u0441\u0441!|\u0413\u0415\u0420\u041e\u0418\u0417\u041c!|\u0410\u0443\u0440\u0430!|\u0418\u043c\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430|\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c"),
      new MainMenu(4, 0, "2|3|\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u0430|\u0423\u043c\u0435\u043d\u0438\u044f|\u0418\u043c\u0443\u0449\u0435\u0441\u0442\u0432\u043e|\u0417\u0430\u0434\u0430\u0447\u0438|\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438|\u0421\u0441\u044b\u043b\u043a\u0430"),
      new HeroMenuItem(70, 36, "2|3"),
      new HeroMenuItem(63, 36, "2|3|\u041e \u0433\u0435\u0440\u043e\u0435|\u0418\u0437\u0443\u0447\u0438\u0442\u044c|\u025a\u041d\u0430\u043f\u0430\u0441\u0442\u044c|\u041f\u0440\u0438\u0432\u0430\u0442|\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438"),
      new HeroMenuItem(40, -2, "2|3"),
      new ClanMenuItem(39, 2, 3, 36, new String[0]),
      new ClanMenu(48, 2, 3, 36, new String[0]),
      new BattleMenuItem(51, 2, 3, 48, new String[0]),
      new DialogMenuItem(57, 51, "2|1|\u0269\u041a \u0434\u0440\u0443\u0433\u0443!|\u0412\u044b\u0433\u043d\u0430\u0442\u044c"),
      new DialogMenuItem(55, 51, "2|1|\u0269\u041a \u0434\u0440\u0443\u0433\u0443!"),
      new ShopMenuItem(64, 2, 3, 36, new String[0]),
      new SubscribersScreen(43, 2, 3, 36, new String[0]),
      new CounterMenuItem(7, 3, 3, 4, new String[0]),
      new SkillTrainForm(8, 2, 3, 7, new String[]{"\u0418\u0437\u0443\u0447\u0438\u0442\u044c"}),
      new EquipMenuItem(5, 4, "2|3|\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u043a\u0430|\u0413\u043e\u043b\u043e\u0432\u0430|\u041e\u0434\u0435\u0436\u0434\u0430|\u0428\u0435\u044f|\u041a\u043e\u0440\u043f\u0443\u0441|\u0420\u0443\u043a\u0438|\u041f\u043e\u044f\u0441|\u041f\u0430\u043b\u044c\u0446\u044b|\u041d\u043e\u0433\u0438|\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b|\u0422\u0440\u043e\u0444\u0435\u0438|\u041f\u0440\u043e\u0447\u0435\u0435|\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c \u043d\u0430\u0434\u0435\u0442\u044b\u0435"),
      new EquipMenuItem(10, 5, "7|3"),
      new EquipMenuItem(11, 10, "2|3|\u041d\u0430\u0434\u0435\u0442\u044c|\u0421\u043d\u044f\u0442\u044c|\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c|\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c|\u0421\u0431\u044b\u0442\u044c|\u041f\u0440\u043e\u0434\u0430\u0442\u044c \u0433\u0435\u0440\u043e\u044e \u0440\u044f\u0434\u043e\u043c"),
      new EquipMenuItem(13, 11, "2|3|\u0413\u0435\u0440\u043e\u0438 \u0440\u044f\u0434\u043e\u043c:"),
      new EquipMenuItem(45, 13, "2|1"),
      new EquipMenuItem(46, 13, "2|1"),
      new EquipMenuItem(47, -2, "7|1|\u041a\u0443\u043f\u0438\u0442\u044c|\u041e\u0442\u043a\u0430\u0437\u0430\u0442\u044c\u0441\u044f"),
      new EquipMenuItem(73, 5, "6|1|\u041e\u041a"),
      new EquipMenuItem(74, 63, "6|1|\u041e\u041a"),
      new EquipMenuItem(75, 13, "2|1"),
      new BattleScreen(6, -1, "2|3|\u0412\u0440\u0430\u0433|\u0415\u0433\u043e \u0441\u0438\u043b\u044b|\u0412 \u0431\u043e\u0439!|\u0421\u0431\u0435\u0436\u0430\u0442\u044c"),
      new BattleScreen(44, -2, "2|3")
   };

   public MenuManager(Canvas2 game) {
      this.game = game;
      this.textCache = new Hashtable();

      // The table is static, so each new manager overwrites `host` on all entries and the most
      // recently constructed manager receives their callbacks.
      for(int i = 0; i < menuItems.length; ++i) {
         menuItems[i].host = this;
      }

   }

   public final void runAction(int screenId) {
      this.game.openScreen(screenId);
   }

   /**
    * Returns false for an unknown type instead of failing; the lookup is a linear scan and runs
    * twice here.
    */
   public final boolean isAvailable(int type) {
      return findItem(type) != null && findItem(type).hasMode();
   }

   /**
    * Throws `NullPointerException` for an unknown type, so `handleCurrentItem` checks
    * `isAvailable` before calling this.
    */
   private int getActionCode(int type) {
      return findItem(type).getState();
   }

   /**
    * Copies the texts and flag onto the canvas, then opens screen 14 to show them. For menu type 5
    * and index 3 the stored key is 5000003, which `setItemState` later splits back. The name and
    * info are stored with a one-character prefix each.
    */
   public final void showItemDetails(ChoiceMenu menu, int index, String leftText, String rightText, String name, String info, boolean flag) {
      this.game.leftText = leftText;
      this.game.rightText = rightText;
      this.game.flag = flag;
      // key encodes menu type * 1000000 + item index
      this.game.itemKey = menu.type * 1000000 + index;
      this.game.itemName = "\u0265" + name;
      this.game.itemInfo = "\u026b" + info;
      this.runAction(14);
   }

   /**
    * Reverses the packing from `showItemDetails`, so 5000003 gives type 5 and index 3. The round
    * trip only holds for indexes from 0 to 999999. Integer division truncates toward zero, so -1
    * gives type 0 and index -1.
    */
   public final void setItemState(int key, boolean state) {
      int type = key / 1000000;
      int index = key % 1000000;

      try {
         findItem(type).onAction(index, state);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Puts a listener on the main screen, reloads game state and empties the string cache. The main
    * listener is chosen when menuState is 44, and the alternate listener otherwise.
    */
   public final void resetMenu() {
      Screen screen;
      InputListener listener;
      if(this.game.menuState == 44) {
         screen = GameState.mainScreen;
         listener = GameState.mainListener;
      } else {
         screen = GameState.mainScreen;
         listener = GameState.altListener;
      }

      // The listener is assigned before `GameState.reload()` runs.
      screen.listener = listener;
      GameState.reload();
      this.textCache.clear();
   }

   /**
    * True when the menu exists and either `checkIndex` accepts the index or the index maps to a
    * screen that then opens. `tryTriggerAction` runs only when `checkIndex` returns false, and any
    * exception yields false.
    */
   public final boolean tryActivate(int type, int index) {
      try {
         ChoiceMenu menu = findItem(type);
         return menu != null && (menu.checkIndex(index) || this.tryTriggerAction(menu, index));
      } catch (Exception e) {
         return false;
      }
   }

   public final void openPopup(String title, String body, int type, int index) {
      this.game.body = body;
      this.game.title = title;
      // Same packing as `itemKey`: type 2 and index 7 give 2000007.
      this.game.popupKey = type * 1000000 + index;
      this.runAction(38);
   }

   /**
    * Passes the text to the menu; an unknown type or any exception leaves it ignored.
    */
   public final void applyItemOption(int type, int index, boolean state, String text) {
      try {
         findItem(type).onActionText(index, state, text);
      } catch (Exception e) {
         ;
      }
   }

   public final void enableInput() {
      this.game.inputEnabled = true;
   }

   public final void disableInput() {
      this.game.inputEnabled = false;
   }

   /**
    * Also re-enables input, so a scroll request always unblocks it.
    */
   public final void scrollTo(int y) {
      this.game.scrollY = y;
      this.enableInput();
   }

   public final void showText(String text) {
      // Mode 0 is the default used when no mode is given.
      this.game.showMessage(text, 0);
   }

   public final void showTextWithMode(String text, int mode) {
      this.game.showMessage(text, mode);
   }

   public final void putString(String key, String value) {
      this.textCache.put(key, value);
   }

   public final String getString(String key) {
      // A missing key yields a new "0" string on every call, so compare results with `equals`, not
      // `==`.
      return this.textCache.containsKey(key)?(String)this.textCache.get(key):new String("0");
   }

   /**
    * A negative value from `getValue` means the index has no screen, and nothing is opened.
    */
   private boolean tryTriggerAction(ChoiceMenu menu, int index) {
      int action;
      if((action = menu.getValue(index)) >= 0) {
         this.runAction(action);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear scan in table order; returns null when no entry has the type.
    */
   public static ChoiceMenu findItem(int type) {
      for(int i = 0; i < menuItems.length; ++i) {
         if(menuItems[i].type == type) {
            return menuItems[i];
         }
      }

      return null;
   }

   /**
    * Uses the canvas's current menuState as the menu type. An action code of -2 resets the menu,
    * -1 does nothing and any other value opens that screen. In all three cases it returns true,
    * and it returns false only when the item is missing or `hasMode` is false.
    */
   public final boolean handleCurrentItem() {
      if(this.isAvailable(this.game.menuState)) {
         int actionCode;
         if((actionCode = this.getActionCode(this.game.menuState)) == -2) {
            this.resetMenu();
         } else if(actionCode != -1) {
            this.runAction(actionCode);
         }

         return true;
      } else {
         return false;
      }
   }
}
