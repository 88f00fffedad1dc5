/*
 * Holds one character's stats, timers, items and facing, and moves it through the game loop. Data
 * arrives through load or copyTo, and respawn clears the state of one life; all three end in
 * recalcStats, which rebuilds statTotals from the per-type skill levels. Each frame the caller
 * runs update, which counts down timers, steers the trailing pathX/pathY point, refills movesLeft
 * and walks the unit while a direction is held; draw then layers the trailing element, icon and
 * sprite. Keys reach movement through keyStates and updateFacing, and activate and deactivate
 * switch moveMode between 0 and 1, which decides whether facing follows the keys.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Walker {
    public boolean active = false;
    public boolean paused = false;
    public int waitTicks = 0;
    public Vector effects = new Vector();
    /**
     * moveTimer and moveAccumulator grow by Engine.deltaTime only while moveMode is 0 or 1; update
     * drains moveAccumulator in steps of 1000.
     */
    public int moveTimer;
    public int moveAccumulator;
    public int attackAccumulator;
    public AnimationState animator;
    public boolean flagA;
    /**
     * Values 0 to 7 are a held direction and 8 means none; update and draw animate and walk the
     * unit only while this is below 8.
     */
    public int facingIndex;
    /**
     * The last real direction, 0 to 7, used for the idle frame. It starts at 8, and draw treats 8
     * as direction 3.
     */
    public int lastFacing;
    public int moveMode;
    /**
     * When both are -1 nothing is attached. load takes them from the first itemsB entry, and
     * update and draw use the trailing point only when both are above -1.
     */
    public int targetX = -1;
    public int targetY = -1;
    public int hp;
    public int mp;
    public int level;
    public int cooldown;
    public int rank;
    public int iconId;
    public int spriteId;
    public int magicPower;
    public int accuracy;
    public int evasion;
    public int critChance;
    public int attackPower;
    public int agility;
    public int intellect;
    public int defense;
    public int tier;
    public int timeLimit;
    public int timeUsed;
    public int nextLevelExp;
    public int skillPoints;
    public int maxHp;
    public boolean stunned = false;
    public long stunnedTime = 0L;
    public boolean silenced = false;
    public long silencedTime = 0L;
    public int maxMoves;
    public int experience;
    public int magicDefense;
    public int blockChance;
    public int resistance;
    public int gold = 0;
    /**
     * The trailing point, which update pulls one step at a time toward the unit's position
     * (defaultX, defaultY).
     */
    public int pathX = -1;
    public int pathY = -1;
    public int movesLeft;
    public int lastAction;
    public int turnCount;
    public int battleTime;
    public int actionCount;
    public int speed;
    /**
     * The effective level for each type: skillLevels plus skillBonuses, capped by recalcStats. All
     * three arrays are indexed by position in UnitType.types.
     */
    public int[] skillIndexes;
    public int[] skillLevels;
    public int[] skillBonuses;
    public static int pendingSlot;
    public static int dummySlot;
    /**
     * The sum, per stat slot, of each type's current cost. recalcStats rebuilds it from zero, so
     * every UnitType.statIndex has to fit within these 20 slots.
     */
    public int[] statTotals = new int[20];
    public Vector itemsA = new Vector();
    public Vector itemsB = new Vector();
    /**
     * Records which side of zero cooldown was on at the last update; a change of side triggers
     * recalcStats.
     */
    public boolean dirty;
    public String name;
    public String title;
    public int counter = 0;
    /**
     * One flag per direction from 0 to 7, read by updateFacing.
     */
    public boolean[] keyStates = new boolean[8];

    /**
     * The skill arrays take their size from UnitType.typeCount at construction time, so units
     * built before UnitType.load replaces the default count keep the old length. Facing starts at
     * 8, meaning idle.
     */
    public Unit(int x, int y, int iconId, int c, int d, int atk) {
        super(x, y, iconId, c, d, atk);
        animator = new AnimationState(0);
        animator.reset();
        facingIndex = 8;
        experience = 0;
        for (int i = 0; i < 8; i++) {
            keyStates[i] = false;
        }
        actionCount = 0;
        moveTimer = 0;
        moveAccumulator = 0;
        attackAccumulator = 0;
        lastFacing = 8;
        effects.removeAllElements();
        moveMode = 0;
        skillLevels = new int[UnitType.typeCount];
        skillBonuses = new int[UnitType.typeCount];
        skillIndexes = new int[UnitType.typeCount];
    }

    /**
     * Returns 0 when hp exceeds maxHp by at least GameMain.moveThreshold, 1 when it falls short by
     * at least that much, and 2 otherwise. Example: with a threshold of 5, hp 100 and maxHp 103
     * give 2, while hp 95 gives 1.
     */
    public final int hpTrend() {
        int diff;
        if ((hp > maxHp) && (diff = hp - maxHp) >= GameMain.moveThreshold) {
            return 0;
        }
        if ((hp < maxHp) && (diff = maxHp - hp) >= GameMain.moveThreshold) {
            return 1;
        }
        return 2;
    }

    /**
     * Moves the unit and clears everything tied to one life: keys, timers, stat totals, skill
     * levels and bonuses, effects and both item lists. The trailing point is set to
     * defaultX/defaultY as they stand after setPosition, so steering starts from the new spot.
     * Because levels and bonuses are zeroed first, the final recalcStats gives every type its
     * level-0 cost.
     */
    public final void respawn(int vx, int vy) {
        setPosition(vx, vy);
        for (int i = 0; i < 8; i++) {
            keyStates[i] = false;
        }
        actionCount = 0;
        moveTimer = 0;
        moveAccumulator = 0;
        attackAccumulator = 0;
        moveMode = 0;
        for (int i = 0; i < 20; i++) {
            statTotals[i] = 0;
        }
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 0;
        }
        for (int i = 0; i < skillBonuses.length; i++) {
            skillBonuses[i] = 0;
        }
        for (int i = 0; i < skillIndexes.length; i++) {
            skillIndexes[i] = 0;
        }
        animator.reset();
        facingIndex = 8;
        effects.removeAllElements();
        cooldown = 0;
        battleTime = 0;
        turnCount = 0;
        actionCount = 0;
        lastAction = 0;
        dirty = false;
        itemsA.removeAllElements();
        itemsB.removeAllElements();
        pathX = defaultX;
        pathY = defaultY;
        recalcStats();
    }

    /**
     * Loops over UnitType.typeCount entries, so skillLevels, skillBonuses and skillIndexes each
     * need at least that many entries.
     */
    private void recalcStats() {
        for (int i = 0; i < 20; i++) {
            statTotals[i] = 0;
        }
        int[] local = new int[20];
        for (int k = 0; k < UnitType.typeCount; k++) {
            skillIndexes[k] = skillLevels[k] + skillBonuses[k];
            // Caps the index at the last cost level. Example: a skill level of 3 plus a bonus of
            // 2, with four costs, gives min(5, 3) = 3.
            skillIndexes[k] = Math.min(skillIndexes[k], UnitType.types[k].levelCosts.length - 1);
            // applyCost writes one slot of local. Adding every slot and then zeroing it stops one
            // type's value from leaking into the next, and types that share a statIndex add
            // together.
            UnitType.types[k].applyCost(local, skillIndexes[k]);
            for (int j = 0; j < 20; j++) {
                statTotals[j] += local[j];
                local[j] = 0;
            }
        }
    }

    /**
     * Advances the unit by one frame of Engine.deltaTime. It returns 5 on the frame when cooldown
     * is first found at or below zero with dirty clear, and -1 on every other frame.
     */
    public final int update(ActorData spriteSet, MapData map, SpriteSet[] tileData, ItemData[] items) {
        int out = -1;
        boolean dirtyCheck = false;
        if (moveMode == 0 || moveMode == 1) {
            moveTimer += Engine.deltaTime;
            moveAccumulator += Engine.deltaTime;
        }
        // First the trailing point gets up to GameMain.steerSteps one-cell nudges while it lies at
        // or beyond stopRadiusSq from the unit. The loop after that keeps nudging it and exits
        // only once it is inside arriveRadiusSq.
        if (targetX > -1 && targetY > -1) {
            for (int n = 0; n < GameMain.steerSteps; n++) {
                int dx = defaultX - pathX;
                int dy = defaultY - pathY;
                if (dx * dx + dy * dy >= GameMain.stopRadiusSq) {
                    // When pathY is greater than defaultY, x moves by comparing dx with
                    // GameMain.centerX instead of zero, and y drops by one. Otherwise each axis
                    // steps by the sign of its offset. Example: unit at (10, 10), point at (13,
                    // 8): dx is -3 and dy is 2, so the point moves to (12, 9).
                    if (dy < 0) {
                        if (dx < GameMain.centerX) {
                            pathX--;
                        }
                        if (dx > GameMain.centerX) {
                            pathX++;
                        }
                        pathY--;
                    } else {
                        if (dx < 0) {
                            pathX--;
                        }
                        if (dx > 0) {
                            pathX++;
                        }
                        if (dy > 0) {
                            pathY++;
                        }
                    }
                }
            }
            Walker pos = this;
            while (true) {
                int dx = pos.defaultX - pathX;
                int dy = defaultY - pathY;
                if (dx * dx + dy * dy < GameMain.arriveRadiusSq) {
                    break;
                }
                if (dy < 0) {
                    if (dx < GameMain.centerX) {
                        pathX--;
                    }
                    if (dx > GameMain.centerX) {
                        pathX++;
                    }
                    pathY--;
                } else {
                    if (dx < 0) {
                        pathX--;
                    }
                    if (dx > 0) {
                        pathX++;
                    }
                    if (dy > 0) {
                        pathY++;
                    }
                }
                pos = this;
            }
        }
        int before = movesLeft;
        // Each whole 1000 of moveAccumulator adds maxMoves * speed / 6 to attackAccumulator; the
        // product is formed in long and narrowed back by +=. Each whole 1000 in attackAccumulator
        // then becomes one move. Example: maxMoves 12 and speed 500 add 1000 per second, which is
        // exactly one move.
        for (; moveAccumulator >= 1000; moveAccumulator -= 1000) {
            attackAccumulator += (maxMoves * ((long) speed) / 6L);
        }
        if (attackAccumulator / 1000 > 0) {
            movesLeft += attackAccumulator / 1000;
            attackAccumulator %= 1000;
        }
        // Caps movesLeft at maxMoves.
        if (movesLeft > maxMoves) {
            movesLeft = (movesLeft < maxMoves) ? before : maxMoves;
        }
        // cooldown is floored at zero. On the first such frame with dirty clear, dirty is set and
        // 5 is returned; a later positive cooldown clears dirty. So 5 comes once each time
        // cooldown runs out.
        if (cooldown <= 0) {
            cooldown = 0;

            if (!dirty) {
                dirty = true;
                dirtyCheck = true;
                cooldown = 0;
                out = 5;
                for (int i = 0; i < itemsB.size(); i++) {
                    Item entry = (Item) itemsB.elementAt(i);
                    if (entry.quantity != 0) {
                        itemsB.elementAt(i);
                    }
                }
            }
        } else if (dirty) {
            dirty = false;
            dirtyCheck = true;
            for (int i = 0; i < itemsB.size(); i++) {
                itemsB.elementAt(i);
            }
        }
        // Stats are rebuilt only when dirty changes, not on every frame.
        if (dirtyCheck) {
            recalcStats();
        }
        // Silence and stun end once their remaining time, counted down by Engine.deltaTime,
        // reaches zero, and the time is then set to 0.
        if (silenced) {
            silencedTime -= Engine.deltaTime;
            if (silencedTime <= 0L) {
                silencedTime = 0L;
                silenced = false;
            }
        }
        if (stunned) {
            stunnedTime -= Engine.deltaTime;
            if (stunnedTime <= 0L) {
                stunnedTime = 0L;
                stunned = false;
            }
        }
        if (facingIndex < 8) {
            spriteSet.screens[ActorData.LEFT_INDEX[facingIndex]].setAnimation(animator);
        }
        // steps, inherited from Walker, collects elapsed time, and each full
        // frameDurations[facingIndex] of the character at index level moves the unit once.
        // Example: duration 100, steps 30 and deltaTime 250 give 280, so the unit makes two moves
        // with 80 left. The bounds check on level keeps GameMain.characters indexing in range, but
        // the frame count passed comes from the player's character.
        if (facingIndex < 8 && level >= 0 && level < GameMain.characters.length) {
            Walker pos = this;
            for (steps += Engine.deltaTime; steps >= GameMain.characters[level].frameDurations[facingIndex]; pos = this) {
                moveAlong(facingIndex, map, tileData, items, GameMain.characters[GameMain.playerState.playerIndex].frameCount);
                steps -= GameMain.characters[level].frameDurations[facingIndex];
            }
        }
        return out;
    }

    /**
     * Passes getDirection the point (x, y) reflected through the unit's position. Example: a unit
     * at (10, 10) and a point at (12, 10) give (8, 10).
     */
    public final void attackAt(MapData map, int x, int y, SpriteSet[] tileData, ItemData[] items) {
        moveAlong(getDirection(map, defaultX + defaultX - x, defaultY + defaultY - y), map, tileData, items, GameMain.characters[GameMain.playerState.playerIndex].frameCount);
    }

    /**
     * The trailing element is drawn before the sprite when pathY is at or above defaultY, and
     * after it when pathY is greater, so the lower of the two is drawn on top. It uses
     * GameMain.frameB while walking and GameMain.frameA while idle.
     */
    public final void draw(Graphics graphics, ActorData spriteSet) {
        int flag;
        if ((flag = (targetY > -1) && (targetX > -1) ? 1 : 0) != 0 && pathY <= defaultY) {
            UnitRenderer.drawUnit(graphics, pathX, pathY, targetX, targetY, true, (facingIndex >= 8) ? 0 : GameMain.frameB, (facingIndex >= 8) ? GameMain.frameA : 0);
        }
        if (iconId >= 0) {
            GameMain.chTypes[iconId].draw(graphics, defaultX, defaultY);
        }
        // A walking unit plays the animated LEFT_INDEX sheet, and an idle one shows frame 0 of the
        // RIGHT_INDEX sheet for its last direction. Both are shifted by that sheet's anchor so
        // that defaultX/defaultY marks the anchor point.
        if (facingIndex < 8) {
            int frame = ActorData.LEFT_INDEX[facingIndex];
            spriteSet.screens[frame].drawAnimated(graphics, animator, defaultX - spriteSet.spriteInfos[frame].anchor[0], defaultY - spriteSet.spriteInfos[frame].anchor[1]);
        } else {
            int f;
            if ((f = lastFacing) >= 8) {
                f = 3;
            }
            int frame = ActorData.RIGHT_INDEX[f];
            spriteSet.screens[frame].drawFrame(graphics, 0, defaultX - spriteSet.spriteInfos[frame].anchor[0], defaultY - spriteSet.spriteInfos[frame].anchor[1]);
        }
        if (flag != 0 && pathY > defaultY) {
            UnitRenderer.drawUnit(graphics, pathX, pathY, targetX, targetY, true, (facingIndex >= 8) ? 0 : GameMain.frameB, (facingIndex >= 8) ? GameMain.frameA : 0);
        }
    }

    /**
     * Only a unit in mode 0 switches to 1, and other modes keep their value. Facing returns to 8,
     * so walking stops, and while moveMode is 1 updateFacing ignores the keys until deactivate
     * runs.
     */
    public final void activate() {
        facingIndex = 8;
        if (moveMode == 0) {
            moveMode = 1;
        }
        animator.reset();
    }

    /**
     * Reverses activate: only mode 1 goes back to 0, and facing and animation are reset again.
     */
    public final void deactivate() {
        facingIndex = 8;
        if (moveMode == 1) {
            moveMode = 0;
        }
        animator.reset();
    }

    public final void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
    }

    /**
     * Adjacent key pairs map to diagonals: 7+1 gives 0, 1+3 gives 2, 3+5 gives 4 and 5+7 gives 6.
     * Otherwise the highest pressed index wins, and no key gives 8. Example: with keys 1 and 5
     * held, no pair matches, so the loop picks 5.
     */
    public final void updateFacing() {
        if (moveMode == 1) {
            return;
        }
        int dir = 8;
        if (keyStates[7] && keyStates[1]) {
            dir = 0;
        } else if (keyStates[1] && keyStates[3]) {
            dir = 2;
        } else if (keyStates[3] && keyStates[5]) {
            dir = 4;
        } else if (keyStates[5] && keyStates[7]) {
            dir = 6;
        } else {
            for (int i = 0; i < 8; i++) {
                if (keyStates[i]) {
                    dir = i;
                }
            }
        }
        // The animator restarts only when the direction changes, so holding the same keys keeps
        // the animation running; lastFacing never receives 8.
        if (dir != facingIndex) {
            if (dir < 8) {
                lastFacing = dir;
            }
            facingIndex = dir;
            animator.reset();
        }
    }

    /**
     * Copies the persistent character data onto another unit. skillLevels, itemsA, itemsB and
     * effects are assigned by reference, so both units then share those arrays and vectors.
     * skillBonuses and the position are not copied, so the target's recalcStats combines the
     * shared levels with its own bonuses.
     */
    public final void copyTo(Unit unit) {
        unit.name = name;
        unit.level = level;
        unit.experience = experience;
        unit.skillPoints = skillPoints;
        unit.cooldown = cooldown;
        unit.actionCount = actionCount;
        unit.battleTime = battleTime;
        unit.turnCount = turnCount;
        unit.lastAction = lastAction;
        unit.title = title;
        unit.spriteId = spriteId;
        unit.iconId = iconId;
        unit.tier = tier;
        unit.timeLimit = timeLimit;
        unit.timeUsed = timeUsed;
        unit.nextLevelExp = nextLevelExp;
        unit.skillLevels = skillLevels;
        unit.itemsA = itemsA;
        unit.itemsB = itemsB;
        unit.hp = hp;
        unit.maxHp = maxHp;
        unit.mp = mp;
        unit.stunned = stunned;
        unit.stunnedTime = stunnedTime;
        unit.silenced = silenced;
        unit.silencedTime = silencedTime;
        unit.gold = gold;
        unit.rank = rank;
        unit.effects = effects;
        unit.maxMoves = maxMoves;
        unit.magicPower = magicPower;
        unit.magicDefense = magicDefense;
        unit.evasion = evasion;
        unit.critChance = critChance;
        unit.blockChance = blockChance;
        unit.attackPower = attackPower;
        unit.defense = defense;
        unit.agility = agility;
        unit.intellect = intellect;
        unit.accuracy = accuracy;
        unit.resistance = resistance;
        unit.flagA = flagA;
        unit.movesLeft = movesLeft;
        unit.speed = speed;
        unit.targetY = targetY;
        unit.targetX = targetX;
        unit.active = active;
        unit.paused = paused;
        unit.recalcStats();
    }

    /**
     * Reads the unit in a fixed binary order that has to match the writer field for field. An
     * IOException stops reading and leaves later fields at their old values, but the steps after
     * the try still run. actionCount, lastAction, timeLimit and timeUsed are set here, not read
     * from the stream.
     */
    public final void load(DataInputStream stream) {
        try {
            name = stream.readUTF();
            level = stream.readByte();
            skillPoints = stream.readShort();
            cooldown = stream.readInt();
            actionCount = 0;
            battleTime = stream.readInt();
            turnCount = stream.readShort();
            lastAction = 0;
            title = stream.readUTF();
            spriteId = stream.readInt();
            iconId = stream.readByte();
            tier = stream.readByte();
            timeLimit = Integer.MAX_VALUE;
            timeUsed = 0;
            nextLevelExp = stream.readInt();
            // The count is a signed byte, so at most 127 levels are read, and the array is
            // replaced rather than resized.
            skillLevels = new int[stream.readByte()];
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = stream.readShort();
            }
            itemsA.removeAllElements();
            byte n = stream.readByte();
            itemsB.removeAllElements();
            // Each Item reads its own record from the same stream, so the item records sit between
            // the item count and hp.
            for (int i = 0; i < n; i++) {
                itemsB.addElement(new Item());
                ((Item) itemsB.lastElement()).load(stream);
            }
            hp = stream.readInt();
            maxHp = stream.readInt();
            mp = stream.readInt();
            rank = stream.readByte();
            silenced = stream.readBoolean();
            silencedTime = stream.readLong();
            stunned = stream.readBoolean();
            stunnedTime = stream.readLong();
            gold = stream.readInt();
            effects.removeAllElements();
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                // Each effect becomes an instance of an anonymous class whose fields exist only
                // inside this loop; code that reads effects sees plain Objects. The timestamp is
                // read as an int and widened to long.
                var effect = new Object() {
                    public int id;
                    public long timestamp;
                    public int typeId;
                    public int rank;
                    public int cost;
                    public String name;
                    public boolean active;
                    public int power;
                    public int count;
                    public int stack;
                    public int duration;
                    public boolean enabled;
                    public int slot;
                    public String desc;

                };
                effect.id = stream.readShort();
                effect.timestamp = stream.readInt();
                effect.typeId = stream.readShort();

                effect.rank = stream.readByte();
                effect.cost = stream.readInt();

                effect.name = stream.readUTF();
                effect.desc = stream.readUTF();
                effect.slot = stream.readByte();

                effect.count = stream.readInt();
                effect.stack = stream.readInt();

                effect.active = stream.readBoolean();
                effect.power = stream.readInt();

                effect.duration = stream.readInt();
                effect.enabled = stream.readBoolean();

                effects.addElement(effect);

            }
            maxMoves = stream.readInt();
            magicPower = stream.readInt();
            magicDefense = stream.readInt();

            accuracy = stream.readInt();
            evasion = stream.readInt();
            critChance = stream.readInt();
            blockChance = stream.readInt();
            resistance = stream.readInt();

            attackPower = stream.readInt();
            defense = stream.readInt();

            agility = stream.readInt();
            intellect = stream.readInt();

            flagA = stream.readBoolean();
            movesLeft = stream.readInt();

            speed = stream.readInt();
            active = stream.readBoolean();
            paused = stream.readBoolean();
            // The bonus count is a short while the level count is a byte; recalcStats needs both
            // arrays to be at least UnitType.typeCount long.
            skillBonuses = new int[stream.readShort()];
            for (int i = 0; i < skillBonuses.length; i++) {
                skillBonuses[i] = stream.readInt();
            }
            // The trailing int is read and dropped, which moves the stream past the end of this
            // record.
            stream.readInt();
        } catch (IOException ignored) {
        }
        // Runs even after a read error. The attached point comes from the first item, with
        // itemKind as y and itemId as x, and stays at -1 when there are no items.
        targetX = targetY = -1;
        if (itemsB.size() > 0) {
            targetY = ((Item) itemsB.firstElement()).itemKind;
            targetX = ((Item) itemsB.firstElement()).itemId;
        }
        // The trailing point starts offset from the unit by the view offset, and update then
        // steers it in.
        pathX = defaultX + GameMain.viewOffsetX;
        pathY = defaultY + GameMain.viewOffsetY;
        recalcStats();
    }
}
