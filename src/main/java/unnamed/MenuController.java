/*
 * Routes menu events between a fixed, shared table of Menu objects and a GameClient. Menus are
 * found by id through findMenuItem, and a selection is either handled by the menu itself or mapped
 * to a command number that sendCommand hands to the client's openMenu. Dialogs and invites pack a
 * menu id and an item index into one action code, id * 1000000 + index, and applyOption later
 * splits that code apart again. A string table holds text values until resetMenu clears it;
 * resetMenu also restores a key handler and runs battle cleanup.
 */
package unnamed;

import java.util.Hashtable;

public final class MenuController {

  public MenuController(GameClient paramGameClient)
  {
    this.game = paramGameClient;
    stringTable = new Hashtable();
    Menu[] arrayOfMenu = menuItems;
    // menuItems is static, so building a second controller rebinds every menu's host to the newest
    // controller.
    for (int i = 0; i < arrayOfMenu.length; i++) {
      Menu localObject = arrayOfMenu[i];
      localObject.host = this;
    }
  }

  public final void sendCommand(int paramInt) {
    this.game.openMenu(paramInt);
  }

  public final boolean isAvailable(int paramInt)
  {
    // A missing id yields null, which counts as not available instead of throwing.
    Menu localMenu = findMenuItem(paramInt);
    if ((localMenu != null) && (localMenu.hasSelection())) return true;
    return false;
  }

  private int getActionCode(int paramInt) {
    // Not null-safe; callers such as processPending check isAvailable first.
    return findMenuItem(paramInt).getSelectedIndex();
  }

  public final void showDialog(Menu paramMenu, int paramInt, String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean)
  {
    GameClient localGameClient = this.game;
    localGameClient.dialogTitle = paramString1;
    this.game.dialogText = paramString2;
    this.game.dialogFlag = paramBoolean;
    // Packs the menu and item, for example menu 57 with index 3 gives 57000003. The index must
    // stay between 0 and 999999 or the split in applyOption returns the wrong pair.
    this.game.dialogActionCode = (paramMenu.menuId * 1000000 + paramInt);
    this.game.dialogFirstButton = ("\u0265" + paramString3);
    this.game.dialogSecondButton = ("\u026b" + paramString4);
    sendCommand(14);
  }

  public final void applyOption(int paramInt, boolean paramBoolean)
  {
    // the code packs the menu id and the item index
    int i = paramInt / 1000000;
    // For 57000003 this gives i = 57 and j = 3; an id with no menu makes findMenuItem return null,
    // and the resulting exception is swallowed below.
    int j = paramInt % 1000000;
    try
    {
      findMenuItem(i).onToggle(j, paramBoolean);
    } catch (Exception localException) {
    }
  }

  public final void resetMenu() {
    MainCanvas localMainCanvas;
    KeyHandler localKeyHandler;
    // Whatever the current menu, the key handler is set: the battle one when the current menu id
    // is 44, otherwise the game one.
    if (this.game.currentMenuId == 44) {
      localMainCanvas = GameMain.mainCanvas;
      localKeyHandler = GameMain.battleScreen;
    } else {
      localMainCanvas = GameMain.mainCanvas;
      localKeyHandler = GameMain.gameScreen;
    }
    localMainCanvas.setKeyHandler = localKeyHandler;

    GameMain.endBattleCleanup();
    this.stringTable.clear();
  }

  public final boolean tryUse(int paramInt1, int paramInt2)
  {
    try {
      Menu localObject;
      // selectItem gets the first chance; only when it returns false does tryAction try to map the
      // index to a command, and a missing menu or any exception gives false.
      if (((localObject = findMenuItem(paramInt1)) != null) && ((localObject.selectItem(paramInt2)) || (tryAction(localObject, paramInt2)))) return true;
      return false; } catch (Exception localException) {
    }
    return false;
  }

  public final void showInvite(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    GameClient localGameClient = this.game;
    localGameClient.promptText = paramString2;
    this.game.promptTitle = paramString1;
    // Unlike showDialog, the menu id is given directly, with the same million-based packing.
    this.game.promptActionCode = (1000000 * paramInt1 + paramInt2);
    sendCommand(38);
  }

  public final void applyOptionText(int paramInt1, int paramInt2, boolean paramBoolean, String paramString)
  {
    try {
      findMenuItem(paramInt1).onToggleWith(paramInt2, paramBoolean, paramString); return; } catch (Exception localException) {
    }
  }

  public final void activate()
  {
    this.game.active = true;
  }

  public final void deactivate()
  {
    this.game.active = false;
  }

  public final void setSelected(int paramInt)
  {
    this.game.selection = paramInt;
    activate();
  }

  public final void showMessage(String paramString)
  {
    this.game.showMessage(paramString, 0);
  }

  public final void showMessageAt(String paramString, int paramInt)
  {
    this.game.showMessage(paramString, paramInt);
  }

  public final void putText(String paramString1, String paramString2)
  {
    // Hashtable rejects null keys and values with a NullPointerException.
    this.stringTable.put(paramString1, paramString2);
  }

  public final String getText(String paramString)
  {
    if (this.stringTable.containsKey(paramString)) {
      return (String)this.stringTable.get(paramString);
    }
    // A missing key gives the text "0" instead of null, so callers can always use the result.
    return new String("0");
  }

  private boolean tryAction(Menu paramMenu, int paramInt)
  {
    int i;
    // A negative mapping means the index has no command, so nothing is sent.
    if ((i = paramMenu.getMapped(paramInt)) >= 0) {
      sendCommand(i);
      return true;
    }
    return false;
  }

  public static Menu findMenuItem(int paramInt)
  {
    // A linear scan that returns the first menu whose id matches, or null if none does.
    for (int i = 0; i < menuItems.length; i++) {
      if (menuItems[i].menuId == paramInt) {
        return menuItems[i];
      }
    }
    return null;
  }

  public final boolean processPending() {
    if (isAvailable(this.game.currentMenuId)) {
      int i;
      // An action code of -2 resets the menu, -1 is taken as handled with no command sent, and any
      // other value is sent as a command; all three return true.
      if ((i = getActionCode(this.game.currentMenuId)) == -2) resetMenu(); else {
        if (i == -1) return true;
        sendCommand(i);
      }
      return true;
    }
    return false;
  }

  public GameClient game;

  private Hashtable stringTable;

  /**
   * One table shared by every controller; each entry's label string is split by the pipe
   * character.
   */
  private static final Menu[] menuItems = { new MainMenuScreen(0, -2, "2|3|МИР|ЧАТ|ГЕРОЙ|УСЛУГИ|ПРОЧЕЕ|ИГРАТЬ В ОГНЕЛЕД"), 
    new MainMenuScreen(71, 0, "4|3|Помощь|Версия|Трафик|Подпись|Разрешение|Шрифт чата|Миникарта|Выбор наставника|Письмо админам|Выход из игры"), 
    new MainMenuScreen(36, 0, "2|3|Соседи|Рейтинг|Клан|Подопечные|Записи боёв"), new MainMenuScreen(72, 4, "7|1|OK"), new GameMenuEntry(1, -1, "2|3|Начать игру|Продолжить игру|Завершить игру"), 
    new ChatMenuEntry(58, 0, "2|3|Общий чат|Торговый чат|Местный чат|Чат клана|Приват|\"Бардак в чате!\"|Молчанка"), 
    new ChatMenuEntry(59, 58, "2|3"), new ZoneEntry(2, 2, 3, 1, new String[0]), 
    new OptionEntry(37, 0, "2|3|+\u0269\u0269\u0269 Кристаллы (через терминалы)|+\u0269\u0269\u0269 Кристаллы (за WMR, WMZ, QIWI)|+\u0269\u0269\u0269 Кристаллы (за SMS)|+\u0269\u0269\u0269 Кристаллы (за SMS)|+\u0269\u0269\u0269 Пополнить через приглашение|Золота!|Переобучиться!|Сменить класс!|Сменить пол!|ГЕРОИЗМ!|Безопасность!|Расширить рюкзак!|Аура!|Имя питомца|Сменить пароль"), 
    new OptionEntry(84, 37, "2|1|Через WEB сайт|Через WAP сайт"), new OptionEntry(76, 37, "2|1"), new OptionEntry(77, 37, "2|1"), new OptionEntry(83, 37, "2|1"), 
    new OptionEntry(78, 37, "2|1"), new OptionEntry(79, 48, "2|1"), new CharacterMenu(4, 0, "2|3|Качества|Умения|Имущество|Задачи|Фотографии"), 
    new OptionEntry(82, 37, "2|1|\u0270Мужской|\u0271Женский"), new OptionEntry(85, 37, "2|2"), new ProfileEntry(70, 36, "2|3"), 
    new ProfileEntry(63, 36, "2|3|О герое|Изучить|\u025aНапасть|Приват|Фотографии"), new ProfileEntry(40, -2, "2|3"), new RosterEntry(39, 2, 3, 36, new String[0]), new ClanMenu(48, 2, 3, 36, new String[0]), 
    new ClanMenu(80, 2, 3, 48, new String[0]), new SubscriptionEntry(81, 2, 3, 80, new String[0]), new SubscriptionEntry(51, 2, 3, 48, new String[0]), 
    new ClanMemberMenu(57, 51, "2|2|\u0269К другу!|Выгнать|Назначить генералом|Отдать власть!"), new ClanMemberMenu(55, 51, "2|1|\u0269К другу!"), new RecordEntry(64, 2, 3, 36, new String[0]), 
    new SubordinatesMenu(43, 2, 3, 36, new String[0]), new ClothingEntry(7, 3, 3, 4, new String[0]), new SkillMenu(8, 2, 3, 7, new String[] { "Изучить" }), 
    new EquipmentEntry(5, 4, "2|3|Экипировка|Голова|Одежда|Шея|Корпус|Руки|Пояс|Пальцы|Ноги|Предметы|Трофеи|Прочее|Починить надетые"), new EquipmentEntry(10, 5, "7|3"), 
    new EquipmentEntry(11, 10, "2|3|Надеть|Снять|Использовать|Починить|Сбыть|Продать герою рядом"), new EquipmentEntry(13, 11, "2|3|Герои рядом:"), new EquipmentEntry(45, 13, "2|1"), new EquipmentEntry(46, 13, "2|1"), 
    new EquipmentEntry(47, -2, "7|1|Купить|Отказаться"), new EquipmentEntry(73, 5, "6|1|\u041e\u041a"), new EquipmentEntry(74, 63, "6|1|\u041e\u041a"), new EquipmentEntry(75, 13, "2|1"), 
    new BattleConfirmEntry(6, -1, "4|1|В бой!|Отмена"), new BattleConfirmEntry(44, -2, "2|3") };
}
