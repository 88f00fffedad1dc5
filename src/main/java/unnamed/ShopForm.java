/*
 * Runs a shop menu whose entries trade or buy crystals, refresh the hero through server requests,
 * and change the pet name or password. Choosing an entry calls isSelectable, which either shows a
 * toast or opens a dialog or text prompt tagged with an action id (0, 666, 11, 12, 69, 70, 5). The
 * player's answer comes back as onAction(id, confirmed) or onActionText(id, confirmed, text). Each
 * server exchange follows the same order on the shared GameState streams: show loading,
 * beginRequest, sendRequest(code), write the payload, flushRequest, read an int reply, then
 * dismiss loading. Most paths finish by moving the highlight to item 37.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class ShopForm extends ChoiceMenu {
    public ShopForm(int x, int y, String title) {
        super(x, y, title);
        // The nine options are split from one '|'-separated string, so their order fixes the item
        // indices that isSelectable switches on.
        this.options = GameState.splitOptions("Пополни баланс кристаллов через смс (1ɩ=2-3 руб)|Пополни баланс кристаллов прямым платежом (1ɩ=1 руб)|Потрать кристаллы и получи золото|Заново расставь баллы по умениям|Смени класс своего героя|Обрети ГЕРОИЗМ и получай в 3 раза больше опыта!|Выбери себе уникальную ауру|Смени имя своему питомцу|Смени свой пароль");
    }

    public final void onInit() {
        this.setValue(6, 66);
    }

    /**
     * Handles the confirm/cancel answer of the dialogs opened from isSelectable. The action id is
     * the one passed to showDialog. Ids that are not listed return without moving the highlight.
     */
    public final void onAction(int action, boolean confirmed) throws Exception {
        String message;
        int nextItem;
        switch(action) {
        case 0:
            if (confirmed) {
                // When the phone cannot send by itself, the instructions dialog is tagged 33 and
                // the method returns early; closing that dialog comes back here as action 33.
                if (!GameState.isConnected(GameState.phoneNumber)) {
                    this.showDialog(33, "Автоматическая отправка смс из игры через этот телефон невозможна.\r" + "Чтобы добавить себе кристаллов, отправь смс:\r" + "\"" + GameState.phoneNumber + "\"\r" + "без кавычек, на номер\r" + GameState.shortNumber + "\r" + "Стоимость сообщения " + GameState.smsCost + " без НДС.", "", "Ок", "", true);
                    return;
                }

                GameState.loading.showLoadingSimple(false, true);
                GameState.loading.setProgress(10);
                GameState.beginRequest();
                // No payload is written and no reply is read for this request; the connection is
                // closed straight after the flush.
                GameState.sendRequest(1454000);
                GameState.flushRequest();
                GameState.connection.close();
                LoadingOverlay.dismissLoading();
                message = "Отправка смс\rпрошла успешно!";
            } else {
                message = "Отправка смс отменена!";
            }

            ChoiceMenu.showToast(message);
            nextItem = 37;
            break;
        case 10:
        case 11:
        case 12:
        case 67:
        case 68:
        case 69:
            // A cancel skips applyItem but still moves the highlight. Ids 11, 12 and 69 come from
            // the gold, skill-reset and heroism dialogs.
            if (confirmed) {
                GameState.applyItem(action);
            }

            // Only action 10 can return to item 9, and only when the "backModi" string equals "1".
            if (action == 10 && this.getString("backModi").equals("1")) {
                nextItem = 9;
                break;
            }

            nextItem = 37;
            break;
        case 33:
            nextItem = 37;
            break;
        case 70:
            if (confirmed) {
                // A confirm opens the password text prompt tagged 6 and returns, so its answer
                // arrives in onActionText and the highlight stays put for now.
                this.showMessage("\r" + "Введи новый пароль (обязательно \r" + "от 6 до 12 символов, \r" + "буквы и цифры)", "", 6);
                return;
            }

            nextItem = 37;
            break;
        case 666:
            if (confirmed) {
                ((MIDlet)GameState.midlet).platformRequest("http://www.2pay.ru/oplata/?id=PROJECT_ID");
            }

            nextItem = 37;
            break;
        default:
            return;
        }

        this.setHighlight(nextItem);
    }

    /**
     * Receives text typed into the prompts opened with showMessage: id 5 is the pet name and id 6
     * is the new password.
     */
    public final void onActionText(int action, boolean confirmed, String text) throws Exception {
        int response;
        switch(action) {
        case 5:
            if (confirmed) {
                GameState.loading.showLoadingSimple(false, true);
                GameState.loading.setProgress(10);
                GameState.beginRequest();

                try {
                    GameState.sendRequest(4650000);
                    GameState.out.writeUTF(text);
                    GameState.flushRequest();
                    // Both replies lead to the same highlight, but only 4650001 is followed by
                    // fresh hero data to read.
                    response = GameState.in.readInt();
                    if (response == 4650001) {
                        GameState.hero.readFrom(GameState.in);
                        this.setHighlight(37);
                    } else {
                        this.setHighlight(37);
                    }
                } catch (Exception e) {
                }

                LoadingOverlay.dismissLoading();
                return;
            }

            this.setHighlight(37);
            return;
        case 6:
            if (confirmed) {
                try {
                    // a valid password mixes characters from the allowed set with other characters
                    int allowedCount = 0;

                    for(int i = 0; i < text.length(); ++i) {
                        char c = text.charAt(i);

                        for(int j = 0; j < BattleState.allowedChars.length; ++j) {
                            if (c == BattleState.allowedChars[j]) {
                                ++allowedCount;
                            }
                        }
                    }

                    // The length limits are checked after counting, and both bounds are inclusive.
                    // For example, with limits of 6 and 12, a 5-character text is rejected here
                    // before any request is sent.
                    if (text.length() < GameState.minPassLen || text.length() > GameState.maxPassLen) {
                        GameState.notice.setMessage("Неверная длина пароля!");
                        return;
                    }

                    // allowedCount must be strictly between 0 and the length. If 8 of 8 characters
                    // match, or 0 of 8 match, the request is skipped and the "letters and symbols"
                    // notice is shown instead.
                    if (allowedCount < text.length() && allowedCount > 0) {
                        GameState.loading.showLoadingSimple(false, true);
                        GameState.loading.setProgress(10);
                        GameState.beginRequest();
                        GameState.sendRequest(4670000);
                        GameState.out.writeUTF(text);
                        GameState.flushRequest();

                        try {
                            // Only an IOException from reading the reply is caught here, so
                            // loading is dismissed and the highlight stays. Other exceptions go to
                            // the outer handler, which shows the connection-error notice.
                            response = GameState.in.readInt();
                            if (response == 4670001) {
                                GameState.notice.showTimed("Пароль сменен!", 4000);
                                GameState.hero.readFrom(GameState.in);
                                this.setHighlight(37);
                            }
                        } catch (IOException e) {
                        }

                        LoadingOverlay.dismissLoading();
                        return;
                    }

                    GameState.notice.setMessage("Нужны буквы и символы!");
                    return;
                } catch (Exception e) {
                    LoadingOverlay.dismissLoading();
                    GameState.notice.setMessage("Ошибка соединения!");
                    return;
                }
            }

            this.setHighlight(37);
            break;
        default:
            break;
        }
    }

    /**
     * Returns true for items 0–5, 7 and 8, after showing a dialog, prompt or toast. All other
     * items, including 6, return false.
     */
    public final boolean isSelectable(int item) throws Exception {
        String message;
        switch(item) {
        case 0:
            // The dialog shows the projected balance: the current crystals plus smsCrystals. For
            // example, 40 + 25 displays 65.
            this.showDialog(0, "Цена сообщения " + GameState.smsCost + "! Ты получишь " + Integer.toString(GameState.smsCrystals) + "ɩ (всего станет " + Integer.toString(GameState.hero.crystals + GameState.smsCrystals) + "ɩ). Текст отправляемого сообщения:\n" + GameState.phoneNumber, "Ты не получишь кристаллов", "Да, отправить смс за " + GameState.smsCost, "Нет, не отправлять смс", false);
            return true;
        case 1:
            message = "Ты можешь получить кристаллы за электронные деньги (webmoney, yandex.деньги, и т.п.) на сайте www.2pay.ru/oplata/?id=PROJECT_ID (1ɩ = 1 рубль)";
            this.showDialog(666, message, message, "на сайт www.2pay.ru", "Отмена", false);
            return true;
        case 2:
            message = "Цена " + Integer.toString(GameState.goldPrice) + "ɩ. +" + Integer.toString(GameState.goldGain) + " золотых в твой кошелек!";
            this.showDialog(11, message, "Не тратить кристаллы", "Потратить " + Integer.toString(GameState.goldPrice) + "ɩ и получить золото", "Отмена", false);
            return true;
        case 3:
            message = "Цена " + Integer.toString(GameState.resetCost) + "ɩ. Все баллы умений снимаются в запас, и затем ты сможешь расставить их заново, как угодно.";
            this.showDialog(12, message, "Не тратить кристаллы", "Потрать " + Integer.toString(GameState.resetCost) + "ɩ и смени умения", "Отмена", false);
            return true;
        case 4:
            // Sets "back_modi3" to 1 and jumps to item 2 instead of opening a dialog.
            this.setInt("back_modi3", 1);
            this.setHighlight(2);
            return true;
        case 5:
            message = "Цена " + Integer.toString(GameState.heroPrice) + "ɩ. Получи +" + GameState.heroExp + " к ГЕРОИЗМУ. Благодаря Героизму, ты сможешь посетить места, недоступные прочим игрокам, а также использовать более мощное оружие. Для героев рюкзак увеличивается на 1 за каждый балл Героизма. Также, монстры с уровнем меньшим чем твой Героизм, дают тебе утроенный опыт.";
            this.showDialog(69, message, "Не тратить кристаллы", "Потрать " + Integer.toString(GameState.heroPrice) + "ɩ и получи путь героя", "Отмена", false);
            return true;
        default:
            return false;
        case 7:
            // A negative value in either pet slot counts as having no pet.
            if (GameState.hero.slotA < 0 || GameState.hero.slotB < 0) {
                ChoiceMenu.showToast("У вас нет питомца");
                return true;
            }

            if (GameState.hero.crystals < GameState.nameCost) {
                ChoiceMenu.showToast("Надо " + GameState.nameCost + "ɩ кристаллов");
                return true;
            }

            this.showMessage("\r\rНапиши имя питомца", "", 5);
            return true;
        case 8:
            if (GameState.hero.crystals < GameState.passwordCost) {
                ChoiceMenu.showToast("Надо " + GameState.passwordCost + "ɩ кристаллов");
                return true;
            }

            // Splits the lock time into hours and leftover minutes, and the minutes are never
            // shown below 1. For example, 5,400,000 ms gives 90 minutes, which shows as 1ч 30м.
            // 7,200,000 ms gives 120 minutes, which shows as 2ч 1м.
            int minutes = GameState.passwordTimeMs / 60000;
            int hours = minutes / 60;
            String lockTime = hours + "ч " + Math.max(1, minutes - hours * 60) + "м";
            message = "Цена " + Integer.toString(GameState.passwordCost) + "ɩ. " + "После смены пароля тебе " + lockTime + " будут недоступны траты кристаллов, торговля, и прочие услуги.";
            this.showDialog(70, message, "Не тратить кристаллы", "Сменить пароль", "Отмена", false);
            return true;
        }
    }
}
