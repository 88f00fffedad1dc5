/*
 * Builds and drives a family of menus chosen by menuId: the constructor fills the option texts,
 * onCreate pairs option positions with target ids, and selectOption and onSelect dispatch the
 * player's choice. Dialogs opened from menu 71 report back through onToggle and onToggleWith under
 * the same ids that were used to open them, so the opening call and its handler must agree. Two of
 * those handlers send a session request through GameMain's streams and then refresh the session.
 * Menu 0 can also hand an external link to the MIDlet platform.
 */
package unnamed;

import Base.FeastOfWar;

import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends Menu {

    public MainMenuScreen(int i, int i1, String s) {
        super(i, i1, s);
        // Each branch replaces the inherited options with the entries of one pipe-separated
        // string; menu 0 gets six entries, menu 71 seven and menu 36 six.
        if (menuId == 0) {
            options = GameMain.splitPipe("Узнай мировые новости|Пообщайся с игроками|Полюбуйся собой|Получи особые награды!|Настройки, помощь, выход|Скачай бесплатный чат Огня и Льда! Заполни свою анкету, общайся с друзьями и соклановцами, заводи новые знакомства, весело зарабатывай опыт и золото!");
        }
        if (menuId == 71) {
            options = GameMain.splitPipe("Задай текст о себе, видный всем игрокам|Выбери, чтобы сменить размер экрана|Выбери, чтобы сменить размер шрифта в чате|Выбери, чтобы включить или выключить миникарту|Выбери того, кто согласился во всем тебе помогать, или того, кому ты очень благодарен. Этот игрок станет твоим наставником. Он будет получать деньги и опыт за каждый твой рост в уровне, начиная с 3его уровня. Чтобы поменять наставника, выбери нового.|Отправь жалобу или похвалу прямо из игры. Будь вежлив.|Выбери, чтобы выйти в главное меню");
        }
        if (menuId == 36) {
            options = GameMain.splitPipe("Игроки рядом с тобой|Узнай лучшего героя|Братство героев с общей целью|Твои подопечные|Посмотреть бои других героев|Выбери чтобы вернуться в меню");
        }
        if (menuId == 15) {
            options = GameMain.splitPipe("");
        }
    }

    public final void selectOption(int ind) {
        // In menu 72 every position, whatever its index, simply returns to the previous screen.
        if (menuId == 72)
            getHost().goBack();
        else {
            // In menu 71 the first three positions open local text pages and never reach the base
            // class; from position 3 on the index is shifted down by 3 before delegating, so
            // position 5 arrives there as 2.
            if (menuId == 71) {
                if (ind == 0)
                    openText("Прочти помощь по игре");
                else if (ind == 1)
                    openText("Версия клиента " + GameMain.clientVersion + "\rВерсия сервера " + GameMain.serverTitle + "\rСборка: " + "1.0.0" + "\rПлатформа: " + FeastOfWar.platform + "; " + FeastOfWar.profiles + "; " + FeastOfWar.configuration + ";");
                else if (ind == 2)
                    openText("Трафик за текущий сеанс\rПринято " + GameMain.bytesReceived + " байт\rПередано " + GameMain.bytesSent + " байт\rДлительность сеанса \r" + GameMain.formatTime(System.currentTimeMillis() - GameMain.lastPingTime));
                else
                    super.selectOption(ind - 3);
            } else
                super.selectOption(ind);
        }
    }

    /**
     * Each putMapped call pairs an option position with an id; in menu 0, positions 0 and 4 point
     * at 36 and 71, which are menus this same class builds.
     */
    public final void onCreate() {
        if (menuId == 0) {
            putMapped(0, 36);
            putMapped(1, 58);
            putMapped(2, 4);
            putMapped(3, 37);
            putMapped(4, 71);
        }
        // Menu 71 maps only positions 0, 4 and 5 here; its other entries are handled by id in
        // onSelect.
        if (menuId == 71) {
            putMapped(0, 19);
            putMapped(4, 16);
            putMapped(5, 61);
        }
        if (menuId == 36) {
            putMapped(1, 39);
            putMapped(2, 48);
            putMapped(3, 43);
            putMapped(4, 64);
        }
        if (menuId == 72)
            putMapped(0, 4);
    }

    /**
     * Returns true only when the choice was fully handled here; false leaves it to the caller.
     * Menu 0 always ends up returning false, even after opening the link.
     */
    public final boolean onSelect(int optionId) throws Exception {
        // The link is opened only when GameMain.fireIceClient is non-empty, and any failure of
        // platformRequest is ignored.
        if (menuId == 0)
            if (optionId == 5 && !GameMain.fireIceClient.equals(""))
                try {
                    ((MIDlet) GameMain.midlet).platformRequest(GameMain.fireIceClient);
                } catch (Exception exception) {
                }
        if (menuId == 71)
            switch (optionId) {
                case 3: // '\003'
                    // Prefills the editor with the current text; its id 0 is the case onToggleWith
                    // handles by storing and uploading the new text.
                    setTextAt("Напиши текст о себе", GameMain.playerState.aboutText, 0);
                    break;

                case 6: // '\006'
                    // Confirm id 3 is answered in onToggle, which stores the answer in
                    // GameMain.alignmentGood and saves record 3.
                    showConfirm(3, "Отображать миникарту?");
                    break;

                case 7: // '\007'
                    // A mentor can be chosen only below the limit: with a limit of 10, level 9
                    // opens screen 62 while level 10 only shows the toast.
                    if (GameMain.playerState.level >= GameMain.mentorLevelLimit)
                        showToast("Нужен уровень меньше " + GameMain.mentorLevelLimit);
                    else
                        gotoScreen(62);
                    break;

                case 8: // '\b'
                    // Dialog id 5 is answered in onToggle case 5.
                    showDialog(5, "", "Не отправлять и вернуться", "Написать", "Отмена", false);
                    break;

                case 9: // '\t'
                    // Dialog id 0 is answered in onToggle case 0, which sends request 1408000 on
                    // true.
                    showDialog(0, "Ты уверен?", "Ты уверен?", "Да", "Нет, я продолжу эту игру", false);
                    break;

                default:
                    return false;
            }
        else if (menuId == 36 && optionId == 0) {
            // The list type is stored before switching, so it is already set when screen 70 opens.
            setInt("NeighborsListType", 1);
            gotoScreen(70);
        } else
            return false;
        return true;
    }

    /**
     * Receives confirm and dialog answers by the id they were opened with; unknown ids are
     * ignored, and stream errors are passed on to the caller.
     */
    public final void onToggle(int i, boolean flag) throws Exception {
        switch (i) {
            default:
                break;

            case 0: // '\0'
                if (flag) {
                    // The loading screen and wait dialog are shown before the blocking request,
                    // and the wait dialog is hidden right after sending, before the reply is read.
                    GameMain.loadingScreen.showSimple(false, true);
                    GameMain.loadingScreen.setProgress(10);
                    GlobalMap.showStatus(false, 8800078);
                    GameMain.showWaitDialog(8800054);
                    GameMain.writeSession(1408000);
                    GameMain.sendRequest();
                    GameMain.hideWaitDialog();
                    Session.refresh();
                    // Only a reply of 1408001 reloads the menu screen and shows town 1; any other
                    // value leaves the current screen in place.
                    if (GameMain.inputStream.readInt() == 1408001) {
                        GameMain.menuScreen.reload();
                        GameMain.showTown(1);
                    }
                } else
                    gotoScreen(71);
                break;

            case 3: // '\003'
                GameMain.alignmentGood = flag;
                GameMain.saveRecord(3);
                gotoScreen(71);
                break;

            case 5: // '\005'
                if (flag) {
                    // Host height is set to 1 before screen 38 opens.
                    getHost().height = 1;
                    gotoScreen(38);
                } else {
                    gotoScreen(71);
                }
                break;
        }
    }

    public final void onToggleWith(int optionId, boolean flag, String s2) throws Exception {
        switch (optionId) {
            case 0: // '\0'
                GameMain.playerState.aboutText.equals(s2);
                // The new text is stored locally before the upload, so it stays set even if the
                // exchange fails, because those errors are caught and dropped.
                GameMain.playerState.aboutText = s2;
                GameMain.loadingScreen.showSimple(false, true);
                GameMain.loadingScreen.setProgress(10);
                GameMain.showWaitDialog(8800055);
                try {
                    GameMain.writeSession(1452000);
                    GameMain.outputStream.writeUTF(s2);
                    GameMain.sendRequest();
                    // The reply is read to consume it, but its value is not checked.
                    GameMain.inputStream.readInt();
                } catch (Exception exception) {
                }
                // These steps run whether or not the upload succeeded, always ending back on menu
                // 71.
                GameMain.hideWaitDialog();
                Session.refresh();
                host.showMenu(71);
                break;
        }
    }
}
