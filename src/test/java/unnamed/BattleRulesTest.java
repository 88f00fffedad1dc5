package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;

/**
 * The battle rules the flows rest on: percentage bonuses, damage and healing in whole seconds,
 * knockback merging, the order outbox, the draw order, command application and timing, a change
 * of form, and the movement step. The last group runs on the Balance of a
 * live battle whose turn thread is stopped, so only the commands given here are applied.
 */
public class BattleRulesTest {
  @Rule public StubServerRule server = new StubServerRule();

  @Test
  public void bonusesScaleByHundredThousandths() {
    assertEquals(300, Balance.scaleByPercent(200, 50000));
    assertEquals(133, Balance.scaleByPercent(200, -50000));
    assertEquals(1, Balance.scaleByPercent(1, -50000));
    assertEquals(-133, Balance.scaleByPercent(-200, -50000));
    assertEquals(0, Balance.scaleByPercent(0, 50000));
  }

  @Test
  public void damageAndHealingCountWholeSeconds() throws Exception {
    Creature c = new Creature(null);
    c.health = 100;
    c.ageMs = 700;
    assertFalse(c.tickHealth(2500));
    assertEquals(97, c.health);
    assertEquals(200, c.ageMs);
    assertEquals(-3, c.damageValue);
    c.barMax = 98;
    c.advanceTime(2500);                              // regeneration stops at barMax
    assertEquals(98, c.health);
    assertEquals(500, c.frameTimerMs);
    c.die();
    assertTrue(c.tickHealth(5000));
    assertEquals(98, c.health);
  }

  @Test
  public void knockbacksMergeByDirection() throws Exception {
    Creature c = new Creature(null);
    c.addTimedEffect(new int[] {20, 0}, 10);
    c.knockStart = 4;                                 // 6 of 10 ms left: the push left is 12
    c.addTimedEffect(new int[] {5, 0}, 3);            // same way: the stronger and longer one
    assertEquals(12, c.knockVector[0]);
    assertEquals(6, c.knockLength);
    c.addTimedEffect(new int[] {-5, 0}, 2);           // against it: summed, duration difference
    assertEquals(7, c.knockVector[0]);
    assertEquals(4, c.knockLength);
    c.addTimedEffect(new int[] {-7, 0}, 4);           // cancelled out: no knockback left
    assertFalse(c.hasKnockback);
  }

  @Test
  public void kind2OrdersCoalesceAndGoOutAtMostEvery1200Ms() throws Exception {
    Balance b = new Balance(null, null);
    b.postEvent(new Order(1, 5, 0, 0, (byte) 2, 0, 0));
    b.postEvent(new Order(1, -1, 10, 20, (byte) 0, 0, 0));
    b.postEvent(new Order(1, 6, 0, 0, (byte) 2, 1, 0));
    Order[] out = b.drainOutbox();
    assertEquals(2, out.length);
    assertEquals(0, out[0].kind);
    assertEquals(6, out[1].startY);                   // only the latest kind-2 order
    b.postEvent(new Order(1, 7, 0, 0, (byte) 2, 0, 0));
    assertEquals(0, b.drainOutbox().length);          // within 1200 ms of the last one
  }

  @Test
  public void drawListsAreWalkedFromTheHeadInAscendingDepth() {
    NodeList list = new NodeList();
    short[] depths = {30, 10, 20, 10};
    for (int i = 0; i < depths.length; i++) {
      list.insertSorted(new EffectNode((short) i, depths[i], (short) i, (short) 0, depths[i]));
    }
    StringBuilder order = new StringBuilder();
    for (EffectNode n = list.head; n != null; n = n.prev) {   // as Balance.renderUnits walks it
      order.append(n.cost).append(' ');
    }
    assertEquals("10 10 20 30 ", order.toString());
  }

  // ---------------------------------------------------------------- on a live battle's Balance

  /** A live battle against the wolves, its turn thread stopped. */
  private static Balance battle() throws Exception {
    StubServerRule.logIn();
    GameClient.attackTarget(0, BattleFlowTest.mob("Волк"));
    StubServerRule.stopTurns();
    Balance b = Balance.current();
    run(b, 300);                                      // the commands of the first turns
    return b;
  }

  private static void run(Balance b, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      b.update();
      Thread.sleep(10);
    }
  }

  /** One EffectData record: type, time, then the ints, longs or bytes given. */
  private static EffectData command(int type, int time, Object... fields) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(type);
    out.writeInt(time);
    for (Object f : fields) {
      if (f instanceof Long) {
        out.writeLong((Long) f);
      } else if (f instanceof Byte) {
        out.writeByte((Byte) f);
      } else {
        out.writeInt((Integer) f);
      }
    }
    return new EffectData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  private static EffectData attack(int time, int attacker, int target, long damageMs) throws Exception {
    return command(2, time, attacker, target, damageMs, 0L, 0L, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0);
  }

  @Test
  public void commandsDamageHealAndKill() throws Exception {
    Balance b = battle();
    Creature wolf = b.findUnit(11);
    int t = b.gameTime;
    b.enqueue(new EffectData[] {command(10, t, 11, 5000), command(11, t, 11, 2000), command(4, t, 12)});
    b.update();
    assertTrue(b.isQueueEmpty());
    assertEquals(27, wolf.health);                    // 30 - 5 + 2
    assertTrue(b.findUnit(12).dead);
    wolf.health = 0;
    b.endLevel();                                     // the end of battle kills what has no health
    assertTrue(wolf.dead);
  }

  @Test
  public void aUnitThatChangesFormTakesItsPartsAndHealth() throws Exception {
    Balance b = battle();
    Creature hero = b.findUnit(1);
    Creature form = new Creature(null);                // what command 13 carries
    form.type = hero.type;
    form.bodyId = hero.bodyId;
    form.stats = hero.stats;
    form.maxHealth = hero.maxHealth * 2;
    form.linkedIds = new int[hero.linkedIds.length + 1];
    hero.copyFrom(form);
    b.enqueue(new EffectData[] {attack(b.gameTime, 1, 11, 4000)});
    run(b, 100);                                      // the new form's parts animate the attack
    assertEquals(Balance.scaleByPercent(form.maxHealth, hero.bonusB), hero.barMax);
  }

  @Test
  public void anAttackLandsAfterItsWindUpAndHoldsTheNextOne() throws Exception {
    Balance b = battle();
    Creature wolf = b.findUnit(11);
    int t = b.gameTime;
    b.enqueue(new EffectData[] {attack(t, 1, 11, 4000), attack(t, 1, 11, 4000)});
    b.update();
    assertTrue(b.findUnit(1).canAttack);
    assertFalse("the second attack waits", b.isQueueEmpty());
    assertEquals(30, wolf.health);
    run(b, Balance.impactDelay + 150);
    assertEquals(26, wolf.health);
    assertTrue(b.isQueueEmpty());
    assertTrue(b.findUnit(1).canAttack);
  }

  @Test
  public void aReplayWaitsForTheCommandTimeAndALiveBattleCatchesUp() throws Exception {
    Balance b = battle();
    Creature wolf = b.findUnit(11);
    BattleScreen.firstBattle = false;
    b.enqueue(new EffectData[] {command(10, b.gameTime + 300, 11, 1000)});
    b.update();
    assertEquals(30, wolf.health);
    run(b, 400);
    assertEquals(29, wolf.health);
    BattleScreen.firstBattle = true;
    b.enqueue(new EffectData[] {command(10, b.gameTime + 5000, 11, 1000)});
    Thread.sleep(30);
    b.update();
    assertTrue("asks for extra time", b.pendingMillis > 0 && b.pendingMillis % (Balance.maxStep / 2) == 0);
  }

  @Test
  public void aUnitWalksAlongXAtItsSpeedAndKeepsTheRest() throws Exception {
    Balance b = battle();
    Creature hero = b.findUnit(1);
    hero.stats.speeds[0] = 5000;                      // 1/100000 px per ms
    hero.followUid = -1;
    hero.walkTargetX = hero.posX + 100;
    hero.walkTargetY = hero.posY - 30;                      // only the x sign sets the direction
    hero.moveAccumulator = 0;
    int x = hero.posX;
    int y = hero.posY;
    Method step = Balance.class.getDeclaredMethod("updateUnit", Creature.class, int.class, int.class, boolean.class);
    step.setAccessible(true);
    step.invoke(b, hero, 250, 0, false);
    assertEquals(x + 12, hero.posX);
    assertEquals(y, hero.posY);
    assertEquals(10, hero.moveAccumulator);
    hero.walkTargetX = hero.posX + 5;
    step.invoke(b, hero, 2000, 0, false);             // never past the target
    assertEquals(x + 17, hero.posX);
  }
}
