package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The battle jobs end to end against the stand-in server: a fight from the map or from the
 * encounter menu (6), orders and turns, the end with the result screen and the hero update, the
 * flight, and a battle record's replay with its leave dialog (300). The canvas loop is played by
 * frames(): the frame clock and the battle screen's update, as MainCanvas runs them.
 */
public class BattleFlowTest {
  @Rule public StubServerRule server = new StubServerRule();

  @Before
  public void enterWorld() {
    StubServerRule.logIn();
  }

  static int mob(String label) {
    for (int i = 0; i < GameClient.unitList.units.length; i++) {
      if (GameClient.unitList.units[i].label.equals(label)) {
        return i;
      }
    }
    throw new AssertionError("no mob " + label);
  }

  static Creature hero() {
    Creature[] own = Balance.ownCreatures();
    for (int i = 0; i < own.length; i++) {
      if (own[i].controlled) {
        return own[i];
      }
    }
    return null;
  }

  /** A pointer press and release at x, y, as MainCanvas passes them on. */
  static void tap(int x, int y) {
    GameClient.battleState.setSize(x, y);
    GameClient.battleState.onSelect(x, y);
  }

  /** Runs the canvas loop for the battle screen until done holds or ms pass; returns done. */
  static boolean frames(long ms, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      OffscreenBuffer.tick();
      GameClient.battleState.update();
      if (done != null && done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(15);
    }
    return false;
  }

  @Test
  public void aMobOnTheMapStartsABattleWithBothArmies() {
    GameClient.attackTarget(0, mob("Волк"));
    assertNotNull(Balance.current());
    assertTrue(BattleScreen.firstBattle);
    assertEquals(4, Balance.allCreatures().length);
    assertEquals(2, Balance.ownCreatures().length);
    assertEquals(15, hero().stats.attack);
    assertSame(GameClient.battleState, GameClient.gameCanvas.pendingScreen);
    assertTrue(BattleNetThread.instance.isAlive());
  }

  @Test
  public void aTapGivesAMoveOrderThatComesBackFromTheServer() throws InterruptedException {
    GameClient.attackTarget(0, mob("Волк"));
    frames(100, null);
    final Creature hero = hero();
    final int startX = hero.posX;
    final int targetX = startX + 30;
    tap(targetX - GameClient.viewport.x, hero.posY - GameClient.viewport.y);
    assertEquals(targetX, BattleScreen.cursor.coords[0]);
    // the move command of the server's reply sets the hero's walk target (Balance case 0)
    assertTrue(frames(3000, () -> hero.followUid == -1 && hero.walkTargetX == targetX && hero.posX > startX));
  }

  @Test
  public void theCursorMovesTheWayTheKeyPoints() throws InterruptedException {
    GameClient.attackTarget(0, mob("Волк"));
    frames(50, null);
    BattleScreen screen = GameClient.battleState;
    int[] at = BattleScreen.position;
    int x = at[0];
    int y = at[1];
    screen.onRight();
    screen.onRightReleased();
    assertEquals(x + 1, at[0]);
    screen.onDown();
    screen.onDownReleased();
    assertEquals(y + 1, at[1]);
    screen.onLeft();
    screen.onLeftReleased();
    screen.onUp();
    screen.onUpReleased();
    assertArrayEquals(new int[] {x, y}, at);
    screen.onLeft();                                  // held down: the key repeats faster and faster
    frames(500, null);
    screen.onLeftReleased();
    assertTrue(at[0] < x - 5);
    assertEquals(y, at[1]);
    assertEquals(at[0], BattleScreen.cursor.coords[0]);
  }

  @Test
  public void aTapOnAnEnemyOrdersTheHeroToAttackIt() throws InterruptedException {
    GameClient.attackTarget(0, mob("Волк"));
    frames(100, null);
    final Creature hero = hero();
    final Creature wolf = Balance.getUnit(12);
    tap(wolf.posX - GameClient.viewport.x, wolf.posY - 10 - GameClient.viewport.y);
    assertTrue("follows", frames(3000, () -> hero.followUid == 12));
    assertTrue("hits", frames(8000, () -> hero.targetIndex == 12));
    BattleScreen.targetIndex = 99;                    // a unit no longer in the battle
    GameClient.battleState.onFire();                  // moves to the cursor, as over nothing
    assertTrue("moves", frames(3000, () -> hero.followUid == -1));
  }

  @Test
  public void itemsAndRageComeBackAsBeams() throws InterruptedException {
    GameClient.attackTarget(0, mob("Волк"));
    frames(100, null);
    final BattleState player = Balance.current().player;
    final ItemEntry potion = (ItemEntry) player.entries.get(new Byte((byte) 0));
    GameClient.battleState.onKey1();                  // the potion: the hero is its only target
    assertTrue(frames(3000, () -> potion.charges == 1));
    assertEquals(2, player.itemUses);                 // one item use left less
    assertTrue(potion.cooldown > 0);                  // cooling down
    GameClient.battleState.onKey1();
    assertEquals("Перезарядка!", GameClient.battleScreen.messageText);
    player.energy = Balance.levelCaps[1];              // rage enough for the special attack
    GameClient.battleState.onKey9();                  // two wolves: pick one
    assertEquals(9, BattleScreen.mode);
    frames(50, null);
    GameClient.battleState.onFire();
    assertTrue(Balance.current().orderPending);
    assertTrue(frames(3000, () -> Balance.getUnit(11).dead || Balance.getUnit(12).dead));
    assertFalse(Balance.current().orderPending);
  }

  @Test
  public void theBattleEndsOnTheResultScreenWithTheHeroUpdate() throws Exception {
    int gold = GameClient.battlefield.gold;
    int kills = GameClient.battlefield.kills;
    GameClient.attackTarget(0, mob("Волк"));
    assertTrue("result screen", frames(40000, () -> GameClient.mainMenu.currentMenu == 25));
    assertEquals("Волк", BattleScreen.battleName);
    java.lang.reflect.Field info = GameCanvas2.class.getDeclaredField("infoText");
    info.setAccessible(true);
    // The battle's counters (1500000), then the gold and item changes of the hero update (1600000).
    String page = info.get(GameClient.mainMenu).toString();
    assertTrue(page, page.startsWith("Волк\rВраги: 2\r") && page.endsWith("\rЗолото: 30\rВещи: 0"));
    for (int i = 0; i < Balance.allCreatures().length; i++) {
      Creature u = Balance.allCreatures()[i];
      assertTrue(u.name, u.teamSide == 0 || u.dead);
    }
    GameClient.mainMenu.onSoftRight();
    assertNull(Balance.current());
    assertEquals(0, GameClient.battlefield.mode);
    assertEquals(gold + 30, GameClient.battlefield.gold);
    assertEquals(kills + 1, GameClient.battlefield.kills);
    assertFalse(GameClient.unitList.units[mob("Волк")].passive);
    // The hero stands where reply 1600001 put him: where his unit ended the fight.
    Strategy hero = GameClient.battlefield;
    assertArrayEquals(stubserver.StubServer.heroPosition("test"), new int[] {hero.posX, hero.posY});
  }

  @Test
  public void fleeingEndsTheBattleAsLost() throws InterruptedException {
    int gold = GameClient.battlefield.gold;
    GameClient.attackTarget(0, mob("Медведь"));
    GameClient.showMenu(28);                              // the flag at the battle's edge
    GameClient.mainMenu.onFire();                         // "Да"
    assertTrue(frames(5000, () -> GameClient.mainMenu.currentMenu == 24));
    GameClient.mainMenu.onFire();
    assertTrue(BattleScreen2.lost);
    assertNull(Balance.current());
    assertEquals(gold, GameClient.battlefield.gold);
    // No hero record and the poll stopped: the map's next frame enters the world again.
    assertTrue(NetworkThread.instance.paused);
    GameClient.battleScreen.update();
    assertFalse(BattleScreen2.lost);
    assertFalse(NetworkThread.instance.paused);
  }

  @Test
  public void theEncounterMenuStartsAFightWithAPlayer() {
    GameClient.startFight("Враг", false, -1, false);
    assertEquals(6, GameClient.mainMenu.currentMenu);
    assertNull(Balance.current());
    assertTrue(GameClient.mainMenu.menu.canUse(6, 0));
    assertNotNull(Balance.current());
    assertEquals("Враг", Balance.getUnit(11).name);
    byte[] cut = {0, 0, 0, 0, 0, 4, 'W'};        // the enemy's record ends inside his name
    try {
      new ArmyInfo().read(new DataInputStream(new ByteArrayInputStream(cut)));
      fail("a cut record was taken");
    } catch (IOException expected) {
    }
  }

  @Test
  public void theEncounterMenuRefusesAPlayersFightButNotAGarrisons() {
    GameClient.attackTarget(1, 1);                    // the mine's garrison
    assertEquals(6, GameClient.mainMenu.currentMenu);
    GameClient.mainMenu.menu.canUse(6, 1);
    assertEquals("Ты не можешь\rубежать!", GameClient.battleScreen.messageText);
    assertEquals(6, GameClient.mainMenu.currentMenu);
    GameClient.startFight("Враг", false, -1, false);
    GameClient.mainMenu.menu.canUse(6, 1);
    assertNull(Balance.current());
    assertEquals(0, GameClient.battlefield.mode);
    assertSame(GameClient.battleScreen, GameClient.gameCanvas.setKeyHandler);
  }

  @Test
  public void aBattleRecordReplaysAndIsLeftThroughDialog300() throws InterruptedException {
    GameClient.playBattleRecord(0, "Пример боя");
    assertNotNull(Balance.current());
    assertFalse(BattleScreen.firstBattle);
    final Creature wolf = Balance.getUnit(11);
    final int wolfX = wolf.posX;
    assertTrue("replayed moves", frames(4000, () -> wolf.posX != wolfX));
    GameClient.battleState.onFire();
    assertEquals(14, GameClient.mainMenu.currentMenu);
    assertEquals(300, GameClient.mainMenu.pendingTarget);
    GameClient.mainMenu.onSoftLeft();                 // "Да"
    assertTrue(frames(3000, () -> Balance.current() == null));
    assertNull(BattleScreen.savedStream);
    assertEquals(0, GameClient.battlefield.mode);
  }
}
