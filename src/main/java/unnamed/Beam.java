package unnamed;

import java.io.DataInputStream;

/**
 * A projectile or spell effect in flight from a source unit to a target unit, or to the point
 * fallbackX, fallbackY when targetId is negative. Balance advances elapsed, applies every
 * AnimHeader in effects once impactDelay is reached and charges bonus to the player's energy.
 * EffectData calls this type SpriteDef.
 *
 * Stream layout (nothing in the tree gives it; chosen in the order of Order's fields):
 * int sourceId, int targetId, int fallbackX, int fallbackY, int kind (row of Balance.framePairs),
 * int bonus, int elapsed, int n + n x AnimHeader.
 */
public final class Beam {

  public int sourceId;
  public int targetId;
  public int fallbackX;
  public int fallbackY;
  public int kind;
  public int bonus;
  public int elapsed;
  public AnimHeader[] effects;

  public Beam(DataInputStream stream) throws Exception {
    sourceId = stream.readInt();
    targetId = stream.readInt();
    fallbackX = stream.readInt();
    fallbackY = stream.readInt();
    kind = stream.readInt();
    bonus = stream.readInt();
    elapsed = stream.readInt();
    effects = new AnimHeader[stream.readInt()];
    for (int i = 0; i < effects.length; i++) {
      effects[i] = new AnimHeader(stream);
    }
  }

  /**
   * Index into Resources.unitSprites: the {right, left} pair of framePairs[kind], picked as
   * Creature.drawHealing does, 0 when the target lies to the right of the source.
   */
  public final int spriteIndex() {
    int dir = 0;
    Creature source = Balance.getUnit(sourceId);
    Creature target = Balance.getUnit(targetId);
    if (source != null) {
      int tx = target != null ? target.posX : fallbackX;
      dir = tx - source.posX > 0 ? 0 : 1;
    }
    return Balance.framePairs[kind][dir];
  }
}
