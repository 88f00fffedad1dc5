/*
 * Main menu with three choices: new game, continue and exit. Each sets a flag string through the
 * screen and switches screens, and options holds a help text for each row in the same order.
 */
package unnamed;

public final class MainMenu extends MenuScreen {

   public MainMenu(int menuId, int selection, String data) {
      super(menuId, selection, data);
      this.options = GameClient.splitByBar("Выбери и начни новую игру|Продолжи игру с места последнего выхода|Выйти из игры");
   }

   /**
    * Receives full-list indices already mapped by activate; any other index is left unhandled and
    * returns false.
    */
   public final boolean onSelect(int index) throws Exception {
      switch(index) {
      case 0:
         this.setString("flg_NewGame", "1");
         this.showScreen(2);
         return true;
      case 1:
         this.setString("flg_NewGame", "0");
         this.showScreen(3);
         return true;
      case 2:
         this.setString("flg_toExit", "0");
         this.showScreen(18);
         return true;
      default:
         return false;
      }
   }

   public final void onKeyText(int code, boolean flag, String text) throws Exception {
   }
}
