/*
 * A chat input form. open shows it, and the send and exit commands each run their work on a new
 * thread, with the volatile busy flag allowing only one worker at a time. In mode 3 the text goes
 * to the battle thread through BattleScreen.statusText and dialogOpen, and the worker spins until
 * that flag is cleared. Other modes send the text through GameClient.fetchProfile, and mode 2
 * prefixes "ADMMESS ". close and closeForm both return the display to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MessageForm implements CommandListener  {

  public Command exitCommand;
  public Command sendCommand;
  public Form form;
  public TextField input;
  public StringItem status;
  /**
   * Volatile because the UI thread and the worker threads both read and write it.
   */
  public volatile boolean busy;

  public MessageForm() {
    mode = 1;
    // In MIDP, command type 7 is EXIT and type 4 is OK.
    exitCommand = new Command("Выйти", 7, 1);
    sendCommand = new Command("Сказать", 4, 1);
    form = new Form("Сообщение");
    // Up to 120 characters; constraint 0 is ANY.
    input = new TextField("", "", 120, 0);
    status = new StringItem("", "");
    busy = false;

    form.append(input);
    form.append(status);
    form.addCommand(sendCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);
  }

  public final void open(int i) {
    status.setFont(Font.getFont(0,0,GameClient.serverId));
    mode = i;
    input.setString("");

    GameClient.gameCanvas.skipPaint = true;
    GameClient.display.setCurrent(form);

    while(busy) Thread.yield();
    busy = true;
    class ActionThread extends Thread {
      public int action;

      final MessageForm owner;

      {
        owner = MessageForm.this;
        action = 0;
      }

      public final void run() {
        if (action == 1) {
          String anyText = owner.input.getString();
          owner.input.setString("Отправка...");
          if (!anyText.equals("")) {
            if (owner.mode == 3) {
              BattleScreen.statusText = anyText;
              BattleScreen.dialogOpen = true;
              // Released when the battle loop copies the text into its request, or when closeForm
              // clears the flag.
              while (BattleScreen.dialogOpen) {
                Thread.yield();
              }
            } else {
              Packet packet = new Packet();
              String messageText = anyText;
              if(owner.mode == 2) messageText = "ADMMESS "+anyText;
              GameClient.fetchProfile(messageText);
            }
          }
          owner.input.setString("");
          // Modes 2 and 3 close after sending, and other modes stay open for the next message.
          if(owner.mode == 2 || owner.mode == 3) owner.close();
        } else if (action == 2) {
          owner.input.setString("Выход...");
          owner.close();
        }
        owner.busy = false;
      }
    }
    ActionThread thread = new ActionThread();
    // Action 3 matches neither branch, so this thread only clears busy again.
    thread.action = 3;
    thread.start();
  }

  public final void close() {
    if (mode != 3) {
      // Outside mode 3, the FromGame menu value "1" resets the menu state; any other value shows
      // menu 58.
      if (GameClient.mainMenu.menu.getValue("FromGame").equals("1")) {
          GameClient.mainMenu.menu.resetState();
      } else
        GameClient.showMenu(58);
    }
    GameClient.gameCanvas.skipPaint = false;
    GameClient.paused = false;
    GameClient.needRedraw = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
  }

  public static void closeForm() {
    // Clearing dialogOpen also frees a worker waiting for the battle loop.
    BattleScreen.dialogOpen = false;
    GameClient.closeMenu();
    GameClient.gameCanvas.skipPaint = false;
    GameClient.paused = false;
    GameClient.needRedraw = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
  }

  public final void commandAction(Command cmd, Displayable d) {
    // Send is ignored while a worker runs.
    if ((cmd != sendCommand) || (busy)) { }
    else {
      busy = true;
      class ActionThread extends Thread {
        public int action;

        final MessageForm owner;

        {
          owner = MessageForm.this;
          action = 0;
        }

        public final void run() {
          if (action == 1) {
            String anyText1 = owner.input.getString();
            owner.input.setString("Отправка...");
            if (!anyText1.equals("")) {
              if (owner.mode == 3) {
                BattleScreen.statusText = anyText1;
                BattleScreen.dialogOpen = true;
                while (BattleScreen.dialogOpen) {
                  Thread.yield();
                }
              } else {
                Packet packet = new Packet();
                String messageText = anyText1;
                if(owner.mode == 2) messageText = "ADMMESS "+anyText1;
                GameClient.fetchProfile(messageText);
                // The reply's lines go to the log now; the next fetch waits until they are taken.
                BattleScreen2.takeChatLines();
              }
            }
            owner.input.setString("");
            if(owner.mode == 2 || owner.mode == 3) owner.close();
          } else if (action == 2) {
            owner.input.setString("Выход...");
            owner.close();
          }
          owner.busy = false;
        }
      }
      ActionThread thread = new ActionThread();
      thread.action = 1;
      thread.start();
    }


    // Exit is likewise ignored while busy.
    if ((cmd != exitCommand) || (busy)) { }
    else {

      busy = true;
      class ActionThread extends Thread {
        public int action;
        final MessageForm f;

        {
          f = MessageForm.this;
          action = 0;
        }

        public final void run() {
          if (action == 1) {
            String text = f.input.getString();
            f.input.setString("Отправка...");
            if (!text.equals("")) {
              if (f.mode == 3) {
                BattleScreen.statusText = text;
                BattleScreen.dialogOpen = true;
                while (BattleScreen.dialogOpen) {
                  Thread.yield();
                }
              } else {
                Packet packet1 = new Packet();
                String anyText2 = text;
                if(f.mode == 2) anyText2 = "ADMMESS "+text;
                GameClient.fetchProfile(anyText2);
              }
            }
            f.input.setString("");
            if(f.mode == 2 || f.mode == 3) f.close();

          } else if (action == 2) {
            f.input.setString("Выход...");
            f.close();
          }
          f.busy = false;
        }
      }
      ActionThread thread1 = new ActionThread();
      // Action 2 shows the exit text and closes the form.
      thread1.action = 2;
      thread1.start();
    }
  }

  /**
   * 1 by default; 2 adds the prefix; 3 routes the text into the battle request.
   */
  public int mode;
}
