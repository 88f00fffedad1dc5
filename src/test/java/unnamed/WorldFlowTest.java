package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StubServerRule.fire;
import static unnamed.StubServerRule.logIn;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

import stubserver.StubServer;

/**
 * The world map as a new user meets it after the login, against the stand-in server: walking,
 * the map poll, the in-game menu tree, skills, the crystal shop, chat and another hero's card.
 * Keys go to the handler the canvas has (GameClient.gameCanvas.setKeyHandler); frames()
 * plays what MainCanvas runs for the map each frame.
 */
public class WorldFlowTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static KeyHandler keys() {
        return GameClient.gameCanvas.setKeyHandler;
    }

    /** Runs the map frames for ms, or until done holds; returns whether it held. */
    private static boolean frames(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            OffscreenBuffer.tick();
            GameClient.battleScreen.update();
            GameClient.battleScreen.tick();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(15);
        }
        return false;
    }

    private static List<String> rows() throws Exception {
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("rows");
        f.setAccessible(true);
        return Arrays.asList((String[]) f.get(GameClient.mainMenu));
    }

    @Test
    public void theHeroWalksByKeysAndByTapAndTheViewFollowsHim() throws Exception {
        logIn();
        Strategy hero = GameClient.battlefield;
        int x = hero.posX;
        keys().onRight();
        frames(600, null);
        keys().onRightReleased();
        assertTrue(hero.posX > x);
        frames(50, null);
        assertEquals(hero.posX - GameClient.viewport.width / 2, GameClient.viewport.x);
        // The reset every request ends with queues no tap at the last release point.
        GameClient.gameCanvas.pointerReleased(0, 0);
        GameClient.gameCanvas.resetInputFlags();
        assertFalse(GameClient.gameCanvas.selectPending);
        int y = hero.posY;
        // A tap below the hero: he walks there and stops.
        keys().setSize(GameClient.viewport.width / 2, GameClient.viewport.height / 2 + 60);
        keys().onSelect(GameClient.viewport.width / 2, GameClient.viewport.height / 2 + 60);
        assertTrue(frames(4000, () -> hero.posY >= y + 55 && hero.facing >= 8));
    }

    @Test
    public void thePatrollingMobWalksItsRoute() throws Exception {
        logIn();
        Enemy robber = GameClient.unitList.units[1];
        int x = robber.posX;
        assertTrue(frames(6000, () -> robber.posX != x));
    }

    @Test
    public void theAggressiveMobStartsAFightWhenTheHeroComesClose() throws Exception {
        logIn();
        Enemy bear = GameClient.unitList.units[2];
        assertTrue(bear.aggressive);
        GameClient.battlefield.setPosition(bear.posX - 30, bear.posY);
        assertTrue(frames(2000, () -> Balance.current() != null));
        assertSame(GameClient.battleState, GameClient.gameCanvas.setKeyHandler);
    }

    @Test
    public void thePollSendsTheHeroPathAndBringsTheServersNoticeAndHeroes() throws Exception {
        logIn();
        assertTrue(frames(4000, () -> "Добро пожаловать в Предел, test!".equals(GameClient.battleScreen.messageText)));
        assertEquals(50, GameClient.battlefield.crystals);
        assertEquals("Страж", ((NetworkThread.MapPlayer) NetworkThread.players.elementAt(0)).name);
        keys().onDown();
        frames(500, null);
        keys().onDownReleased();
        Strategy hero = GameClient.battlefield;
        assertTrue(frames(3000, () -> Arrays.equals(new int[] {hero.posX, hero.posY}, StubServer.heroPosition("test"))));
    }

    @Test
    public void theGameMenuOpensFromTheMapAndBackClimbsToTheMap() throws Exception {
        logIn();
        keys().onSoftLeft();
        assertEquals(0, GameClient.mainMenu.currentMenu);
        fire(5);                                      // НАСТРОЙКИ
        assertEquals(71, GameClient.mainMenu.currentMenu);
        fire(0);                                      // Помощь
        assertEquals(19, GameClient.mainMenu.currentMenu);
        keys().onSoftRight();
        assertEquals(71, GameClient.mainMenu.currentMenu);
        keys().onSoftRight();
        assertEquals(0, GameClient.mainMenu.currentMenu);
        fire(0);                                      // МИР
        assertEquals(36, GameClient.mainMenu.currentMenu);
        keys().onSoftRight();
        assertEquals(0, GameClient.mainMenu.currentMenu);
        keys().onSoftRight();
        assertSame(GameClient.battleScreen, keys());
    }

    @Test
    public void aSkillIsLearnedOneAboveTheHeroLevelStaysHiddenAndQualitiesShowIt() throws Exception {
        logIn();
        keys().onSoftLeft();
        fire(2);                                      // ГЕРОЙ
        fire(1);                                      // Умения
        assertEquals(Arrays.asList("Твои умения:", "(0)Сила", "(0)Ловкость"), rows());
        fire(1);
        assertEquals(8, GameClient.mainMenu.currentMenu);
        fire(1);                                      // Изучить: 1402000
        assertEquals(1, GameClient.battlefield.baseStats[0]);
        assertEquals("(1)Сила", rows().get(0));
        assertEquals("Умение изучено!", GameClient.battleScreen.messageText);
        // Качества shows what the learned level gives: levelCosts[1] = 10.
        keys().onSoftRight();
        keys().onSoftRight();
        fire(0);                                      // Качества
        assertEquals(72, GameClient.mainMenu.currentMenu);
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("infoText");
        f.setAccessible(true);
        assertEquals("Сила: 10\rЛовкость: 0\rМудрость: 0", f.get(GameClient.mainMenu));
        // A lost connection leaves the skill and its dialog as they are.
        keys().onSoftRight();
        fire(1);
        fire(1);
        NetworkThread.instance.show(0);
        StubServer.stop();
        fire(1);
        assertEquals(14, GameClient.mainMenu.currentMenu);
        assertEquals(1, GameClient.battlefield.baseStats[0]);
    }

    @Test
    public void theCrystalShopSmsRouteEndsUnpaidWithTheManualSendDialog() throws Exception {
        logIn();
        keys().onSoftLeft();
        fire(4);                                      // БОНУСЫ
        assertEquals(37, GameClient.mainMenu.currentMenu);
        fire(2);                                      // Кристаллы (за sms только для России)
        assertEquals(14, GameClient.mainMenu.currentMenu);
        fire(0);                                      // Да, отправить смс: no SMS here
        assertEquals(14, GameClient.mainMenu.currentMenu);
        assertEquals(37000033, GameClient.mainMenu.pendingTarget);
        fire(0);                                      // Ок
        assertEquals(37, GameClient.mainMenu.currentMenu);
        // Too few crystals for the pet's new name: the shop's own message, no request.
        GameClient.battlefield.crystals = 10;
        fire(12);
        assertEquals("Надо 20ɩ кристаллов", GameClient.battleScreen.messageText);
        assertEquals(37, GameClient.mainMenu.currentMenu);
    }

    @Test
    public void aChatLineIsSentAndThePollBringsTheReply() throws Exception {
        logIn();
        keys().onSoftLeft();
        fire(1);                                      // ЧАТ
        assertEquals(58, GameClient.mainMenu.currentMenu);
        fire(0);                                      // Общий чат: 4500000, the chat form
        MessageForm form = GameClient.loginForm;
        assertTrue(GameClient.gameCanvas.skipPaint);  // the chat form is up
        form.input.setString("привет");
        form.commandAction(form.sendCommand, form.form);
        assertTrue(frames(4000, () -> form.status.getText().indexOf("Страж: слышу тебя, test!") >= 0));
        assertTrue(form.status.getText().indexOf("test: привет") >= 0);
        // An empty line sends nothing and the form stays.
        form.input.setString("");
        form.commandAction(form.sendCommand, form.form);
        frames(300, null);
        assertTrue(GameClient.gameCanvas.skipPaint);
    }

    @Test
    public void aNeighbourOpensHisCardAndItsPrivateChat() throws Exception {
        logIn();
        assertTrue(frames(4000, () -> NetworkThread.players.size() > 0));
        keys().onSoftLeft();
        fire(0);                                      // МИР
        fire(1);                                      // Соседи
        assertEquals(Arrays.asList("Страж"), rows());
        fire(0);                                      // 4630000
        assertEquals(63, GameClient.mainMenu.currentMenu);
        assertEquals("Страж", GameClient.mainMenu.infoName);
        fire(4);                                      // Приват
        assertTrue(GameClient.gameCanvas.skipPaint);  // the chat form is up
        assertEquals(4, GameClient.selectedSlot);
    }

    @Test
    public void theMapPlayerIsTappedForHisCard() throws Exception {
        logIn();
        assertTrue(frames(4000, () -> NetworkThread.players.size() > 0));
        NetworkThread.MapPlayer guard = (NetworkThread.MapPlayer) NetworkThread.players.elementAt(0);
        // Stand next to him, away from the mobs; the tap is on him.
        GameClient.battlefield.setPosition(guard.x - 40, guard.y - 40);
        frames(50, null);
        int x = guard.x - GameClient.viewport.x;
        int y = guard.y - 10 - GameClient.viewport.y;
        keys().setSize(x, y);
        keys().onSelect(x, y);
        assertEquals(63, GameClient.mainMenu.currentMenu);
        assertEquals(guard.id, GameClient.mainMenu.infoPlayerId);
    }

    /** The pixel at (x, y) of what screen draws, as 0xRRGGBB. */
    private static int pixel(Screen screen, int x, int y) {
        Image image = Image.createImage(GameClient.viewport.width, GameClient.viewport.height);
        screen.render(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theMinimapMarksTheHerosCellUntilTheSettingTurnsItOff() throws Exception {
        logIn();
        Strategy hero = GameClient.battlefield;
        // The stand-in's 20 x 20 cells at 2 px fit the minimap's window whole: no shift.
        int x = 2 + hero.posX / Widget.cellWidth * 2;
        int y = 2 + hero.posY / Widget.cellHeight * 2;
        assertEquals(0xFFFFFF, pixel(GameClient.battleScreen, x, y));
        keys().onSoftLeft();
        fire(5);                                      // НАСТРОЙКИ
        fire(5);                                      // Миникарта
        fire(1);                                      // Нет
        assertFalse(GameClient.notifyEnabled);
        keys().onSoftRight();
        keys().onSoftRight();
        assertTrue(0xFFFFFF != pixel(GameClient.battleScreen, x, y));
    }

    @Test
    public void theMapPageShowsTheWorldMapWithTheHerosWorldAndPlaceMarked() throws Exception {
        logIn();
        keys().onSoftLeft();
        fire(0);                                      // МИР
        fire(0);                                      // Карта
        assertEquals(96, GameClient.mainMenu.currentMenu);
        java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("infoPanel");
        f.setAccessible(true);
        PanelFrame panel = (PanelFrame) f.get(GameClient.mainMenu);
        pixel(GameClient.mainMenu, 0, 0);             // lays the panels out
        Strategy hero = GameClient.battlefield;
        // Stand-in: 3 x 2 world tiles, the hero's world 1 is the second of the top row.
        int left = panel.drawX + (panel.bufferWidth - GameClient.mapImage.getWidth()) / 2 + GameClient.mapPadX + GameClient.mapTileWidth;
        int top = panel.drawY + 1 + GameClient.mapPadY;
        assertEquals(0xFFFFFF, pixel(GameClient.mainMenu, left, top + 5));
        assertEquals(0xFFFFFF, pixel(GameClient.mainMenu, left + hero.posX * GameClient.mapTileWidth / GameClient.worldMap.pixelWidth, top + hero.posY * GameClient.mapTileHeight / GameClient.worldMap.pixelHeight));
        assertTrue(0xFFFFFF != pixel(GameClient.mainMenu, left + 5, top + 5));
    }
}
