/*
 * Runs the shop screens keyed by menuId: the constructor and getVisibleItems build the lists, and
 * selectOption shows a text for a row. onSelect opens another screen, sets up a count picker or
 * opens a confirmation dialog with showDialog. The answered dialog's id comes back to onKey, or to
 * onKeyText for the name prompt, and the handler buys through one Packet: it writes a command and
 * its arguments, calls sendPacket and reads a reply code from the same Packet, where a success
 * code is followed by state for battlefield.load. Picker counts reach their handler through keys
 * written by setInt and read by getString, and the static fields carry choices between screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Shop menu screen serving several menu ids. 37 is the main list. 84, 82, 92 and 85 are sub-lists,
 * and 76, 77, 78, 79 and 83 are count pickers. Every dialog id passed to showDialog here has a
 * matching case in onKey, so ids must be changed in both places together.
 */
public final class CrystalShopMenu
extends MenuScreen {
    /**
     * Shared across all instances. It is set when a tier is picked in menu 92 and read later by
     * picker 77 and dialog 81. It must stay a valid index into GameClient.defaultLevels between those
     * steps.
     */
    public static byte selectedIndex = 0;
    /**
     * Filled only by getVisibleItems for menu 85, which replaces it with a new Vector on each
     * 7810001 reply. The same loop pass adds one list row per offer, so list position i and
     * element i describe the same offer. selectOption and onSelect for 85 index it by that
     * position. On any other reply the old contents stay, while the list shows a single error row.
     */
    public static Vector offers = new Vector();
    /**
     * Set by onSelect for menu 85 just before dialog 686 is shown. onKey case 686 reads it to
     * build the SMS number and text, so dialog 686 has to be reached through that selection.
     */
    private static SmsOffer pendingOffer;

    /**
     * The id goes to MenuScreen first because every branch below reads super.menuId. Menus other
     * than 37, 84 and 82 leave options untouched here; 92 and 85 get their rows in
     * getVisibleItems.
     */
    public CrystalShopMenu(int menuId, int n, String string) {
        super(menuId, n, string);
        // Item order is fixed. The literal yields indices 0 to 4, then 5 uses roundTime, 6
        // totalRounds, 7 a fixed text, 8 aiLevel and dayMillis, 9 aiBudget, 10 a fixed text, 11
        // crystalCost, 12 aiLimit and 13 level2Cost. selectOption and onSelect switch on
        // these same indices, so inserting an entry shifts every case. Each '%' is filled in turn
        // from the array, and dayMillis / 60 / 1000 turns milliseconds into whole minutes, for
        // example 3600000 gives 60.
        if (super.menuId == 37) {
            this.options = GameClient.splitByBar(new StringBuffer().append("\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432|\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432|\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432|\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432|\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0439 \u0438\u0433\u0440\u043e\u043a\u043e\u0432 \u0438 \u043f\u043e\u043b\u0443\u0447\u0430\u0439 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b \u0434\u0430\u0440\u043e\u043c|").append(GameClient.format("\u041f\u043e\u043b\u0443\u0447\u0438 %\u025a \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.roundTime), "1"})).append("|").append(GameClient.format("\u0417\u0430\u043d\u043e\u0432\u043e \u0440\u0430\u0441\u0441\u0442\u0430\u0432\u044c \u0431\u0430\u043b\u043b\u044b \u043f\u043e \u0443\u043c\u0435\u043d\u0438\u044f\u043c \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.totalRounds)})).append("|").append("\u041e\u0431\u0440\u0435\u0442\u0438 \u0413\u0415\u0420\u041e\u0418\u0417\u041c \u0438 \u043f\u043e\u043b\u0443\u0447\u0430\u0439 \u0431\u043e\u043b\u044c\u0448\u0435 \u043e\u043f\u044b\u0442\u0430 \u0438 \u0437\u043e\u043b\u043e\u0442\u0430 \u043e\u0442 \u0431\u043e\u0435\u0432 \u0441 \u043c\u043e\u043d\u0441\u0442\u0440\u0430\u043c\u0438!").append("|").append(GameClient.format("\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043e\u0442\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c\u0441\u044f \u043e\u0442 \u043b\u044e\u0431\u044b\u0445 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0439 \u0434\u0440\u0443\u0433\u0438\u0445 \u0438\u0433\u0440\u043e\u043a\u043e\u0432. \u0426\u0435\u043d\u0430 %\u0269 \u0437\u0430 % \u043c\u0438\u043d", '%', new String[]{String.valueOf(GameClient.aiLevel), String.valueOf(GameClient.dayMillis / 60 / 1000)})).append("|").append(GameClient.format("\u0423\u0432\u0435\u043b\u0438\u0447\u044c \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0432\u0435\u0441 \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u043d\u043e\u0441\u0438\u0442\u044c +1 \u043c\u0435\u0441\u0442\u043e \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.aiBudget)})).append("|").append("\u0412\u044b\u0431\u0435\u0440\u0438 \u0441\u0435\u0431\u0435 \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u0443\u044e \u0430\u0443\u0440\u0443").append("|").append(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u043a\u043b\u0430\u0441\u0441 \u0441\u0432\u043e\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.crystalCost)})).append("|").append(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u043f\u043e\u043b \u0441\u0432\u043e\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.aiLimit)})).append("|").append(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u0438\u043c\u044f \u0441\u0432\u043e\u0435\u043c\u0443 \u043f\u0438\u0442\u043e\u043c\u0446\u0443 \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.level2Cost)})).toString());
        }
        // Two entries; onSelect opens a different request for index 0 and index 1.
        if (super.menuId == 84) {
            this.options = GameClient.splitByBar("\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432|\u041f\u043e\u043f\u043e\u043b\u043d\u0438 \u0431\u0430\u043b\u0430\u043d\u0441 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432");
        }
        if (super.menuId == 82) {
            // Both labels are the same, so only the position matters. onSelect compares the index
            // with battlefield.currentSlot and turns 0 into dialog 100 and 1 into dialog 101,
            // whose handler sends that same 0 or 1 to the server.
            this.options = GameClient.splitByBar("\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u043e\u043b|\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u043e\u043b");
        }
    }

    /**
     * Nothing is prepared on opening. Lists come from the constructor and from getVisibleItems,
     * and menu 37's hidden rows are recomputed inside getVisibleItems.
     */
    public final void onOpen() {
    }

    /**
     * Returns -2 in place of the base result whenever matches reports the FromGame key as 1. In
     * every other case the MenuScreen value is returned unchanged.
     */
    @Override
    public final int getSelection() {
        if (this.matches("FromGame", "1")) {
            return -2;
        }
        return super.getSelection();
    }

    /**
     * n is the id that was passed to showDialog, and bl picks the path: each branch spends, sends
     * or opens a link only when bl is true. Purchase branches first compare the price with the
     * cached balance in battlefield, then send a command. The success reply is the command plus 1;
     * the command plus 2 reply shows the same message as a failed local balance check. For
     * example, 6300000 is answered by 6300001 or 6300002. Dialog ids are their own numbering, so
     * case 82 here is not menu 82.
     */
    public final void onKey(int n, boolean bl) throws Exception {
        String string;
        switch (n) {
            case 0: {
                if (bl) {
                    // sendSms gets playerTitle and cityName. If it reports false, both values go
                    // into the text of dialog 33 together with priceLabel, and the early return
                    // skips the toast. Answering dialog 33 then leads to 37 through its own case.
                    if (!GameClient.sendSms(GameClient.playerTitle, GameClient.cityName)) {
                        this.showDialog(33, new StringBuffer().append("\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441 \u0438\u0437 \u0438\u0433\u0440\u044b \u0447\u0435\u0440\u0435\u0437 \u044d\u0442\u043e\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430.\r\u0427\u0442\u043e\u0431\u044b \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0431\u0435 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432, \u043e\u0442\u043f\u0440\u0430\u0432\u044c \u0441\u043c\u0441:\r\"").append(GameClient.cityName).append("\"\r\u0431\u0435\u0437 \u043a\u0430\u0432\u044b\u0447\u0435\u043a, \u043d\u0430 \u043d\u043e\u043c\u0435\u0440\r").append(GameClient.playerTitle).append("\r\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f ").append(GameClient.priceLabel).append(" \u0431\u0435\u0437 \u041d\u0414\u0421.").toString(), "", "\u041e\u043a", "", true);
                        return;
                    }
                    // Command 1454000 is sent, with no arguments, only after a send that reports
                    // success. No reply is read from this Packet.
                    GameClient.loadingIndicator.show(false, true);
                    GameClient.loadingIndicator.setProgress(10);
                    Packet packet = new Packet();
                    packet.writeInt(1454000);
                    GameClient.sendPacket(packet);
                    ProgressBar.resetAll();
                    string = "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441\r\u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!";
                } else {
                    string = "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430!";
                }
                // The toast text is chosen by bl in the two branches above, so cancelling also
                // ends here with a toast and a return to 37.
                MenuScreen.showToast(string);
                showScreen(37);
                return;
            }
            // The dialog id itself goes to buyWithCrystals as the kind of purchase, so these five
            // ids share one handler. Id 12 is opened by row 6 of menu 37, with totalRounds in its
            // text.
            case 10: 
            case 12: 
            case 67: 
            case 68: 
            case 69: {
                if (bl) {
                    GameClient.buyWithCrystals(n);
                }
                // Whether or not bl is set, id 10 goes to screen 9 when the stored backModi string
                // is 1. All other outcomes return to 37.
                if (n == 10 && this.getString("backModi").equals("1")) {
                    showScreen(9);
                    return;
                }
                showScreen(37);
                return;
            }
            // Dialog 33 is the notice shown when sendSms reports false in case 0 or 686. Either
            // answer returns to 37.
            case 33: {
                showScreen(37);
                return;
            }
            // Dialogs 100 and 101 come from rows 0 and 1 of menu 82, and aiLimit is the price
            // written into both. The cached balance is checked first, so a short balance never
            // reaches the server, yet the server can still answer 4675002.
            case 100: 
            case 101: {
                if (bl) {
                    if (GameClient.aiLimit > GameClient.battlefield.crystals) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        packet.writeInt(4675000);
                        // Writes 0 for dialog 100 and 1 for dialog 101, the same index that was
                        // picked in menu 82.
                        packet.output.writeByte(n == 100 ? 0 : 1);
                        GameClient.sendPacket(packet);
                        try {
                            int n2;
                            // Reply 4675001 is followed on the same stream by the new state, which
                            // battlefield.load reads before the message. Any code other than the
                            // two known ones shows nothing.
                            if ((n2 = packet.input.readInt()) == 4675001) {
                                GameClient.battlefield.load(packet.input);
                                GameClient.battleScreen.showMessage("\u041f\u043e\u043b \u0441\u043c\u0435\u043d\u0435\u043d!", 3000);
                            } else if (n2 == 4675002) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        // Placed after the catch, so the loader shown above is reset even when a
                        // read throws. The other purchase branches use the same order.
                        ProgressBar.resetAll();
                    }
                }
                // Reached for both answers and after a failed balance check, so the player always
                // lands back on 37.
                showScreen(37);
                return;
            }
            // Dialog 666 comes from row 0 of menu 37. Confirming passes a fixed web address to
            // MIDlet.platformRequest, which asks the device to open it, and either answer returns
            // to 37.
            case 666: {
                if (bl) {
                    ((MIDlet)GameClient.midlet).platformRequest("http://m.xsolla.com/index.php?action=pslist&id_project=PROJECT_ID");
                }
                showScreen(37);
                return;
            }
            // Dialog 667 shows the text that row 4 of menu 37 got from the server. Both answers
            // just return.
            case 667: {
                showScreen(37);
                return;
            }
            case 686: {
                if (bl) {
                    // The body is keyword, the literal _lastlimit_, then lastSelection, the offer
                    // id and battlefield.serial, joined by underscores. Those last three each run
                    // through padLeft with '0' and widths 5, 2 and 8, giving the shape
                    // keyword_lastlimit_A_B_C. The destination number comes from the offer rather
                    // than from GameClient as in case 0.
                    String string2 = new StringBuffer().append(pendingOffer.keyword).append("_lastlimit_").append(GameClient.padLeft(String.valueOf(GameClient.lastSelection), '0', 5)).append("_").append(GameClient.padLeft(String.valueOf(pendingOffer.id), '0', 2)).append("_").append(GameClient.padLeft(String.valueOf(GameClient.battlefield.serial), '0', 8)).toString();
                    // If sendSms reports false, dialog 33 shows this exact body, the offer number
                    // and the offer message, and the return skips the toast.
                    if (!GameClient.sendSms(pendingOffer.number, string2)) {
                        this.showDialog(33, new StringBuffer().append("\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441 \u0438\u0437 \u0438\u0433\u0440\u044b \u0447\u0435\u0440\u0435\u0437 \u044d\u0442\u043e\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430.\r\u0427\u0442\u043e\u0431\u044b \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0431\u0435 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432, \u043e\u0442\u043f\u0440\u0430\u0432\u044c \u0441\u043c\u0441:\r\"").append(string2).append("\"\r\u0431\u0435\u0437 \u043a\u0430\u0432\u044b\u0447\u0435\u043a, \u043d\u0430 \u043d\u043e\u043c\u0435\u0440\r").append(pendingOffer.number).append("\r").append(pendingOffer.message).toString(), "", "\u041e\u043a", "", true);
                        return;
                    }
                    MenuScreen.showToast("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441\r\u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");
                } else {
                    MenuScreen.showToast("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0441\u043c\u0441 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430!");
                }
                showScreen(37);
                return;
            }
            // Dialog 81 comes from picker 77, which reads the same selectedIndex set in menu 92.
            // The price checked here therefore matches the one shown in the dialog, as long as no
            // other tier was picked in between.
            case 81: {
                if (bl) {
                    // The count is stored under vip_count_buy by onSelect for picker 77. The
                    // cost is count times the price of the selected tier, for example 3 at 50
                    // costs 150.
                    int n3 = Integer.parseInt(this.getString("vip_count_buy"));
                    if (n3 * GameClient.defaultLevels[selectedIndex] > GameClient.battlefield.crystals) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        // Command 6200000 carries the count as an int and then selectedIndex as
                        // one byte. Reply 6200001 brings new state, and 6200002 gets the
                        // failed-balance message.
                        packet.writeInt(6200000);
                        packet.output.writeInt(n3);
                        packet.output.writeByte(selectedIndex);
                        GameClient.sendPacket(packet);
                        try {
                            int n4;
                            if ((n4 = packet.input.readInt()) == 6200001) {
                                GameClient.battlefield.load(packet.input);
                                GameClient.battleScreen.showMessage("\u0422\u044b \u0442\u0435\u043f\u0435\u0440\u044c\r\u0413\u0415\u0420\u041e\u0419!", 3000);
                            } else if (n4 == 6200002) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ProgressBar.resetAll();
                    }
                }
                showScreen(37);
                return;
            }
            // Dialog 82 comes from picker 78 and costs the count times aiBudget; for example, 4 at
            // 25 is 100, checked against the cached balance. Only the count is sent with 6300000.
            case 82: {
                if (bl) {
                    int n5 = Integer.parseInt(this.getString("bag_count_buy"));
                    if (n5 * GameClient.aiBudget > GameClient.battlefield.crystals) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        packet.writeInt(6300000);
                        packet.output.writeInt(n5);
                        GameClient.sendPacket(packet);
                        try {
                            int n6;
                            if ((n6 = packet.input.readInt()) == 6300001) {
                                GameClient.battlefield.load(packet.input);
                                GameClient.battleScreen.showMessage("\u0420\u044e\u043a\u0437\u0430\u043a \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d!", 3000);
                            } else if (n6 == 6300002) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ProgressBar.resetAll();
                    }
                }
                showScreen(37);
                return;
            }
            // Dialog 810 comes from picker 83 and costs the count times aiLevel; for example, 3 at
            // 40 is 120. The count alone follows command 6201000.
            case 810: {
                if (bl) {
                    int n7 = Integer.parseInt(this.getString("prot_count_buy"));
                    if (n7 * GameClient.aiLevel > GameClient.battlefield.crystals) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        packet.writeInt(6201000);
                        packet.output.writeInt(n7);
                        GameClient.sendPacket(packet);
                        try {
                            int n8;
                            if ((n8 = packet.input.readInt()) == 6201001) {
                                GameClient.battlefield.load(packet.input);
                                GameClient.battleScreen.showMessage("\u0422\u044b \u0442\u0435\u043f\u0435\u0440\u044c\r\u0432 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!", 3000);
                            } else if (n8 == 6201002) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ProgressBar.resetAll();
                    }
                }
                showScreen(37);
                return;
            }
            // Dialog 11 comes from picker 76, where one unit costs one crystal, so the count
            // itself is compared with the balance. n is reused for the count; the switch has
            // already chosen this case, so the reassignment affects only the value sent with
            // 1456000.
            case 11: {
                if (bl) {
                    n = Integer.parseInt(this.getString("crystals_count_buy"));
                    if (n > GameClient.battlefield.crystals) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        packet.writeInt(1456000);
                        packet.output.writeInt(n);
                        GameClient.sendPacket(packet);
                        try {
                            int n9;
                            // Success reloads state without a message, unlike the other purchase
                            // branches. 1456002 shows the same text as the local check.
                            if ((n9 = packet.input.readInt()) == 1456001) {
                                GameClient.battlefield.load(packet.input);
                            } else if (n9 == 1456002) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ProgressBar.resetAll();
                    }
                }
                showScreen(37);
                return;
            }
            // Dialog 11123 comes from picker 79 and moves gold. The count is checked against
            // battlefield.gold, sent with 4480010 and answered with 4480011 or 4480012. Unlike the
            // other cases, it returns to screen 48, not 37.
            case 11123: {
                if (bl) {
                    n = Integer.parseInt(this.getString("crystals_count_to_clan"));
                    if (n > GameClient.battlefield.gold) {
                        GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u043e\u043b\u043e\u0442\u0430!", 2000);
                    } else {
                        GameClient.loadingIndicator.show(false, true);
                        GameClient.loadingIndicator.setProgress(10);
                        Packet packet = new Packet();
                        packet.writeInt(4480010);
                        packet.output.writeInt(n);
                        GameClient.sendPacket(packet);
                        try {
                            int n10;
                            if ((n10 = packet.input.readInt()) == 4480011) {
                                GameClient.battlefield.load(packet.input);
                                GameClient.battleScreen.showMessage("\u0417\u043e\u043b\u043e\u0442\u043e \u043f\u0435\u0440\u0435\u0432\u0435\u0434\u0435\u043d\u043e!", 3000);
                            } else if (n10 == 4480012) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                        ProgressBar.resetAll();
                    }
                }
                showScreen(48);
                return;
            }
        }
    }

    /**
     * For menus 92 and 85 every index returns early; for menu 37 only rows 5, 6, 8, 9, 11, 12 and
     * 13 do. All other rows and menus fall through to MenuScreen.selectOption. Menu 92 shows the
     * tier text, and menu 85 hands the offer's number, message and amount to storeInt with 0.
     */
    public final void selectOption(int n) {
        if (super.menuId == 92) {
            // The four values fill the four placeholders in order: stringsA at n, stringsB at n,
            // the tier price, and halfHourMillis in whole minutes, so 1800000 gives 30. n must be
            // a valid index into all three arrays, since the 92 rows are built from stringsA.
            this.showMessage(GameClient.format("\u041e\u0431\u0440\u0435\u0442\u0438 \u0413\u0415\u0420\u041e\u0418\u0417\u041c \u0438 \u043f\u043e\u043b\u0443\u0447\u0430\u0439 \u0432 % \u0440\u0430\u0437 \u0431\u043e\u043b\u044c\u0448\u0435 \u043e\u043f\u044b\u0442\u0430 \u0438 \u0432 % \u0440\u0430\u0437 \u0431\u043e\u043b\u044c\u0448\u0435 \u0437\u043e\u043b\u043e\u0442\u0430 \u043e\u0442 \u0431\u043e\u0435\u0432 \u0441 \u043c\u043e\u043d\u0441\u0442\u0440\u0430\u043c\u0438! \u0426\u0435\u043d\u0430 %\u0269 \u0437\u0430 % \u043c\u0438\u043d\u0443\u0442.", new String[]{GameClient.stringsA[n], GameClient.stringsB[n], String.valueOf(GameClient.defaultLevels[n]), String.valueOf(GameClient.halfHourMillis / 1000 / 60)}));
            return;
        }
        if (super.menuId == 85) {
            // n must be within offers as loaded by getVisibleItems for menu 85.
            this.storeInt(new StringBuffer().append("\u0421\u041c\u0421 \u043d\u0430 \u043d\u043e\u043c\u0435\u0440 ").append(((SmsOffer)offers.elementAt(n)).number).append("\r").append(((SmsOffer)offers.elementAt(n)).message).append("\r\u0442\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0448\u044c ").append(((SmsOffer)offers.elementAt(n)).amount).append("\u0269").toString(), 0);
            return;
        }
        if (super.menuId == 37) {
            switch (n) {
                // Each text repeats the constructor's entry for the same row, values included.
                // Changing one without the other makes the row and its description differ.
                case 5: {
                    this.showMessage(GameClient.format("\u041f\u043e\u043b\u0443\u0447\u0438 %\u025a \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.roundTime), "1"}));
                    return;
                }
                case 6: {
                    this.showMessage(GameClient.format("\u0417\u0430\u043d\u043e\u0432\u043e \u0440\u0430\u0441\u0441\u0442\u0430\u0432\u044c \u0431\u0430\u043b\u043b\u044b \u043f\u043e \u0443\u043c\u0435\u043d\u0438\u044f\u043c \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.totalRounds)}));
                    return;
                }
                case 8: {
                    this.showMessage(GameClient.format("\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0435\u0442 \u043e\u0442\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c\u0441\u044f \u043e\u0442 \u043b\u044e\u0431\u044b\u0445 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0439 \u0434\u0440\u0443\u0433\u0438\u0445 \u0438\u0433\u0440\u043e\u043a\u043e\u0432. \u0426\u0435\u043d\u0430 %\u0269 \u0437\u0430 % \u043c\u0438\u043d", '%', new String[]{String.valueOf(GameClient.aiLevel), String.valueOf(GameClient.dayMillis / 60 / 1000)}));
                    return;
                }
                case 9: {
                    this.showMessage(GameClient.format("\u0423\u0432\u0435\u043b\u0438\u0447\u044c \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0432\u0435\u0441 \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u043d\u043e\u0441\u0438\u0442\u044c +1 \u043c\u0435\u0441\u0442\u043e \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.aiBudget)}));
                    return;
                }
                case 11: {
                    this.showMessage(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u043a\u043b\u0430\u0441\u0441 \u0441\u0432\u043e\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.crystalCost)}));
                    return;
                }
                case 12: {
                    this.showMessage(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u043f\u043e\u043b \u0441\u0432\u043e\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.aiLimit)}));
                    return;
                }
                case 13: {
                    this.showMessage(GameClient.format("\u0421\u043c\u0435\u043d\u0438 \u0438\u043c\u044f \u0441\u0432\u043e\u0435\u043c\u0443 \u043f\u0438\u0442\u043e\u043c\u0446\u0443 \u0437\u0430 %\u0269", '%', new String[]{String.valueOf(GameClient.level2Cost)}));
                    return;
                }
            }
        }
        // Covers menus without a case above, and rows 0 to 4, 7 and 10 of menu 37.
        super.selectOption(n);
    }

    /**
     * Menu 37 is rebuilt on every call. When synced and connected it hides items 0, 1, 2 and 4.
     * When synced but not connected it hides only item 2. When not synced it hides only item 3.
     * Pickers configure the widget and return null instead of a list.
     */
    public final Vector getVisibleItems() {
        Vector vector;
        if (super.menuId == 37) {
            // Hidden flags are cleared first, so each call reflects only the current isSynced and
            // isConnected results.
            this.clearHidden();
            if (GameClient.isSynced()) {
                if (GameClient.isConnected()) {
                    this.hideItem(0);
                    this.hideItem(1);
                }
                this.hideItem(2);
                if (GameClient.isConnected()) {
                    this.hideItem(4);
                }
            } else {
                this.hideItem(3);
            }
            // Returns before the picker switch, so menu 37 gets only the base list after the
            // hiding above.
            return super.getVisibleItems();
        }
        // The base list is fetched for every other menu. The pickers discard it by returning null,
        // while 92 and 85 append their rows to it.
        vector = super.getVisibleItems();
        switch (super.menuId) {
            // Picker 76 spends one crystal per unit, so the upper bound is the whole balance.
            // onSelect later reads widget.value as the count.
            case 76: {
                this.getWidget().editable = false;
                this.getWidget().showValue = true;
                this.getWidget().unitLabel = "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e\u0268";
                this.getWidget().minValue = 1;
                this.getWidget().maxValue = GameClient.battlefield.crystals;
                this.getWidget().value = 1;
                this.getWidget().defaultValue = GameClient.battlefield.crystals - 1;
                return null;
            }
            case 77: {
                this.getWidget().editable = false;
                this.getWidget().showValue = true;
                this.getWidget().unitLabel = "\u041a\u043e\u043b-\u0432\u043e\u0268";
                this.getWidget().minValue = 1;
                // Integer division gives how many units the balance pays for; for example, 250
                // crystals at a tier price of 60 give 4. Menu 92 opens this picker only when the
                // balance covers one unit, so the bound is at least 1 then.
                this.getWidget().maxValue = GameClient.battlefield.crystals / GameClient.defaultLevels[selectedIndex];
                this.getWidget().value = 1;
                this.getWidget().defaultValue = this.getWidget().maxValue - 1;
                return null;
            }
            case 83: {
                this.getWidget().editable = false;
                this.getWidget().showValue = true;
                this.getWidget().unitLabel = "\u041a\u043e\u043b-\u0432\u043e\u0268";
                this.getWidget().minValue = 1;
                // Same bound for aiLevel; for example, 130 at 40 gives 3. Row 8 of menu 37 opens
                // this picker only when the balance reaches aiLevel.
                this.getWidget().maxValue = GameClient.battlefield.crystals / GameClient.aiLevel;
                this.getWidget().value = 1;
                this.getWidget().defaultValue = this.getWidget().maxValue - 1;
                return null;
            }
            case 78: {
                this.getWidget().editable = false;
                this.getWidget().showValue = true;
                this.getWidget().unitLabel = "\u041c\u0435\u0441\u0442\u0268";
                this.getWidget().minValue = 1;
                // Same bound for aiBudget. Row 9 of menu 37 checks the balance against aiBudget
                // before opening it.
                this.getWidget().maxValue = GameClient.battlefield.crystals / GameClient.aiBudget;
                this.getWidget().value = 1;
                this.getWidget().defaultValue = this.getWidget().maxValue - 1;
                return null;
            }
            case 79: {
                this.getWidget().editable = false;
                this.getWidget().showValue = true;
                this.getWidget().unitLabel = "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e\u0268";
                this.getWidget().minValue = 1;
                // Picker 79 is bounded by gold rather than crystals and also sets a prompt with
                // showMessage. Its value is stored under crystals_count_to_clan for dialog 11123.
                this.getWidget().maxValue = GameClient.battlefield.gold;
                this.getWidget().value = 1;
                this.getWidget().defaultValue = GameClient.battlefield.gold - 1;
                this.showMessage("\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0437\u043e\u043b\u043e\u0442\u0430 \u043f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0432 \u043a\u0430\u0437\u043d\u0443 \u043a\u043b\u0430\u043d\u0430?");
                return null;
            }
        }
        if (super.menuId == 92) {
            // Adds one row per stringsA entry, with the price from defaultLevels at the same
            // index. The row position becomes selectedIndex in onSelect, so defaultLevels and
            // stringsB must have at least as many entries as stringsA.
            for (int i = 0; i < GameClient.stringsA.length; ++i) {
                vector.addElement(GameClient.format("\u041f\u0440\u0435\u043c\u0438\u0443\u043c x% \u0437\u0430 %\u0269", new String[]{GameClient.stringsA[i], String.valueOf(GameClient.defaultLevels[i])}));
            }
        }
        if (super.menuId == 85) {
            // The offers are fetched again each time this list is built: command 7810000 with
            // getLastSelection. Reply 7810001 is followed by a count and that many records.
            GameClient.loadingIndicator.show(false, true);
            GameClient.loadingIndicator.setProgress(10);
            Packet packet = new Packet();
            try {
                packet.writeInt(7810000);
                packet.output.writeInt(GameClient.getLastSelection());
                GameClient.sendPacket(packet);
                int n = packet.input.readInt();
                if (n == 7810001) {
                    offers = new Vector();
                    int n2 = packet.input.readInt();
                    for (int i = 0; i < n2; ++i) {
                        // Java evaluates the arguments left to right, so the record order must be
                        // label, id, number, keyword, message, amount. Each row reads label, " +",
                        // amount and a fixed character; for example, label A and amount 100 give A
                        // +100 followed by that character.
                        SmsOffer smsOffer = new SmsOffer(packet.input.readUTF(), packet.input.readInt(), packet.input.readUTF(), packet.input.readUTF(), packet.input.readUTF(), packet.input.readInt());
                        offers.addElement(smsOffer);
                        vector.addElement(new StringBuffer().append(smsOffer.label).append(" +").append(smsOffer.amount).append("\u0269").toString());
                    }
                } else {
                    // Any other reply adds one error row, shows a toast and calls commit, while
                    // offers keeps its earlier contents.
                    vector.addElement("error");
                    MenuScreen.showToast("\u041e\u0448\u0438\u0431\u043a\u0430");
                    this.commit();
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            // Reset after the catch, so the loader is cleared even when a read throws partway.
            ProgressBar.resetAll();
        }
        return vector;
    }

    /**
     * Handles the name prompt that row 13 of menu 37 opens with id 5. Confirming sends the typed
     * string as UTF with 4650000; reply 4650001 reloads battlefield, and any other code just
     * returns to 37. The break keeps the confirmed path from reaching the cancel path's
     * showScreen.
     */
    public final void onKeyText(int n, boolean bl, String string) throws Exception {
        switch (n) {
            case 5: {
                if (bl) {
                    GameClient.loadingIndicator.show(false, true);
                    GameClient.loadingIndicator.setProgress(10);
                    Packet packet = new Packet();
                    try {
                        packet.writeInt(4650000);
                        packet.output.writeUTF(string);
                        GameClient.sendPacket(packet);
                        int n2 = packet.input.readInt();
                        if (n2 == 4650001) {
                            GameClient.battlefield.load(packet.input);
                            showScreen(37);
                        } else {
                            showScreen(37);
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    ProgressBar.resetAll();
                    break;
                }
                showScreen(37);
            }
        }
    }

    /**
     * Dispatches on menuId. Pickers read widget.value, store it under the key their onKey case
     * reads, and open a dialog with the total price. Lists 37, 85 and 82 act by row index, while
     * 84 and 92 fall through the switch's default and are handled after it. Returns false only for
     * a menu 37 row without a case, and true otherwise.
     */
    public final boolean onSelect(int n) throws Exception {
        switch (super.menuId) {
            case 76: {
                // The canvas's value field is taken as the chosen count.
                n = this.getWidget().value;
                this.setInt("crystals_count_buy", n);
                // The text shows n as the price and roundTime * n; for example, n = 3 with
                // roundTime 500 gives 1500. Dialog 11 later reads n back from crystals_count_buy.
                this.showDialog(11, new StringBuffer().append("\u0426\u0435\u043d\u0430 ").append(n).append("\u0269. +").append(GameClient.roundTime * n).append(" \u0437\u043e\u043b\u043e\u0442\u044b\u0445 \u0432 \u0442\u0432\u043e\u0439 \u043a\u043e\u0448\u0435\u043b\u0435\u043a!").toString(), "\u041d\u0435 \u0442\u0440\u0430\u0442\u0438\u0442\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b", new StringBuffer().append("\u041f\u043e\u0442\u0440\u0430\u0442\u0438\u0442\u044c ").append(Integer.toString(n)).append("\u0269 \u0438 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0437\u043e\u043b\u043e\u0442\u043e").toString(), "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                break;
            }
            case 77: {
                n = this.getWidget().value;
                this.setInt("vip_count_buy", n);
                // halfHourMillis * n is in milliseconds, and n is cast to long so the product is
                // computed as long. It is shown as whole hours plus leftover minutes: 1800000 and
                // n = 3 give 5400000, which is 1 hour and 90 % 60 = 30 minutes. The price is n
                // times the selected tier's price.
                this.showDialog(81, new StringBuffer().append("\u0426\u0435\u043d\u0430 ").append(n * GameClient.defaultLevels[selectedIndex]).append("\u0269. \u0421\u0442\u0430\u0442\u044c \u0433\u0435\u0440\u043e\u0435\u043c \u043d\u0430 ").append(GameClient.halfHourMillis * (long)n / 60 / 60 / 1000).append(" \u0447\u0430\u0441\u043e\u0432").append(" ").append(GameClient.halfHourMillis * (long)n / 60 / 1000 % 60).append(" \u043c\u0438\u043d\u0443\u0442").toString(), "\u041d\u0435 \u0442\u0440\u0430\u0442\u0438\u0442\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b", new StringBuffer().append("\u041f\u043e\u0442\u0440\u0430\u0442\u0438\u0442\u044c ").append(n * GameClient.defaultLevels[selectedIndex]).append("\u0269 \u0438 \u0441\u0442\u0430\u0442\u044c \u0433\u0435\u0440\u043e\u0435\u043c").toString(), "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                break;
            }
            case 83: {
                n = this.getWidget().value;
                this.setInt("prot_count_buy", n);
                // The time is dayMillis * n in whole minutes; for example, 3600000 and n = 2 give
                // 120. The price n * aiLevel is the same product that dialog 810 checks.
                this.showDialog(810, new StringBuffer().append("\u0426\u0435\u043d\u0430 ").append(n * GameClient.aiLevel).append("\u0269. \u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u043d\u0430 ").append(GameClient.dayMillis * (long)n / 60 / 1000).append(" \u043c\u0438\u043d\u0443\u0442").toString(), "\u041d\u0435 \u0442\u0440\u0430\u0442\u0438\u0442\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b", new StringBuffer().append("\u041f\u043e\u0442\u0440\u0430\u0442\u0438\u0442\u044c ").append(n * GameClient.aiLevel).append("\u0269 \u0438 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c").toString(), "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                break;
            }
            case 78: {
                n = this.getWidget().value;
                this.setInt("bag_count_buy", n);
                // The price is n * aiBudget, as dialog 82 checks, and n itself appears after the
                // plus sign.
                this.showDialog(82, new StringBuffer().append("\u0426\u0435\u043d\u0430 ").append(n * GameClient.aiBudget).append("\u0269. +").append(n).append(" \u043c\u0435\u0441\u0442 \u0432 \u0442\u0432\u043e\u0439 \u0440\u044e\u043a\u0437\u0430\u043a!").toString(), "\u041d\u0435 \u0442\u0440\u0430\u0442\u0438\u0442\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b", new StringBuffer().append("\u041f\u043e\u0442\u0440\u0430\u0442\u0438\u0442\u044c ").append(n * GameClient.aiBudget).append("\u0269").toString(), "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                break;
            }
            default: {
                // Menu 79 is tested inside default. Both text arguments get the same string, and
                // the value is stored for dialog 11123.
                if (super.menuId == 79) {
                    n = this.getWidget().value;
                    this.setInt("crystals_count_to_clan", n);
                    this.showDialog(11123, new StringBuffer().append("\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 ").append(n).append("\u025a \u0432 \u043a\u0430\u0437\u043d\u0443 \u043a\u043b\u0430\u043d\u0430?").toString(), new StringBuffer().append("\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 ").append(n).append("\u025a \u0432 \u043a\u0430\u0437\u043d\u0443 \u043a\u043b\u0430\u043d\u0430?").toString(), "\u0414\u0430", "\u041d\u0435\u0442", false);
                    break;
                }
                if (super.menuId == 37) {
                    switch (n) {
                        case 0: {
                            // Both text arguments of dialog 666 are this string. The confirm
                            // action in onKey opens its own fixed address.
                            String string = "\u041e\u043f\u043b\u0430\u0442\u0430 \u043d\u0430 www.2pay.ru/oplata/?id=PROJECT_ID (1\u0269 = 1 \u0440\u0443\u0431\u043b\u044c)";
                            this.showDialog(666, string, string, "\u043d\u0430 \u0441\u0430\u0439\u0442 www.2pay.ru", "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                            break;
                        }
                        case 1: {
                            showScreen(84);
                            break;
                        }
                        case 2: {
                            // The text holds priceLabel, reserveSlots and the balance after adding
                            // reserveSlots; for example, 40 plus 25 gives 65. It ends with
                            // cityName, the body that onKey case 0 sends.
                            this.showDialog(0, new StringBuffer().append("\u0426\u0435\u043d\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f ").append(GameClient.priceLabel).append("! \u0422\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0448\u044c ").append(Integer.toString(GameClient.reserveSlots)).append("\u0269 (\u0432\u0441\u0435\u0433\u043e \u0441\u0442\u0430\u043d\u0435\u0442 ").append(Integer.toString(GameClient.battlefield.crystals + GameClient.reserveSlots)).append("\u0269). \u0422\u0435\u043a\u0441\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c\u043e\u0433\u043e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f:\n").append(GameClient.cityName).toString(), "\u0422\u044b \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0448\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432", new StringBuffer().append("\u0414\u0430, \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0441").append(GameClient.priceLabel).toString(), "\u041d\u0435\u0442, \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0441\u043c\u0441", false);
                            break;
                        }
                        case 3: {
                            showScreen(85);
                            break;
                        }
                        case 4: {
                            GameClient.loadingIndicator.show(false, true);
                            GameClient.loadingIndicator.setProgress(10);
                            // The default text stays when the reply code is not 7800001 or when a
                            // read throws. Otherwise the server's string replaces it, and dialog
                            // 667 shows the result.
                            String string = "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430!";
                            Packet packet = new Packet();
                            packet.writeInt(7800000);
                            GameClient.sendPacket(packet);
                            try {
                                int n2 = packet.input.readInt();
                                if (n2 == 7800001) {
                                    string = packet.input.readUTF();
                                }
                            }
                            catch (Exception exception) {
                                // empty catch block
                            }
                            ProgressBar.resetAll();
                            this.showDialog(667, string, string, "\u041e\u041a", "\u041e\u041a", true);
                            break;
                        }
                        case 5: {
                            // Blocks the picker on an empty balance, which would give it an upper
                            // bound below its minimum of 1.
                            if (GameClient.battlefield.crystals <= 0) {
                                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 4000);
                                break;
                            }
                            showScreen(76);
                            break;
                        }
                        case 6: {
                            this.showDialog(12, new StringBuffer().append("\u0426\u0435\u043d\u0430 ").append(Integer.toString(GameClient.totalRounds)).append("\u0269. \u0412\u0441\u0435 \u0431\u0430\u043b\u043b\u044b \u0443\u043c\u0435\u043d\u0438\u0439 \u0441\u043d\u0438\u043c\u0430\u044e\u0442\u0441\u044f \u0432 \u0437\u0430\u043f\u0430\u0441, \u0438 \u0437\u0430\u0442\u0435\u043c \u0442\u044b \u0441\u043c\u043e\u0436\u0435\u0448\u044c \u0440\u0430\u0441\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0438\u0445 \u0437\u0430\u043d\u043e\u0432\u043e, \u043a\u0430\u043a \u0443\u0433\u043e\u0434\u043d\u043e.").toString(), "\u041d\u0435 \u0442\u0440\u0430\u0442\u0438\u0442\u044c \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b", new StringBuffer().append("\u041f\u043e\u0442\u0440\u0430\u0442\u044c ").append(Integer.toString(GameClient.totalRounds)).append("\u0269 \u0438 \u0441\u043c\u0435\u043d\u0438 \u0443\u043c\u0435\u043d\u0438\u044f").toString(), "\u041e\u0442\u043c\u0435\u043d\u0430", false);
                            break;
                        }
                        case 7: {
                            showScreen(92);
                            break;
                        }
                        case 8: {
                            if (GameClient.battlefield.crystals >= GameClient.aiLevel) {
                                showScreen(83);
                                break;
                            }
                            GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 4000);
                            break;
                        }
                        case 9: {
                            if (GameClient.battlefield.crystals >= GameClient.aiBudget) {
                                showScreen(78);
                                break;
                            }
                            GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 4000);
                            break;
                        }
                        case 10: {
                            showScreen(66);
                            break;
                        }
                        case 11: {
                            this.setInt("back_modi3", 1);
                            showScreen(2);
                            break;
                        }
                        case 12: {
                            showScreen(82);
                            break;
                        }
                        case 13: {
                            // The rename prompt opens only when petId and petLevel are both 0 or
                            // more and the balance reaches level2Cost. Each failed check has its
                            // own toast, and the cost toast names level2Cost.
                            if (GameClient.battlefield.petId >= 0 && GameClient.battlefield.petLevel >= 0) {
                                if (GameClient.battlefield.crystals >= GameClient.level2Cost) {
                                    // The last argument 5 is the id that onKeyText receives for
                                    // this prompt.
                                    this.setStringAt("\r\r\u041d\u0430\u043f\u0438\u0448\u0438 \u0438\u043c\u044f \u043f\u0438\u0442\u043e\u043c\u0446\u0430", "", 5);
                                    break;
                                }
                                MenuScreen.showToast(new StringBuffer().append("\u041d\u0430\u0434\u043e ").append(GameClient.level2Cost).append("\u0269 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432").toString());
                                break;
                            }
                            MenuScreen.showToast("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u043f\u0438\u0442\u043e\u043c\u0446\u0430");
                            break;
                        }
                        default: {
                            return false;
                        }
                    }
                    break;
                }
                if (super.menuId == 85) {
                    // n indexes offers as loaded by getVisibleItems for this menu.
                    pendingOffer = (SmsOffer)offers.elementAt(n);
                    // The dialog repeats the offer's amount and message. The SMS itself is built
                    // and sent only when onKey case 686 is confirmed.
                    String string = new StringBuffer().append("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0421\u041c\u0421?\r").append(pendingOffer.amount).append("\u0269\r").append(pendingOffer.message).toString();
                    this.showDialog(686, string, string, "\u0414\u0430", "\u041d\u0435\u0442", false);
                    break;
                }
                if (super.menuId == 82) {
                    // Choosing the current slot shows a message and opens nothing. Index 0 opens
                    // dialog 100 and index 1 opens 101, both priced at aiLimit.
                    if (GameClient.battlefield.currentSlot == n) {
                        GameClient.battleScreen.showMessage("\u042d\u0442\u043e \u0442\u0432\u043e\u0439 \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u043e\u043b!", 3000);
                        break;
                    }
                    switch (n) {
                        case 0: {
                            this.showDialog(100, new StringBuffer().append("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u043e\u043b \u0433\u0435\u0440\u043e\u044f \u043d\u0430 \u043c\u0443\u0436\u0441\u043a\u043e\u0439 \u0437\u0430 ").append(GameClient.aiLimit).append("\u0269?").toString(), new StringBuffer().append("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u043e\u043b \u0433\u0435\u0440\u043e\u044f \u043d\u0430 \u043c\u0443\u0436\u0441\u043a\u043e\u0439 \u0437\u0430 ").append(GameClient.aiLimit).append("\u0269?").toString(), "\u0414\u0430", "\u041d\u0435\u0442", false);
                            break;
                        }
                        case 1: {
                            this.showDialog(101, new StringBuffer().append("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u043e\u043b \u0433\u0435\u0440\u043e\u044f \u043d\u0430 \u0436\u0435\u043d\u0441\u043a\u0438\u0439 \u0437\u0430 ").append(GameClient.aiLimit).append("\u0269?").toString(), new StringBuffer().append("\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u043e\u043b \u0433\u0435\u0440\u043e\u044f \u043d\u0430 \u0436\u0435\u043d\u0441\u043a\u0438\u0439 \u0437\u0430 ").append(GameClient.aiLimit).append("\u0269?").toString(), "\u0414\u0430", "\u041d\u0435\u0442", false);
                            break;
                        }
                    }
                }
            }
        }
        // Reached through the switch's default. Each row hands a different fixed address to
        // platformRequest, and the screen returns to 37 for any n, including indices without a
        // case.
        if (super.menuId == 84) {
            switch (n) {
                case 0: {
                    ((MIDlet)GameClient.midlet).platformRequest("http://www.nextpay.ru/pay/index.php?root_folder_id=FOLDER_ID");
                    break;
                }
                case 1: {
                    ((MIDlet)GameClient.midlet).platformRequest("http://wap.nextpay.ru/shop/index.php?root_folder_id=FOLDER_ID");
                    break;
                }
            }
            showScreen(37);
        }
        if (super.menuId == 92) {
            // Stored before the checks, so it keeps this tier even when the picker does not open.
            selectedIndex = (byte)n;
            if (GameClient.battlefield.crystals >= GameClient.defaultLevels[selectedIndex]) {
                // Picker 77 opens only when no premium slot is active, shown by premiumSlot below
                // 0, or when the chosen tier is the active one. For example, premiumSlot 1 allows
                // tier 1 and refuses tier 0 with a message.
                if (GameClient.battlefield.premiumSlot < 0 || selectedIndex == GameClient.battlefield.premiumSlot) {
                    showScreen(77);
                    return true;
                }
                GameClient.battleScreen.showMessage("\u0410\u043a\u0442\u0438\u0432\u0435\u043d \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0440\u0435\u043c\u0438\u0443\u043c!", 3000);
            } else {
                GameClient.battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 4000);
            }
        }
        return true;
    }
}
