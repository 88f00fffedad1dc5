/*
 * Chat entry form with a text field, a status line and send and exit commands. All network and
 * navigation work runs on short-lived ChatTask threads, so the command listener returns at once.
 * The volatile busy flag is claimed before a task starts and cleared when the task finishes, so a
 * press arriving while a task runs is ignored. When mode is 2, sent text gets an "ADMMESS " prefix
 * and the chat is left after sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatMessageScreen implements CommandListener {
	/**
	 * 2 selects the prefixed send that is followed by leaving the chat; open() sets it from its
	 * argument.
	 */
	public int                          mode = 1;
	public Command                  exitCommand = new Command("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0447\u0430\u0442\u0430", 7, 1);
	public Command                  sendCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", 4, 1);
	public Form                  form = new Form("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
	/**
	 * Holds at most 120 characters; constraint 0 is TextField.ANY, so any text is accepted.
	 */
	public TextField                  input = new TextField("", "", 120, 0);
	public StringItem                  status = new StringItem("", "");
	/**
	 * Volatile because the UI thread and the task threads both read and write it.
	 */
	public volatile boolean busy = false;

	public ChatMessageScreen() {
		form.append(this.input);
		form.append(this.status);
		form.addCommand(this.exitCommand);
		form.addCommand(this.sendCommand);
		form.setCommandListener(this);
	}

	public final void open(int p_mode) {
		this.status.setFont(Font.getFont(0, 0, GameMain.fontSize));
		this.mode = p_mode;
		this.input.setString("");
		GameMain.mainCanvas.chatActive = true;
		GameMain.display.setCurrent(this.form);
		// Waits until any running task clears busy before this call claims the flag.
		for (; this.busy; Thread.yield()) {
			;
		}
		this.busy = true;
		// Task mode 1 sends the typed text, mode 2 leaves the chat; any other mode only releases the busy flag
		class ChatTask extends Thread {
			private final ChatMessageScreen screen;
			public int mode = 0;

			{
				this.screen = ChatMessageScreen.this;
			}

			public final void run() {
				if (this.mode == 1) {
					String s = this.screen.input.getString();
					// Placeholder text shown during the send; it is replaced with an empty string
					// once the send returns.
					this.screen.input.setString("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430...");
					// Empty input skips the network entirely, but the field is still cleared and
					// mode 2 still leaves the chat.
					if (!s.equals("")) {
						// Map blocking is turned off for the duration of the send and turned back
						// on afterwards.
						GlobalMap.setBlocked(false, 8800074);
						GameMain.showWaitDialog(8800036);
						if (this.screen.mode == 2) {
							s = new StringBuffer().append("ADMMESS ").append(s).toString();
						}
						GameMain.sendChat(s);
						GlobalMap.setBlocked(true, 8800075);
					}
					this.screen.input.setString("");
					if (this.screen.mode == 2) {
						ChatMessageScreen.leaveChat();
					}
				} else if (this.mode == 2) {
					this.screen.input.setString("\u0412\u044b\u0445\u043e\u0434...");
					ChatMessageScreen.leaveChat();
				}
				this.screen.busy = false;
			}
		}
		ChatTask o = new ChatTask();
		Thread thread = o;
		// Mode 3 matches neither branch in run, so this task only clears the busy flag claimed
		// above.
		o.mode = 3;
		thread.start();
	}

	public static void leaveChat() {
		// Reopens the world menu when its "FromGame" value is "1", and shows town 58 otherwise.
		if (GameMain.worldScreen.menu.getString("FromGame").equals("1")) {
			GameMain.worldScreen.menu.reopen();
		} else {
			GameMain.showTown(58);
		}
		GameMain.mainCanvas.chatActive = false;
		GameMain.paused = false;
		GameMain.chatHidden = false;
		// Hands the display back from the form to the main canvas.
		GameMain.display.setCurrent(GameMain.mainCanvas);
	}

	/**
	 * Unlike leaveChat, this ends the battle state, leaves chatHidden and the menus as they are,
	 * and returns straight to the canvas.
	 */
	public static void closeToGame() {
		GameMain.endBattleCleanup();
		GameMain.mainCanvas.chatActive = false;
		GameMain.paused = false;
		GameMain.display.setCurrent(GameMain.mainCanvas);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// busy is tested and set on the UI thread before the task starts, so a second send press
		// cannot start a second task.
		if (command == this.sendCommand && !this.busy) {
			this.busy = true;
			class ChatTask extends Thread {
				private final ChatMessageScreen screen;
				public int mode = 0;

				{
					this.screen = ChatMessageScreen.this;
				}

				public final void run() {
					if (this.mode == 1) {
						String s = this.screen.input.getString();
						this.screen.input.setString("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430...");
						if (!s.equals("")) {
							GlobalMap.setBlocked(false, 8800074);
							GameMain.showWaitDialog(8800036);
							if (this.screen.mode == 2) {
								s = new StringBuffer().append("ADMMESS ").append(s).toString();
							}
							GameMain.sendChat(s);
							GlobalMap.setBlocked(true, 8800075);
						}
						this.screen.input.setString("");
						if (this.screen.mode == 2) {
							ChatMessageScreen.leaveChat();
						}
					} else if (this.mode == 2) {
						this.screen.input.setString("\u0412\u044b\u0445\u043e\u0434...");
						ChatMessageScreen.leaveChat();
					}
					this.screen.busy = false;
				}
			}
			ChatTask o = new ChatTask();
			Thread thread = o;
			o.mode = 1;
			thread.start();
		}
		if (command == this.exitCommand && !this.busy) {
			this.busy = true;
			class ChatTask extends Thread {
				private final ChatMessageScreen screen;
				public int mode = 0;

				{
					this.screen = ChatMessageScreen.this;
				}

				public final void run() {
					if (this.mode == 1) {
						String s = this.screen.input.getString();
						this.screen.input.setString("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430...");
						if (!s.equals("")) {
							GlobalMap.setBlocked(false, 8800074);
							GameMain.showWaitDialog(8800036);
							if (this.screen.mode == 2) {
								s = new StringBuffer().append("ADMMESS ").append(s).toString();
							}
							GameMain.sendChat(s);
							GlobalMap.setBlocked(true, 8800075);
						}
						this.screen.input.setString("");
						if (this.screen.mode == 2) {
							ChatMessageScreen.leaveChat();
						}
					} else if (this.mode == 2) {
						this.screen.input.setString("\u0412\u044b\u0445\u043e\u0434...");
						ChatMessageScreen.leaveChat();
					}
					this.screen.busy = false;
				}
			}
			ChatTask o = new ChatTask();
			Thread thread = o;
			// Mode 2 shows an exit placeholder in the field, then leaves the chat.
			o.mode = 2;
			thread.start();
		}
	}
}
