/*
 * Chat input form whose sends and exits run on short-lived worker threads. The constructor builds
 * a form with an input field and a status item and registers the instance as its command listener.
 * open() shows the form and starts a worker that only clears the busy flag. commandAction() starts
 * a worker that either sends the typed text (act 1) or leaves the chat (act 2). The volatile
 * sending flag ties these together: commands that arrive while it is set are dropped, and open()
 * waits for it to clear. exitChat() and hideChat() both hand the display back to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener
{

    /**
     * Set by open(). Mode 2 prefixes each sent message with "ADMMESS " and closes the chat after
     * sending; any other value sends the text unchanged and keeps the form open.
     */
    public int    chatMode   = 1;
    /**
     * MIDP command types 7 and 4 are Command.EXIT and Command.OK; both commands have priority 1.
     */
    public Command exitCommand = new Command("Выйти из чата", 7, 1);
    public Command sendCommand = new Command("Отправить", 4, 1);
    public Form       chatForm   = new Form("Сообщение");
    /**
     * Holds at most 120 characters; constraint 0 is TextField.ANY.
     */
    public TextField  inputField = new TextField("", "", 120, 0);
    public StringItem statusItem = new StringItem("", "");
    /**
     * Volatile because worker threads clear it while the UI thread reads it. While it is true, new
     * commands are ignored and open() spins.
     */
    public volatile boolean sending = false;

    public ChatScreen() {
        this.chatForm.append(this.inputField);
        this.chatForm.append(this.statusItem);
        this.chatForm.addCommand(this.exitCommand);
        this.chatForm.addCommand(this.sendCommand);
        this.chatForm.setCommandListener(this);
    }

    /**
     * Resets the status font to the system face in plain style at the configured size, and clears
     * the previous text before the form is shown.
     */
    public final void open(int mode) {
        this.statusItem.setFont(Font.getFont(0, 0, GameState.fontSize));
        this.chatMode = mode;
        this.inputField.setString("");
        GameState.gameCanvas.chatActive = true;
        GameState.display.setCurrent(this.chatForm);

        // Busy-waits, yielding the caller's thread, until a worker started by an earlier command
        // has finished, so the flag can be reused.
        while (this.sending) {
            Thread.yield();
        }

        // The flag is set before the worker starts, so a command that arrives before the worker
        // runs is dropped.
        this.sending = true;
        // action 3 neither sends nor exits; it only releases the sending flag
        Thread worker = new Thread() {
            public int act;

            {
                this.act = 3;
            }

            public final void run() {
                // The text is read before the field is overwritten with the placeholder. With
                // empty text nothing is sent, but the field is still cleared and mode 2 still
                // exits.
                if (this.act == 1) {
                    String text = inputField.getString();
                    inputField.setString("Отправка...");
                    if (!text.equals("")) {
                        // Flags.busy is false only around the reset and the send, and is set to
                        // true afterwards whatever it held before.
                        Flags.busy = false;
                        GameState.resetNetwork();
                        if (chatMode == 2) {
                            text = "ADMMESS " + text;
                        }

                        GameState.sendChat(text);
                        Flags.busy = true;
                    }

                    inputField.setString("");
                    if (chatMode == 2) {
                        exitChat();
                    }
                } else if (this.act == 2) {
                    inputField.setString("Выход...");
                    exitChat();
                }

                // Cleared last, after any exitChat(), so waiters cover the whole action.
                sending = false;
            }
        };
        worker.start();
    }

    /**
     * If the owner's "FromGame" option is "1", the owner exits; otherwise screen 58 is shown. In
     * both cases the chat flags are cleared and the game canvas becomes current.
     */
    public static void exitChat() {
        if (GameState.questData.owner.getOption("FromGame").equals("1")) {
            GameState.questData.owner.exit();
        } else {
            GameState.showScreen(58);
        }

        GameState.gameCanvas.chatActive = false;
        GameState.chatVisible = false;
        GameState.display.setCurrent(GameState.gameCanvas);
    }

    /**
     * Same display reset as exitChat(), but it ends the session instead of choosing a screen.
     */
    public static void hideChat() {
        GameState.endSession();
        GameState.gameCanvas.chatActive = false;
        GameState.chatVisible = false;
        GameState.display.setCurrent(GameState.gameCanvas);
    }

    /**
     * Each command starts one worker whose act code selects the branch in run(). A command that
     * arrives while sending is true is discarded, not queued.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Thread worker;
        if (command == this.sendCommand && !this.sending) {
            this.sending = true;
            worker = new Thread() {
                public int act;

                {
                    this.act = 1;
                }

                public final void run() {
                    if (this.act == 1) {
                        String text = inputField.getString();
                        inputField.setString("Отправка...");
                        if (!text.equals("")) {
                            Flags.busy = false;
                            GameState.resetNetwork();
                            if (chatMode == 2) {
                                text = "ADMMESS " + text;
                            }

                            GameState.sendChat(text);
                            Flags.busy = true;
                        }

                        inputField.setString("");
                        if (chatMode == 2) {
                            exitChat();
                        }
                    } else if (this.act == 2) {
                        inputField.setString("Выход...");
                        exitChat();
                    }

                    sending = false;
                }
            };
            worker.start();
        }

        // This worker shows the exit placeholder in the field, then calls exitChat().
        if (command == this.exitCommand && !this.sending) {
            this.sending = true;
            worker = new Thread() {
                public int act;

                {
                    this.act = 2;
                }

                public final void run() {
                    if (this.act == 1) {
                        String text = inputField.getString();
                        inputField.setString("Отправка...");
                        if (!text.equals("")) {
                            Flags.busy = false;
                            GameState.resetNetwork();
                            if (chatMode == 2) {
                                text = "ADMMESS " + text;
                            }

                            GameState.sendChat(text);
                            Flags.busy = true;
                        }

                        inputField.setString("");
                        if (chatMode == 2) {
                            exitChat();
                        }
                    } else if (this.act == 2) {
                        inputField.setString("Выход...");
                        exitChat();
                    }

                    sending = false;
                }
            };
            worker.start();
        }

    }
}
