package unnamed;

import java.io.DataInputStream;

/**
 * A battle unit's base stats (Creature.stats): attack and defense, level (the attack reach in
 * pixels along x) and ranges (move speed in 1/100000 px per ms, [0] straight, [1] diagonal).
 *
 * Stream layout: a fixed block of 18 ints, as the other version's BattleUnit reads at the same
 * place; which index is which is not known from the tree. Chosen: [0] attack, [1] defense,
 * [2] level, [3] ranges[0], [4] ranges[1]; the other 13 are read and dropped.
 */
public final class CombatStats {

  public int attack;
  public int defense;
  public int level;
  public int[] ranges = new int[2];

  public CombatStats() {
  }

  public final void read(DataInputStream stream) throws Exception {
    attack = stream.readInt();
    defense = stream.readInt();
    level = stream.readInt();
    ranges[0] = stream.readInt();
    ranges[1] = stream.readInt();
    for (int i = 5; i < 18; i++) {
      stream.readInt();
    }
  }
}
