/*
 * Menu of four actions on one clan member, split into two steps. selectOption shows the text for
 * an option, and onSelect opens a confirmation under a code: 107, 109, 110 and 106 for options 0
 * to 3. onToggle handles those same codes together with a flag. Option 0 alone is gated by the
 * player's crystal count against Game.friendMovePrice.
 */
package unnamed;

public final class ClanMemberMenu extends Menu
{
  public ClanMemberMenu(int i1, int i2, String s)
  {
    super(i1, i2, s);
  }

  public final void selectOption(int i1)
  {
    // s starts empty, but the default case returns early, so openText only ever receives one of
    // the four texts.
    String s = "";
    switch(i1)
    {
    case 0: // '\0'
      // The price is appended at each call, so the text follows the current value of
      // Game.friendMovePrice.
      s = (new StringBuffer()).append("\u041F\u0435\u0440\u0435\u043C\u0435\u0441\u0442\u0438\u0442\u044C\u0441\u044F \u043A \u0434\u0440\u0443\u0433\u0443. \u0426\u0435\u043D\u0430 ").append(Game.friendMovePrice).append("\u0269").toString();
      break;

    case 1: // '\001'
      s = "\u0418\u0441\u043A\u043B\u044E\u0447\u0438 \u0435\u0433\u043E \u0438\u0437 \u043A\u043B\u0430\u043D\u0430";
      break;

    case 2: // '\002'
      s = "\u041D\u0430\u0437\u043D\u0430\u0447\u0438\u0442\u044C \u0435\u0433\u043E \u0433\u0435\u043D\u0435\u0440\u0430\u043B\u043E\u043C";
      break;

    case 3: // '\003'
      s = "\u041E\u0442\u0434\u0430\u0442\u044C \u0435\u043C\u0443 \u0432\u043B\u0430\u0441\u0442\u044C \u043D\u0430\u0434 \u043A\u043B\u0430\u043D\u043E\u043C, \u0442\u044B \u043F\u0435\u0440\u0435\u0441\u0442\u0430\u043D\u0435\u0448\u044C \u0431\u044B\u0442\u044C \u043B\u0438\u0434\u0435\u0440\u043E\u043C";
      break;

    default:
      return;
    }
    openText(s);
  }

  public final void onToggle(int i1, boolean flag)
    throws Exception
  {
    switch(i1)
    {
    default:
      break;

    // Code 106 comes from option 3 and 110 from option 2. fetchPart runs only when flag is true,
    // but the screen change below happens either way.
    case 106: 
    case 110: 
      if(flag)
        Game.fetchPart(i1);
      // Code 110 resets menu51Ind to 0 before going to screen 51, while 106 goes to screen 48 and
      // leaves menu51Ind as it is.
      if(i1 == 110)
      {
        setInt("menu51Ind", 0);
        gotoScreen(51);
      } else
      {
        gotoScreen(48);
      }
      break;

    // Codes 107 (option 0) and 109 (option 1) take the same route as 110: an optional fetch, then
    // menu51Ind reset and screen 51.
    case 107: 
    case 109: 
      if(flag)
        Game.fetchPart(i1);
      setInt("menu51Ind", 0);
      gotoScreen(51);
      break;
    }
  }

  public final boolean onSelect(int i1)
    throws Exception
  {
    switch(i1)
    {
    case 0: // '\0'
      // With, say, 5 crystals and a price of 10, a toast is shown and true is returned, so the
      // selection counts as handled but no confirmation code is issued.
      if(Game.playerState.crystals < Game.friendMovePrice)
      {
        Menu.showToast("\u041D\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043A\u0440\u0438\u0441\u0442\u0430\u043B\u043B\u043E\u0432!");
        return true;
      }
      showConfirm(107, (new StringBuffer()).append("\u041F\u0435\u0440\u0435\u043C\u0435\u0441\u0442\u0438\u0442\u044C\u0441\u044F \u043A \u0434\u0440\u0443\u0433\u0443. \u0426\u0435\u043D\u0430 ").append(Game.friendMovePrice).append("\u0269").toString());
      break;

    case 1: // '\001'
      showConfirm(109, "\u0412\u044B\u0433\u043D\u0430\u0442\u044C \u0438\u0437 \u043A\u043B\u0430\u043D\u0430?");
      break;

    case 2: // '\002'
      showConfirm(110, "\u041D\u0430\u0437\u043D\u0430\u0447\u0438\u0442\u044C \u0433\u0435\u043D\u0435\u0440\u0430\u043B\u043E\u043C?");
      break;

    case 3: // '\003'
      showConfirm(106, "\u0422\u044B \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043B\u044C\u043D\u043E \u0445\u043E\u0447\u0435\u0448\u044C \u043E\u0442\u0434\u0430\u0442\u044C \u0432\u043B\u0430\u0441\u0442\u044C \u043D\u0430\u0434 \u0441\u0432\u043E\u0438\u043C \u043A\u043B\u0430\u043D\u043E\u043C \u0434\u0440\u0443\u0433\u043E\u043C\u0443 \u0438\u0433\u0440\u043E\u043A\u0443???");
      break;

    default:
      // Only indexes outside 0 to 3 return false; every known option returns true.
      return false;
    }
    return true;
  }
}
