/*
 * Boots a MIDP game. The MIDlet first wires itself into GameClient's static display and midlet
 * fields, then builds the main canvas once. Unless GameClient.offline is set, it shows a
 * form-driven startup flow from the inner GPRS class. That flow moves one shared Form through a
 * notice, a welcome screen, a settings editor, a storage warning and a resolution question, and
 * each step replaces the form's text and commands. Settings chosen on the form are written into
 * GameClient statics and saved, and then a storage check and a display check decide whether the
 * game loop canvas starts at once or another question comes first.
 */
package Base;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameClient;
import unnamed.GameLoopCanvas;
import unnamed.MainCanvas;
import unnamed.OffscreenBuffer;
import unnamed.Profiler;

public class FeastOfWar
	extends MIDlet
{
	/**
	 * Device platform, profiles and configuration as reported by system properties; each stays
	 * null if the property is missing or reading it throws.
	 */
	public static String platform;
	public static String profiles;
	public static String configuration;
	
	/**
	 * Runs before startApp, so GameClient.display and GameClient.midlet are already set when
	 * MainCanvas or GPRS is built.
	 */
	public FeastOfWar(){
		
		GameClient.display	= Display.getDisplay(this);
		GameClient.midlet	= this;
	}

	/**
	 * Created only on the first startApp when not offline; building it is enough to put the
	 * message form on screen.
	 */
	public static GPRS gprs;

	public void startApp(){
		
		try
		{
			// Each property is read once to test for null and again to store it, so a missing
			// property leaves the earlier value in place.
			if (System.getProperty("microedition.platform") != null)platform=System.getProperty("microedition.platform");
			if (System.getProperty("microedition.profiles") != null)profiles=System.getProperty("microedition.profiles");
			if (System.getProperty("microedition.configuration") != null)configuration=System.getProperty("microedition.configuration");
		}catch(Exception e){};
		try
		{
			String dummy = this.getAppProperty("not-android-flag");
		}catch(Exception e) {};
				
		// startApp runs again on every resume: the canvas is built once, and a resume only unpauses it.
		if(GameClient.gameCanvas != null)
		{
			GameClient.gameCanvas.paused = false;
			return;
		}
		GameClient.gameCanvas	= new MainCanvas();
		// An online start leaves the canvas paused until the form flow starts the game loop, while
		// an offline start unpauses it at once.
		if(!GameClient.offline) gprs = new GPRS();
		else GameClient.gameCanvas.paused = false;
	}

	public void pauseApp(){
		
		// Paired with the resume branch in startApp, which clears this flag again.
		GameClient.gameCanvas.paused = true;
	}

	public void destroyApp(boolean unconditional){
		GameClient.offline = false;
	}

	/**
	 * The loop is stopped before the socket is closed. Any failure on close, including a null
	 * socket, is swallowed so that notifyDestroyed is still reached.
	 */
	public void quit(){
		
		((GameLoopCanvas)GameClient.gameCanvas).stop();
		try{
			((Connection)GameClient.socket).close();
		}
		catch (Exception e){}
		
		notifyDestroyed();
	}

	/**
	 * Drives the startup dialogs on a single Form. As the CommandListener it dispatches on command
	 * identity, so each Command object stands for one step of the flow.
	 */
	public class GPRS
		implements CommandListener
	{
		public Command exitCommand;
		public Command startCommand;
		public Command saveCommand;
		public Command declineCommand;
		public Command acceptCommand;
		public Command nextCommand;
		public Command ignoreCommand;

		public Command playCommand = new Command("ИГРАТЬ", Command.EXIT, 1);
		public Command settingsCommand = new Command("Настройки", Command.OK, 1);

		public StringItem messageText;
		public Form messageForm;

		// commands are ignored while one is still being handled
		public boolean busy;
		public ChoiceGroup cursorGroup;
		public ChoiceGroup menuSizeGroup;
		public ChoiceGroup heroesGroup;
		public ChoiceGroup decorationsGroup;
		public ChoiceGroup monstersGroup;
		public ChoiceGroup landscapeGroup;
		public ChoiceGroup cacheModeGroup;
		public ChoiceGroup graphicsMemoryGroup;
		public ChoiceGroup splashGroup;
		
		{
			// Starts true so the first command is accepted; commandAction clears it while a branch
			// runs and sets it again afterwards.
			busy = true;
			// The groups are created empty here and filled by showSettings; type 1 is
			// Choice.EXCLUSIVE, so each group holds exactly one selection.
			cursorGroup = new ChoiceGroup("Курсор в бою:", 1);
			menuSizeGroup = new ChoiceGroup("Размер меню:", 1);
			heroesGroup = new ChoiceGroup("Герои:", 1);
			decorationsGroup = new ChoiceGroup("Декорации:", 1);
			monstersGroup = new ChoiceGroup("Монстры:", 1);
			landscapeGroup = new ChoiceGroup("Ландшафт:", 1);
			cacheModeGroup = new ChoiceGroup("Тип кеширования (установите второй вариант, если телефон загружает графику при каждом новом запуске игры):", 1);
			graphicsMemoryGroup = new ChoiceGroup("Использовать графическую память:", 1);
			splashGroup = new ChoiceGroup("Рисовать заставку:", 1);
			
			messageText = new StringItem("Внимание!\n","ПОСЛЕДНИЙ ПРЕДЕЛ\nwww.game.example"+"\n"+
					"Начав игру, вы автоматически подтверждаете своё согласие с пользовательским соглашением игры и её правилами. "+
					"Ознакомиться с пользовательским соглашением и правилами можно по адресу http://www.game.example/rules.html"+"\n"+
					"Для игры необходимо постоянное подключение к интернету.");
			
			// Several commands share a label or a type, so only object identity tells them apart
			// in commandAction.
			exitCommand = new Command("Exit", Command.EXIT, 1);
			startCommand = new Command("Oк", Command.OK, 1);
			declineCommand = new Command("Нет", Command.ITEM, 1);
			acceptCommand = new Command("Да", Command.BACK, 1);
			nextCommand = new Command("Далее", Command.EXIT, 1);
			ignoreCommand = new Command("Игнор", Command.OK, 1);
			saveCommand = new Command("Oк", Command.OK, 1);
			
			// The initializer ends by making this form current, so constructing a GPRS takes over
			// the screen without any further call.
			messageForm = new Form("Сообщение");
			messageForm.append(messageText);
			messageForm.addCommand(exitCommand);
			messageForm.addCommand(startCommand);
			messageForm.setCommandListener(this);
			GameClient.display.setCurrent(messageForm);
		}
		
		/**
		 * Returns the form to just the message item with no commands, so each step only sets the
		 * text and adds its own commands. MIDP ignores removal of a command the form does not
		 * hold, so all nine are removed unconditionally.
		 */
		public final void resetForm()
		{
			messageForm.deleteAll();
			
			messageForm.removeCommand(exitCommand);
			messageForm.removeCommand(startCommand);
			messageForm.removeCommand(saveCommand);
			messageForm.removeCommand(declineCommand);
			messageForm.removeCommand(acceptCommand);
			messageForm.removeCommand(nextCommand);
			messageForm.removeCommand(ignoreCommand);
			messageForm.removeCommand(playCommand);
			messageForm.removeCommand(settingsCommand);
			
			messageForm.append(messageText);
		}
		
		/**
		 * Clamps the canvas size, loads saved settings and pre-selects each group from the
		 * matching GameClient field, then offers only saveCommand.
		 */
		public final void showSettings()
		{
			resetForm();
			
			Profiler.restart();
			GameClient.debugMode = false;
			GameClient.serverId = 8;
			GameClient.canvasWidth = GameClient.gameCanvas.getWidth();
			GameClient.canvasHeight = GameClient.gameCanvas.getHeight();
			// Each dimension is clamped to 116..640. For example, a 100 x 800 canvas becomes 116 x
			// 640, and the view and viewport take the clamped size.
			if(GameClient.canvasWidth < 116) GameClient.canvasWidth = 116;
			if(GameClient.canvasWidth > 640) GameClient.canvasWidth = 640;
			if(GameClient.canvasHeight < 116) GameClient.canvasHeight = 116;
			if(GameClient.canvasHeight > 640) GameClient.canvasHeight = 640;
			
			GameClient.viewWidth = GameClient.canvasWidth;
			GameClient.viewHeight = GameClient.canvasHeight;
			GameClient.viewport.width  = GameClient.viewWidth ;
			GameClient.viewport.height = GameClient.viewHeight;
			Profiler.logElapsed("setSettings start");
			// Must come before the flags below, since each group's preselection reads a GameClient
			// field that loadSettings fills.
			GameClient.loadSettings();
			Profiler.logElapsed("setSettings Com.LoadMainData");
			messageForm.deleteAll();
			
			messageForm.removeCommand(exitCommand);
			messageForm.removeCommand(startCommand);
			Profiler.logElapsed("setSettings remove");
			messageForm.append(new StringItem("НАСТРОЙКИ",
				"Если игра не идет на максимальных настройках, попробуйте уменьшить значения некоторых из параметров."));
			Profiler.logElapsed("setSettings append first");
			menuSizeGroup.append("Стандартное", null);
			menuSizeGroup.append("Крупное (для тачей)", null);
			menuSizeGroup.append("По высоте экрана", null);
			boolean[] menuSizeFlags = new boolean[] {false, false, false};
			// The stored value is used directly as an index, so it must be 0..2 here; any value
			// outside a group's range throws ArrayIndexOutOfBoundsException, and the same holds
			// for every group below.
			menuSizeFlags[GameClient.gameMode] = true;
			menuSizeGroup.setSelectedFlags(menuSizeFlags);
			messageForm.append(menuSizeGroup);
			cursorGroup.append("Смещенный", null);
			cursorGroup.append("Без смещения", null);
			boolean[] cursorFlags = new boolean[] {false, false};
			cursorFlags[GameClient.viewMode] = true;
			cursorGroup.setSelectedFlags(cursorFlags);
			messageForm.append(cursorGroup);
			heroesGroup.append("(МАХ) Вся графика героев", null);
			heroesGroup.append("Без ударов", null);
			heroesGroup.append("Без скакунов", null);
			heroesGroup.append("Без ск и уд", null);
			heroesGroup.append("Без М-Ж ск и уд", null);
			heroesGroup.append("(МИН) Без анимаций", null);
			boolean[] heroesFlags = new boolean[] {false, false, false, false, false, false};
			heroesFlags[GameClient.volume] = true;
			heroesGroup.setSelectedFlags(heroesFlags);
			messageForm.append(heroesGroup);
			decorationsGroup.append("Максимум", null);
			decorationsGroup.append("Средне", null);
			boolean[] decorationsFlags = new boolean[] {false, false};
			decorationsFlags[GameClient.mapType] = true;
			decorationsGroup.setSelectedFlags(decorationsFlags);
			messageForm.append(decorationsGroup);
			monstersGroup.append("Максимум", null);
			monstersGroup.append("Средне", null);
			boolean[] monstersFlags = new boolean[] {false, false};
			monstersFlags[GameClient.speed] = true;
			monstersGroup.setSelectedFlags(monstersFlags);
			messageForm.append(monstersGroup);
			landscapeGroup.append("Максимум", null);
			landscapeGroup.append("Средне", null);
			boolean[] landscapeFlags = new boolean[] {false, false};
			landscapeFlags[GameClient.weather] = true;
			landscapeGroup.setSelectedFlags(landscapeFlags);
			messageForm.append(landscapeGroup);
			cacheModeGroup.append("Аппарат решает о кеше", null);
			cacheModeGroup.append("Кеш будет всегда", null);
			cacheModeGroup.append("Без кеша", null);
			boolean[] cacheModeFlags = new boolean[] {false, false, false};
			// Cache mode is kept 1-based in languageId, so values 1, 2 and 3 select entries 0, 1
			// and 2, the reverse of the +1 applied on save.
			cacheModeFlags[GameClient.languageId - 1] = true;
			cacheModeGroup.setSelectedFlags(cacheModeFlags);
			messageForm.append(cacheModeGroup);
			graphicsMemoryGroup.append("ДА (быстрота важнее)", null);
			graphicsMemoryGroup.append("НЕТ (память важнее)", null);
			boolean[] graphicsMemoryFlags = new boolean[] {false, false};
			// The first graphics-memory entry means yes, so inBattle true selects entry 1 (no).
			// The splash group maps the other way, with musicOn true selecting entry 0.
			graphicsMemoryFlags[GameClient.inBattle ? 1 : 0] = true;
			graphicsMemoryGroup.setSelectedFlags(graphicsMemoryFlags);
			messageForm.append(graphicsMemoryGroup);
			splashGroup.append("ДА (больше памяти)", null);
			splashGroup.append("НЕТ (меньше памяти)", null);
			boolean[] splashFlags = new boolean[] {false, false};
			splashFlags[GameClient.musicOn ? 0 : 1] = true;
			splashGroup.setSelectedFlags(splashFlags);
			messageForm.append(splashGroup);
			
			Profiler.logElapsed("setSettings append other");
			messageForm.addCommand(saveCommand);
			Profiler.logElapsed("setSettings addCommand");
		}
		
		/**
		 * Each branch either rewires the form or starts the game, and busy makes any overlapping
		 * call return at once until the current branch finishes.
		 */
		public void commandAction(Command command, Displayable d){
			
			if (!busy) return;
			busy = false;
			
			if (command == exitCommand)
			{
				GameClient.midlet.notifyDestroyed();
			}
			else if (command == startCommand)
			{
				resetForm();
				messageText.setText("Приветствую тебя в Последнем Пределе! \n"+
						"Это ролевая онлайн игра для телефона, планшета, и компьютера.\n"+
						"Сайт игры www.game.example\n"+
						"Советы и подсказки на форуме forum.game.example\n"+
						"Для начала игры выбери ИГРАТЬ\n"+
						"Если игра не запускается, выбери НАСТРОЙКИ\n"+
						"Ярость и Удача!");
				messageForm.addCommand(playCommand);
				messageForm.addCommand(settingsCommand);
			}
			else if (command == playCommand)
			{
				checkStorageAndStart();
			}
			else if (command == settingsCommand)
			{
				showSettings();
			}
			else if (command == saveCommand)
			{
				GameClient.offline = true;
				
				// debugMode is raised when any of the four graphics levels differs from its value
				// before editing. Cursor, menu size, cache and the two yes/no groups do not affect
				// it.
				if (GameClient.volume != heroesGroup.getSelectedIndex())
				{
					GameClient.debugMode = true;
				}
				if (GameClient.mapType != decorationsGroup.getSelectedIndex())
				{
					GameClient.debugMode = true;
				}
				if (GameClient.speed != monstersGroup.getSelectedIndex())
				{
					GameClient.debugMode = true;
				}
				if (GameClient.weather != landscapeGroup.getSelectedIndex())
				{
					GameClient.debugMode = true;
				}
				
				GameClient.volume = heroesGroup.getSelectedIndex();
				GameClient.mapType = decorationsGroup.getSelectedIndex();
				GameClient.speed = monstersGroup.getSelectedIndex();
				GameClient.weather = landscapeGroup.getSelectedIndex();
				GameClient.difficulty = 0;
				// Stored back 1-based: picking the second cache entry (index 1) gives languageId
				// 2, a mode that checkStorageAndStart does not measure.
				GameClient.languageId = cacheModeGroup.getSelectedIndex() + 1;
				GameClient.inBattle          = graphicsMemoryGroup.getSelectedIndex()==1;
				GameClient.musicOn 			 = splashGroup.getSelectedIndex()==0;
				GameClient.gameMode        	 = menuSizeGroup.getSelectedIndex();
				GameClient.viewMode        	 = cursorGroup.getSelectedIndex();
				// Settings are saved before the storage check, so the chosen values persist even
				// if the player then stops at a warning.
				GameClient.saveSettings(GameClient.dayCounter);
				
				checkStorageAndStart();
			}
			else if (command == acceptCommand)
			{
				// Accept keeps the saved resolution, leaving the view, viewport and offscreen
				// buffer as they are before the game starts.
				GameClient.effects.start(0);
				// start the game
				((GameLoopCanvas)GameClient.gameCanvas).start(GameClient.display);
			}
			else if (command == declineCommand)
			{
				// Decline rebuilds the view, the viewport and the offscreen buffer from
				// canvasWidth and canvasHeight before starting.
				GameClient.viewWidth = GameClient.canvasWidth;
				GameClient.viewHeight = GameClient.canvasHeight;
				GameClient.viewport.width  = GameClient.viewWidth ;
				GameClient.viewport.height = GameClient.viewHeight;
				OffscreenBuffer.createBuffer(GameClient.viewport.width, GameClient.viewport.height);
				GameClient.effects.start(0);
				// start the game
				((GameLoopCanvas)GameClient.gameCanvas).start(GameClient.display);
			}
			else if (command == ignoreCommand)
			{
				// Ignore switches to cache mode 2, which the storage check skips, and moves
				// straight on to the display check.
				GameClient.languageId = 2;
				tryStartGame(); // next
			}
			else if (command == nextCommand)
			{
				// Next keeps the current cache mode and moves on to the display check.
				tryStartGame();
			}
			
			// Reached after every branch, including those that start the game loop.
			busy = true;
		}
		/**
		 * Starts the game when initDisplay succeeds. Otherwise it asks whether to keep the saved
		 * resolution (Да) or use the current screen size (Нет).
		 */
		private void tryStartGame()
		{
			// When initDisplay returns false, the same form is reused for a yes/no question that
			// is answered through acceptCommand or declineCommand in commandAction.
			if (GameClient.initDisplay())
			{
				// start the game
				GameClient.effects.start(0);
				((GameLoopCanvas)GameClient.gameCanvas).start(GameClient.display);
			}
			else
			{
				resetForm();
				messageText.setText("Сохраненное разрешение игры отличается от реального размера экрана. "+
						"Применить сохраненное разрешение? (нажмите НЕТ, если вы повернули телефон набок - с горизонтальной ориентации на вертикальную, или наоборот)");
				messageForm.addCommand(acceptCommand);
				messageForm.addCommand(declineCommand);
			}
		}
		/**
		 * Only cache mode 1 is measured; every other mode goes straight to tryStartGame.
		 */
		private void checkStorageAndStart(){
			
			boolean    lowStorage = false;
			switch (GameClient.languageId)
			{
				case 1:
					try{
						// For example, 100000 bytes used plus 300000 available gives 400000, which
						// is under 512000, so the warning is shown. A RecordStoreException leaves
						// lowStorage false, and the game proceeds as if space were sufficient.
						RecordStore store = GameClient.openStore(GameClient.getStoreName(), true);
						// total storage the device allows is below 512000 bytes
						if (store.getSize() + store.getSizeAvailable() < 512000)
						{
							lowStorage = true;
						}
						GameClient.closeStore(store);
					}
					catch (RecordStoreException e)
					{
					}
					break;
				default:
					break;
			}
			if (lowStorage)
			{
				resetForm();
				messageText.setText("Установлено, что объём данных, которые ваш аппарат позволяет сохранять, меньше чем требуется приложению, поэтому кеширование данных производиться "+
						"НЕ БУДЕТ. "+
						"Возможно, ваш телефон неверно определил доступный объем памяти. Если Вы считаете, что Ваш телефон по техническим характеристикам способен хранить более 1 мегабайта информации, "+
						"нажмите пункт \"Игнор\", и тогда игра будет игнорировать нехватку места. Но имейте ввиду, что такой клиент может вести себя некорректно в случае нехватки памяти, "+
						"поэтому при появлении ошибок сразу же выключите кеширование.");
				// Returning here leaves the next step to commandAction, through ignoreCommand or
				// nextCommand.
				messageForm.addCommand(ignoreCommand);
				messageForm.addCommand(nextCommand);
				return;
			}
			tryStartGame();
		}
	}
}
