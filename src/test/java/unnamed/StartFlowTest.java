package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StubServerRule.fire;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

import Base.FeastOfWar;

/**
 * The start of the game as a new user goes through it: start menu, class choice, name and
 * password (native text box), registration, the world map; a second start from the cache; a
 * wrong password; an outdated client; leaving the game. Before all that, the MIDlet's own forms
 * (FeastOfWar.GPRS): start, settings, the storage warning and the saved-resolution prompt.
 */
public class StartFlowTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /** Fires on row 0 (name) or 1 (password) of screen 3/30 and sends the text from the TextBox. */
    private static void enter(int row, String text) {
        fire(row);
        assertTrue(GameClient.gameCanvas.skipPaint);  // the native TextBox is up
        // What the box's "Отправить" thread runs.
        GameClient.menuScreen.finish(true, text);
    }

    private static void logIn(String name, String password) {
        enter(0, name);
        enter(1, password);
        fire(2);
    }

    /** A new launch (no canvas, no flag of the last run): FeastOfWar.startApp, then Ок on its start form. */
    private static FeastOfWar.GPRS launch() {
        if (GameClient.gameCanvas != null) {
            GameClient.gameCanvas.stop();             // the last run's canvas thread
        }
        GameClient.gameCanvas = null;
        GameClient.offline = false;
        GameClient.midlet.startApp();
        command(FeastOfWar.gprs.startCommand);
        return FeastOfWar.gprs;
    }

    /** A command of the MIDlet's form, as LCDUI hands it to the form's listener. */
    private static void command(Command command) {
        FeastOfWar.gprs.commandAction(command, FeastOfWar.gprs.messageForm);
    }

    @Test
    public void theSettingsFormSavesTheChoiceAndTheNextStartShowsIt() {
        FeastOfWar.GPRS form = launch();
        command(form.settingsCommand);                // Настройки
        form.heroesGroup.setSelectedIndex(3, true);   // Без ск и уд
        form.cacheModeGroup.setSelectedIndex(1, true); // Кеш будет всегда
        command(form.saveCommand);                    // Ок: the record, then the game
        assertTrue(GameClient.gameCanvas.running);
        GameClient.volume = 0;
        GameClient.languageId = 1;

        form = launch();
        command(form.settingsCommand);
        assertEquals(3, form.heroesGroup.getSelectedIndex());
        assertEquals(1, form.cacheModeGroup.getSelectedIndex());
    }

    @Test
    public void aSmallRecordStoreWarnsAndIgnorForcesTheCacheWhileDaleeLeavesItOff() {
        RecordStoreManager old = StubServerRule.emulator.getRecordStoreManager();
        StubServerRule.emulator.setRecordStoreManager(new WorldRulesTest.SmallStore());
        try {
            GameClient.languageId = 1;                // Аппарат решает о кеше
            FeastOfWar.GPRS form = launch();
            command(form.playCommand);                // ИГРАТЬ
            assertTrue(form.messageText.getText().startsWith("Установлено, что объём данных"));
            assertFalse(GameClient.gameCanvas.running);
            command(form.ignoreCommand);              // Игнор
            assertTrue(GameClient.gameCanvas.running);
            assertTrue(GameClient.cacheEnabled);

            GameClient.languageId = 1;
            form = launch();
            command(form.playCommand);
            command(form.nextCommand);                // Далее
            assertTrue(GameClient.gameCanvas.running);
            assertFalse(GameClient.cacheEnabled);
        } finally {
            StubServerRule.emulator.setRecordStoreManager(old);
        }
    }

    @Test
    public void aSavedSizeAboveTheScreenAsksAndDaKeepsItWhileNetTakesTheScreens() {
        GameClient.viewWidth = 640;
        GameClient.viewHeight = 640;
        GameClient.languageId = 2;                    // no storage check
        GameClient.saveSettings(3);
        FeastOfWar.GPRS form = launch();
        command(form.playCommand);
        assertTrue(form.messageText.getText().startsWith("Сохраненное разрешение"));
        assertFalse(GameClient.gameCanvas.running);
        command(form.acceptCommand);                  // Да
        assertTrue(GameClient.gameCanvas.running);
        assertEquals(640, OffscreenBuffer.width);

        form = launch();
        command(form.playCommand);
        command(form.declineCommand);                 // Нет
        assertTrue(GameClient.gameCanvas.running);
        assertTrue(GameClient.canvasWidth < 640);
        assertEquals(GameClient.canvasWidth, OffscreenBuffer.width);
    }

    @Test
    public void autoLoginPutsTheHeroOnTheMapAtTheNextStart() {
        StubServerRule.logIn();
        GameClient.gameCanvas.setKeyHandler.onSoftLeft();
        fire(5);                                      // НАСТРОЙКИ
        fire(10);                                     // Авто-вход
        fire(0);                                      // Да
        StubServerRule.stopClient();
        GameClient.accountName = "";
        GameClient.autoReconnect = false;
        GameClient.savedToken = null;

        StubServerRule.startClient();                 // both come back from the settings record
        assertSame(GameClient.battleScreen, GameClient.gameCanvas.pendingScreen);
        assertSame(GameClient.battleScreen, GameClient.gameCanvas.setKeyHandler);
        assertEquals("test", GameClient.battlefield.name);
    }

    @Test
    public void startConnectsLoadsTheDataAndOpensTheStartMenu() {
        StubServerRule.startClient();
        assertEquals(1, GameClient.mainMenu.currentMenu);
        // ClassMenu lists characters up to slot 13.
        assertEquals(14, GameClient.characters.length);
        assertTrue(GameClient.lands.length > 0);
    }

    @Test
    public void newGameRegistersTheChosenClassAndPutsTheHeroOnTheMap() {
        StubServerRule.startClient();
        fire(0);                                      // "Начать игру"
        assertEquals(2, GameClient.mainMenu.currentMenu);
        fire(1);                                      // the second class: slot 10
        assertEquals(3, GameClient.mainMenu.currentMenu);
        logIn("hero", "secret");                      // "Создать героя"
        assertSame(GameClient.battleScreen, GameClient.gameCanvas.pendingScreen);
        assertEquals("hero", GameClient.battlefield.name);
        assertEquals(10, GameClient.battlefield.stance);
        assertTrue(GameClient.battlefield.posX > 0 && GameClient.battlefield.posX < GameClient.worldMap.pixelWidth);
    }

    @Test
    public void secondStartUsesTheCachedDataAndLogsInUnderTheSavedName() throws Exception {
        StubServerRule.startClient();
        fire(1);                                      // "Продолжить игру"
        logIn("test", "test");
        StubServerRule.stopClient();
        // Mark the cached constants (record 4: reply code, then startPositions [n][x][y]).
        RecordStore store = RecordStore.openRecordStore(GameClient.getStoreName(), false);
        byte[] constants = store.getRecord(4);
        constants[11] = 42;
        store.setRecord(4, constants, 0, constants.length);
        store.closeRecordStore();
        GameClient.playerName = "";
        GameClient.accountName = "";

        StubServerRule.startClient();
        assertEquals(42, GameClient.startPositions[0] & 0xff);
        fire(1);
        assertEquals("test", GameClient.playerName);  // read back from the settings record
        enter(1, "test");
        fire(2);                                      // "Войти"
        assertSame(GameClient.battleScreen, GameClient.gameCanvas.pendingScreen);
        assertEquals("test", GameClient.battlefield.name);
    }

    @Test
    public void wrongPasswordIsRefusedWithThePasswordScreen() {
        StubServerRule.startClient();
        fire(1);
        logIn("test", "wrong");
        assertEquals(1100002, GameClient.lastResultCode);
        assertEquals(30, GameClient.mainMenu.currentMenu);
        assertSame(GameClient.mainMenu, GameClient.gameCanvas.setKeyHandler);
    }

    @Test
    public void anOutdatedClientIsToldSoAndItsOkEndsTheGame() {
        System.setProperty("stub.outdated", "true");
        StubServerRule.startClient();
        assertTrue(GameClient.outdated);
        assertEquals(14, GameClient.mainMenu.currentMenu);
        assertEquals(21, GameClient.mainMenu.pendingTarget);
        GameClient.mainMenu.onFire();                 // Ок
        assertEquals(2, GameClient.effects.phase);
        assertSame(GameClient.effects, GameClient.gameCanvas.keyHandlerNext);
    }

    @Test
    public void leavingFromTheStartMenuAsksThenShowsTheCover() {
        StubServerRule.startClient();
        fire(2);                                      // Завершить игру
        assertEquals(18, GameClient.mainMenu.currentMenu);
        fire(0);                                      // Да: 1408000
        assertSame(GameClient.effects, GameClient.gameCanvas.setKeyHandler);
        assertEquals(3, GameClient.effects.phase);
        assertTrue(GameClient.effects.timing);
    }

    @Test
    public void leavingFromTheGameEndsTheMidlet() {
        StubServerRule.logIn();
        GameClient.gameCanvas.setKeyHandler.onSoftLeft();
        fire(5);                                      // НАСТРОЙКИ
        fire(12);                                     // Выход из игры
        fire(0);                                      // Да: 1408000
        assertEquals(3, GameClient.effects.phase);
        assertNotNull(MIDletBridge.getMIDletContext(GameClient.midlet));
        GameClient.effects.onFire();                  // past the cover: FeastOfWar.quit
        assertNull(MIDletBridge.getMIDletContext(GameClient.midlet));
    }
}
