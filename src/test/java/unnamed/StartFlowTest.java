package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StubServerRule.fire;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

/**
 * The start of the game as a new user goes through it: start menu, class choice, name and
 * password (native text box), registration, the world map; a second start from the cache; a
 * wrong password; an outdated client; leaving the game.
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
}
