/*
 * Start menu with three options that set a flag and switch screens.
 */
package unnamed;

public final class NewGameMenu extends Menu
{
  public NewGameMenu(int i1, int i2, String sTitleText)
  {
    super(i1, i2, sTitleText);
    // The text is split on '|' into three entries, and their positions 0 to 2 match the cases of
    // onSelect.
    options = Game.splitPipe("\u0412\u044B\u0431\u0435\u0440\u0438 \u0438 \u043D\u0430\u0447\u043D\u0438 \u043D\u043E\u0432\u0443\u044E \u0438\u0433\u0440\u0443|\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438 \u0438\u0433\u0440\u0443 \u0441 \u043C\u0435\u0441\u0442\u0430 \u043F\u043E\u0441\u043B\u0435\u0434\u043D\u0435\u0433\u043E \u0432\u044B\u0445\u043E\u0434\u0430|\u0412\u044B\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044B");
  }

  public final boolean onSelect(int i)
    throws Exception
  {
    switch(i) {
    case 0:
        // flg_NewGame is "1" for option 0 and "0" for option 1, and it is set before gotoScreen
        // changes to screen 2 or 3.
        setString("flg_NewGame", "1");
        gotoScreen(2);
        break;

    case 1:
        setString("flg_NewGame", "0");
        gotoScreen(3);
        break;

    // Option 2 stores "0" in flg_toExit and goes to screen 18.
    case 2:
        setString("flg_toExit", "0");
        gotoScreen(18);
        break;

    default:
        return false;
    }
    return true;
  }

  public final void onToggleWith(int i1, boolean flag, String s)
    throws Exception
  {
  }
}
