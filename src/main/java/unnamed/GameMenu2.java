/*
 * Connects a static table of MenuScreen entries to a GameCanvas2, turning menu input into screen
 * switches and canvas field updates. The constructor binds every table entry's screen field back
 * to the new instance, so all entries report to the most recently built GameMenu2. Lookups go
 * through findItem by menuId. Dialogs and windows store a packed menuId*1000000+item number in the
 * canvas, and setItemFlag splits it back apart. A string Hashtable keeps values until resetState
 * clears it.
 */
package unnamed;

import java.util.Hashtable;

public final class GameMenu2
{
    /**
     * Canvas that receives the text, labels, flags and screen switches set by this class.
     */
    public GameCanvas2 game;

    /**
     * String-to-string store filled by putValue; getValue falls back to "0" for missing keys, and
     * resetState empties it.
     */
    private Hashtable values;

    /**
     * Static, so the same entries are shared by every GameMenu2 instance.
     */
    private static final MenuScreen[] menuItems;

    public GameMenu2(GameCanvas2 in_game)
    {
        game = in_game;

        values = new Hashtable();

        int num = menuItems.length;

        // Overwrites the screen field of each entry, so building a second GameMenu2 takes the
        // entries away from the first.
        for (int i = 0; i < num; i++)
        {
            menuItems[i].screen = this;
        }
    }

    /**
     * Every screen switch in this class goes through here, including those from tryAction,
     * handleCurrent, showDialog and setTarget.
     */
    public final void runAction(int id)
    {
        game.showScreen(id);
    }

    /**
     * False both for an id missing from the table and for a menu with no selection. handleCurrent
     * relies on this check before it calls getState.
     */
    public final boolean isEnabled(int id)
    {
        MenuScreen menu = findItem(id);

        return (menu != null && menu.hasSelection());
    }

    /**
     * Precondition: the id must be in the table, because the findItem result is used without a
     * null check.
     */
    private int getState(int id)
    {
        return findItem(id).selectedIndex();
    }

    /**
     * Stores the dialog text, close flag and button labels on the canvas, then switches to screen
     * 14. The canvas fields are all set before runAction is called.
     */
    public final void showDialog(MenuScreen menu, int id, String header, String footer, String leftButton, String rightButton, boolean allowClose)
    {
        game.headerText = header;
        game.footerText = footer;
        game.closable = allowClose;

        // Packs the menu and item into one int, for example menuId 11 and id 3 give 11000003. The
        // packing holds only while id stays below 1000000.
        game.pendingTarget = menu.menuId*1000000+id;

        game.leftLabel = "ɥ" + leftButton;
        game.rightLabel = "ɫ" + rightButton;

        runAction(14);
    }

    public final void setItemFlag(int id, boolean confirmed)
    {
        // The id packs the menu id and the item index as menuId * 1000000 + index
        int menu = id/1000000;
        // Reverses showDialog's packing, for example 11000003 gives menu 11 and index 3.
        id        = id%1000000;

        // An unknown menu or a failing onKey is silently ignored.
        try
        {
            findItem(menu).onKey(id, confirmed);
        }
        catch (Exception e)
        {}
    }

    /**
     * Picks the canvas key handler by whether the current menu is 44, then closes the menu. Stored
     * values are cleared last, so they last only until a menu close.
     */
    public final void resetState()
    {
        if (game.currentMenu == 44)
        {
            GameClient.gameCanvas.setKeyHandler = GameClient.battleState;
        }
        else
        {
            GameClient.gameCanvas.setKeyHandler = GameClient.battleScreen;
        }

        GameClient.closeMenu();

        values.clear();
    }

    /**
     * Returns true if the menu's own activate handles the button. Otherwise it tries the button's
     * mapped action through tryAction, which only runs when activate returned false. An unknown
     * menu, an unhandled button or any exception gives false.
     */
    public final boolean canUse(int menuId, int buttonId)
    {
        try
        {
            MenuScreen menu;
            if ((menu = findItem(menuId)) == null || (!menu.activate(buttonId) && !tryAction(menu, buttonId)))
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Works like showDialog but fills the window title and text and puts the packed id in
     * pendingWindow, for example 48 and 2 give 48000002, before switching to screen 38.
     */
    public final void setTarget(String title, String message, int menuId, int buttonId)
    {
        game.windowText = message;
        game.windowTitle = title;

        game.pendingWindow = menuId*1000000+buttonId;

        runAction(38);
    }

    /**
     * Static and independent of any instance: it flags a redraw, then hands the window to
     * GameClient.menuScreen with a leading 0 and a trailing false.
     */
    public static void openWindow(String title, String message, int itemId, int menuId)
    {
        GameClient.needRedraw = true;

        GameClient.menuScreen.open(0, title, message, itemId, menuId, false);
    }

    public final void applyOption(int id, int index, boolean accepted, String value)
    {
        try
        {
            // Ids outside the table are the canvas's own screens (name and password entry). A
            // failing onKeyText is silently ignored.
            if (findItem(id) == null)
            {
                // Exceptions thrown by the canvas's applyText are swallowed by the same catch.
                game.applyText(id, index, accepted, value);
                return;
            }
            findItem(id).onKeyText(index, accepted, value);
        }
        catch (Exception e)
        {}
    }

    /**
     * The busy flag stays set until clearBusy runs; setX also sets it.
     */
    public final void markBusy()
    {
        game.busy = true;
    }

    public final void clearBusy()
    {
        game.busy = false;
    }

    /**
     * Setting selection also marks the game busy, and only clearBusy undoes that.
     */
    public final void setX(int value)
    {
        game.selection = value;

        markBusy();
    }

    /**
     * Same as showTextAt with x fixed at 0.
     */
    public final void showText(String value)
    {
        game.showText(value, 0);
    }

    public final void showTextAt(String value, int x)
    {
        game.showText(value, x);
    }

    public final void putValue(String key, String value)
    {
        values.put(key, value);
    }

    public final String getValue(String key)
    {
        if (values.containsKey(key))
        {
            return (String)values.get(key);
        }

        // Returns a new String object on each miss, so callers must compare the result with equals
        // rather than ==.
        return new String("0");
    }

    /**
     * A negative value from the menu's getValue means the button has no action. A value of 0 or
     * more is used directly as a screen id.
     */
    private boolean tryAction(MenuScreen menu, int buttonId)
    {
        int action;

        if ((action = menu.getValue(buttonId)) >= 0)
        {
            runAction(action);

            return true;
        }

        return false;
    }

    /**
     * Linear scan that returns the first entry with a matching menuId, or null when none matches.
     * It is static, so callers can use it without a GameMenu2 instance.
     */
    public static MenuScreen findItem(int id)
    {
        for (int i = 0; i < menuItems.length; i++)
        {
            if (menuItems[i].menuId == id)
            {
                return menuItems[i];
            }
        }

        return null;
    }

    /**
     * Acts on the current menu's selected index: -2 closes through resetState, -1 does nothing,
     * and any other value is shown as a screen. True means the menu was known and had a selection,
     * even when nothing ran.
     */
    public final boolean handleCurrent()
    {
        if (isEnabled(game.currentMenu))
        {
            int action;

            if ((action = getState(game.currentMenu)) == -2)
            {
                resetState();
            }
            else if (action != -1)
            {
                runAction(action);
            }

            return true;
        }

        return false;
    }

    static
    {
        // Built once when the class loads. No two entries share a menuId, so findItem never has to
        // choose between entries.
        menuItems = new MenuScreen[]{
                new GameMenu(0, -2,                             "2|3|МИР|ЧАТ|ГЕРОЙ|РЮКЗАК|БОНУСЫ|НАСТРОЙКИ"),
                new GameMenu(71, 0,                             "3|3|Помощь|Трафик|Подпись|Разрешение|Шрифт чата|Миникарта|Отказ от сделок|Отказ от нападений|Отказ от группы|Авто-атака|Авто-вход|Сменить пароль|Выход из игры"),
                new GameMenu(96, 36,                            "7|1|OK"),
                new GameMenu(36, 0,                             "2|3|Карта|Соседи|Цитадели|Клан|Отряд|Рынок|Записи боёв"),
                new GameMenu(72, 4,                             "7|1|OK"),
                new MainMenu(1, -1,                             "2|3|Начать игру|Продолжить игру|Завершить игру"),
                new ChatMenu(58, 0,                             "2|3|Общий чат|Чат клана|Чат отряда|Приват|Игнор|Молчанка"),
                new ChatMenu(59, 58,                            "3|3"),
                new ChatMenu(90, 58,                            "3|3"),
                new ChatMenu(91, 90,                            "3|3"),
                new ClassMenu(2, 3, 3, 1, new String[]{}),
                new CrystalShopMenu(37, 0,                      "2|3|+\u0269\u0269\u0269 Кристаллы (все страны и все способы)|+\u0269\u0269\u0269 Кристаллы (за WMR, WMZ, QIWI)|+\u0269\u0269\u0269 Кристаллы (за sms только для России)|+\u0269\u0269\u0269 Кристаллы (за SMS)|+\u0269\u0269\u0269 Пополнить через приглашение|Золото|Переобучение|Премиум|Безопасность|Вместимость|Аура|Смена класса|Смена пола|Смена имени питомца"),
                new CrystalShopMenu(84, 37,                     "2|1|Через WEB сайт|Через WAP сайт"),
                new CrystalShopMenu(76, 37,                     "2|2"),
                new CrystalShopMenu(77, 92,                     "2|2"),
                new CrystalShopMenu(92, 37,                     "3|2"),
                new CrystalShopMenu(83, 37,                     "2|2"),
                new CrystalShopMenu(78, 37,                     "2|2"),
                new CrystalShopMenu(79, 48,                     "2|2"),
                new QuestMenu(4, 0,                             "2|3|Качества|Умения|Квесты|Фотографии"),
                new CrystalShopMenu(82, 37,                     "2|1|\u0270Мужской|\u0271Женский"),
                new CrystalShopMenu(85, 37,                     "2|2"),
                new InfoMenu(70, 36,                            "3|3"),
                new InfoMenu(63, 36,                            "3|3|О герое|Изучить|Пригласить в отряд|Напасть|Приват|Фотографии"),
                new InfoMenu(40, -2,                            "3|3"),
                new RatingMenu(86, 36,                          "3|2|Рейтинг|Заявка"),
                new RatingMenu(39, 2, 3, 86,            new String[]{}),
                new ClanScreen(48, 36,                          "3|3|\u0269Создать клан|О нас|Соклановцы|Заявки|Казна|Пополнить казну|События|Покинуть клан|Все кланы Предела"),
                new ClanScreen(80, 2, 3, 48,          new String[]{}),
                new ClanSubMenu(81, 3, 3, 80,           new String[]{}),
                new ClanSubMenu(51, 3, 3, 48,           new String[]{}),
                new ClanScreen(94, 3, 3, 36,          new String[]{}),
                new ClanScreen(95, 3, 3, 94,          new String[]{}),
                new ClanMenu(55, 51,                            "2|2|\u0269К другу!|Дать из казны|Выгнать|Звания|Переходы|Бои с монстрами|Бои с героями|Отдать власть!|Это ты"),
                new ClanMenu(99, 55,                            "2|2"),
                new ClanMenu(57, 55,                            "2|2"),
                new ArmyMenu(87, 3, 3, 36,              new String[]{}),
                new SquadMenu(88, 87,                           "2|2|Выгнать|Сделать лидером|Покинуть отряд"),
                new ProfileMenu(64, 3, 3, 36,           new String[]{}),
                new RemoteListScreen(43, 2, 3, 36,      new String[]{}),
                new SkillMenu(7, 3, 3, 4,               new String[]{}),
                new SkillMenu2(8, 2, 3, 7,               new String[]{"Изучить"}),
                new MarketScreen(100, 36,                       "2|2|Предложения|Твои товары|События|Поиск"),
                new MarketScreen(103, 100,                      "2|2|Продажи|Возвраты|Покупки"),
                new MarketScreen(101, 100,                      "5|3"),
                new MarketScreen(102, 100,                      "5|3"),
                new MarketScreen(104, 100,                      "5|3"),
                new EquipmentMenu(5, 0,                         "2|3|Экипировка|Шлем|Одежда|Амулеты|Броня|Оружие|Эликсиры|Кольца|Обувь|Расходники|Трофеи|Квестовые|Починить надетые"),
                new EquipmentMenu(10, 5,                        "5|3"),
                new EquipmentMenu(11, 10,                       "3|3|Надеть|Снять|Использовать|Заточить|Перековать|Открыть|Открыть максимум|Призвать|Обучить|Починить|Продать..."),
                new EquipmentMenu(105, 11,                      "3|3|Выставить на рынок|Сбыть|Продать герою рядом|Продать в клане"),
                new EquipmentMenu(89, 11,                       "2|2|Опасная заточка|Безопасная заточка"),
                new EquipmentMenu(97, 11,                       "2|3|Бег|Притягивание|Отдача|Усиление от союзников|Заморозка|Поджог|Дистанция|Здоровье"),
                new EquipmentMenu(98, 11,                       "2|2|Опасное обучение|Безопасное обучение"),
                new EquipmentMenu(13, 10,                       "3|3|Герои рядом:"),
                new EquipmentMenu(93, 10,                       "3|3|Соклановцы:"),
                new EquipmentMenu(45, 13,                       "2|2"),
                new EquipmentMenu(46, 13,                       "2|2"),
                new EquipmentMenu(47, -1,                       "7|1|Купить|Отказаться"),
                new EquipmentMenu(73, 5,                        "6|1|\u041e\u041a"),
                new EquipmentMenu(74, 63,                       "6|1|\u041e\u041a"),
                new EquipmentMenu(75, 13,                       "2|2"),
                new EncounterMenu(6, -1,                        "4|1|В бой!|Отмена")
        }
        ;
    }
}
