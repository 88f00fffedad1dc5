/*
 * Full-screen text entry. open sets the title, the initial text and the menu option to report to,
 * then shows the box. OK and Cancel each run finish on a new thread, and finish restores the game
 * canvas and passes the text and a success flag to the menu's applyOption. The ready flag ignores
 * further commands until that worker ends; restoreScreen closes the menu and shows the canvas
 * without reporting.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputBox implements CommandListener {

  public final void finish(boolean success, String text) {
    GameClient.gameCanvas.skipPaint = false;
    GameClient.paused = false;
    GameClient.needRedraw = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
    // A negative targetId skips reporting; the constructor's default of 0 still reports.
    if(targetId >= 0) GameClient.mainMenu.menu.applyOption(targetId, targetParam, success, text);
    // When set in open, the menu state is reset after reporting.
    if(disconnectOnClose) GameClient.mainMenu.menu.resetState();
  }

  public static void restoreScreen() {
    GameClient.closeMenu();
    GameClient.gameCanvas.skipPaint = false;
    GameClient.paused = false;
    GameClient.needRedraw = false;
    GameClient.display.setCurrent(GameClient.gameCanvas);
  }

  public final void commandAction(Command cmd, Displayable d) {
    if(cmd == okCommand && ready) {
      ready = false;
      class ActionThread extends Thread {
        public int action;
        final TextInputBox f; { f = TextInputBox.this; action = 0; }

        public final void run() {
          if (action == 1) {
            String text = f.box.getString();
            f.box.setString("Отправка...");
            f.finish(true, text);
          } else if (action == 2) {
            String s = f.box.getString();
            f.box.setString("Выход...");
            f.finish(false, s);
          }
          // Re-arms the commands once finish has run.
          ready = true;
        }
      }
      ActionThread thread = new ActionThread();
      thread.action = 1;
      thread.start();
    }
    if(cmd == cancelCommand && ready) {
      ready = false;
      class ActionThread extends Thread {
        public int action;
        final TextInputBox f; { f = TextInputBox.this; action = 0; }
        public final void run() {
          if (action == 1) {
            String s = f.box.getString();
            f.box.setString("Отправка...");
            f.finish(true, s);
          } else if (action == 2) {
            String s = f.box.getString();
            f.box.setString("Выход...");
            f.finish(false, s);
          }
          ready = true;
        }
      }
      ActionThread thread = new ActionThread();
      // Cancel passes false together with the current text.
      thread.action = 2;
      thread.start();
    }
  }

  public TextInputBox() {
    cancelCommand = new Command("Отмена", 7, 1);
    okCommand = new Command("Отправить", 4, 1);
    // Up to 512 characters; constraint 0 is ANY.
    box = new TextBox("","",512,0);
    box.addCommand(okCommand);
    box.addCommand(cancelCommand);
    box.setCommandListener(this);
    ready = true;
    disconnectOnClose = false;
    targetId = 0;
    targetParam = 0;
  }

  public final void open(int targetId, String title, String initial, int desiredTargetId, int desiredTargetParam, boolean disconnectOnClose) {
    this.disconnectOnClose = disconnectOnClose;
    targetParam = desiredTargetParam;
    this.targetId = desiredTargetId;
    box.setTitle(title);
    box.setString(initial);
    GameClient.gameCanvas.skipPaint = true;
    GameClient.display.setCurrent(box);
    while (!ready) Thread.yield();
    ready = true;
  }

  public Command cancelCommand;
  public Command okCommand;
  public TextBox box;
  private boolean ready;

  private int targetId;
  private int targetParam;
  private boolean disconnectOnClose;
}
