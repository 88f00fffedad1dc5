/*
 * Drives one map-walking unit: its input direction, slip velocity, a trailing marker, level growth
 * over time, a slot countdown and drawing. Each frame the caller sets directionHeld and calls
 * updateDirection, then update, then render; startAttack and endAttack switch the unit into and
 * out of the attack direction. recalcStats rebuilds activeStats from baseStats plus bonusStats
 * through the loaded SkillTable entries, and reset, load and copyTo all end with it. load reads
 * one fixed binary record, and a caller must be finished loading SkillTable before constructing or
 * resetting so the stat arrays match SkillTable.count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerStats extends MapWalker {
    public boolean active = false;
    public boolean paused = false;
    public int stepCount = 0;
    public Vector events = new Vector();
    /**
     * Indexed by movement direction 0-7; updateDirection reads it, and only clearInput, reset and
     * the constructor clear it.
     */
    public boolean[] directionHeld = new boolean[8];
    /**
     * Collects Engine.frameDelta and is spent in whole moveInterval chunks, one velocity step per
     * chunk, so any remainder carries into the next frame.
     */
    public int moveAccum;
    /**
     * Spent in chunks of 1000, and each chunk adds to accumulator.
     */
    public int leadTime;
    /**
     * Holds thousandths of a level; update moves each whole 1000 into level.
     */
    public int accumulator;
    public FlagState pose;
    // 0-7 are movement directions, 8 is standing still, 9 is attacking
    public int direction;
    public int lastDirection;
    /**
     * Only 0 and 1 let update add frame time; startAttack moves 0 to 1 and endAttack moves 1 to 0,
     * so any other value leaves those timers untouched.
     */
    public int phase;
    public boolean noSlowdown;
    /**
     * -1 on either axis turns the marker off; load sets both from the first entity.
     */
    public int lookupX = -1;
    public int lookupY = -1;
    /**
     * Where the marker is drawn; update pulls it toward the player's position.
     */
    public int anchorX = -1;
    public int anchorY = -1;
    public int distance;
    public int targetDistance;
    public int speed;
    public String name;
    public String typeName;
    public int kind;
    public int state;
    public int cooldown;
    public int rank;
    public int slotCount;
    public int spriteIndex;
    public int decorationIndex;
    public int rate;
    public int slipLimit;
    public int maxLevel;
    public int slipCounter;
    public int abilityId;
    public int cooldownTimer;
    public int defense;
    public int hitBonus;
    public int cost;
    public int duration;
    public int distanceBonus;
    public int minDamage;
    public int horizontalRef;
    public int maxHitChance;
    public int moveInterval;
    public int slipRate;
    public int level;
    public int shotsFired;
    public int velocity;
    /**
     * allStats[i] is always rebuilt as baseStats[i] + bonusStats[i] by recalcStats.
     */
    public int[] baseStats;
    public int[] bonusStats;
    public int[] allStats;
    public int totalDamage;
    public int damageTaken;
    /**
     * Twenty slots summed from the SkillTable contributions; update reads slot 10 and slot 9 as
     * resistance percentages.
     */
    public int[] activeStats = new int[20];
    public Vector spawns = new Vector();
    public Vector entities = new Vector();
    public boolean isDead;
    public static int sharedCounter;
    public static int sharedTimer;
    public int bonus = 0;
    
    /**
     * Stat arrays take SkillTable.count at construction time, which is 19 until SkillTable.loadAll
     * replaces it.
     */
    public PlayerStats(int initialX, int initialY, int width, int height, int originX, int originY) {
        super(initialX, initialY, width, height, originX, originY);
        this.pose = new FlagState(0);
        this.pose.reset();
        this.direction = 8;
        this.state = 0;
        for(int i = 0; i < 8; ++i) {
            this.directionHeld[i] = false;
        }
        
        this.velocity = 0;
        this.accumulator = 0;
        this.moveAccum = 0;
        this.leadTime = 0;
        this.lastDirection = 8;
        this.events.removeAllElements();
        this.phase = 0;
        this.baseStats = new int[SkillTable.count];
        this.bonusStats = new int[SkillTable.count];
        this.allStats = new int[SkillTable.count];
    }
    
    /**
     * Returns 0 when distance exceeds targetDistance by at least Prop.closeRange, 1 when it falls
     * short by at least that much, and 2 otherwise. Example with closeRange 10: distance 50
     * against target 30 gives 0, distance 35 gives 2.
     */
    public final int getMoveDirection() {
        if(this.distance > this.targetDistance) {
            int difference;
            if((difference = this.distance - this.targetDistance) >= Prop.closeRange) {
                return 0;
            }
        } else if(this.distance < this.targetDistance && this.targetDistance - this.distance >= Prop.closeRange) {
            return 1;
        }

            return 2;
            
    }
    
    /**
     * Returns the unit to a blank state at (x, y) with the marker anchored on it. activeStats may
     * still end nonzero, because every skill adds its level-0 bonus value.
     */
    public final void reset(int x, int y) {
        this.setPosition(x, y);
        for(int i = 0; i < 8; ++i) {
            this.directionHeld[i] = false;
        }
        
        this.velocity = 0;
        this.accumulator = 0;
        this.moveAccum = 0;
        this.leadTime = 0;
        this.phase = 0;

        for(int i = 0; i < 20; ++i) {
            this.activeStats[i] = 0;
        }

        for(int i = 0; i < this.baseStats.length; ++i) {
            this.baseStats[i] = 0;
        }

        for(int i = 0; i < this.bonusStats.length; ++i) {
            this.bonusStats[i] = 0;
        }

        for(int i = 0; i < this.allStats.length; ++i) {
            this.allStats[i] = 0;
        }

        this.pose.reset();
        this.direction = 8;
        this.events.removeAllElements();
        this.slotCount = 0;
        this.totalDamage = 0;
        this.damageTaken = 0;
        this.velocity = 0;
        this.shotsFired = 0;
        this.isDead = false;
        this.spawns.removeAllElements();
        this.entities.removeAllElements();
        // The anchor must be placed after setPosition so it starts on the new position.
        this.anchorX = this.positionX;
        this.anchorY = this.positionY;
        this.recalcStats();
    }

  /**
   * For each skill, writeValueTo puts bonuses[allStats[i]] into contribution[slot], which is then
   * added into activeStats; skills sharing a slot add up. Example: a skill with slot 3, level 2
   * and bonuses {0,5,12} adds 12 to activeStats[3]. Each allStats value must be a valid index into
   * that skill's bonuses, and each slot must be below 20.
   */
  private void recalcStats() {
        int i;
        for(i = 0; i < 20; ++i) {
            this.activeStats[i] = 0;
        }

        int[] contribution = new int[20];
        for(i = 0; i < SkillTable.count; ++i) {
            this.allStats[i] = this.baseStats[i] + this.bonusStats[i];
            SkillTable.all[i].writeValueTo(contribution, this.allStats[i]);

            for(int j = 0; j < 20; ++j) {
                this.activeStats[j] += contribution[j];
                // Clearing contribution inside the same pass keeps one skill's value from being
                // added again for the next skill.
                contribution[j] = 0;
            }
        }

    }

    /**
     * Returns 5 only on the frame where slotCount first drops to zero; on every other call it
     * returns -1.
     */
    public final int update(LevelData level, Board board, SpriteSheet[] sprites, Decoration[] decorations) {
        int result = -1;
        if(this.phase == 0 || this.phase == 1) {
            this.moveAccum = (int)((long)this.moveAccum + (long)Engine.frameDelta);
            this.leadTime = (int)((long)this.leadTime + (long)Engine.frameDelta);
        }

        // moveInterval must be positive, otherwise moveAccum never falls below it and this loop
        // does not end.
        while
            (this.moveAccum >= this.moveInterval) {
            if(board.moveKind == 0) {
                // Resistance is 100 minus activeStats[10], floored at 0, and each step is
                // slipRate*speedScale*resistance/100000 in long arithmetic to avoid int overflow.
                // Example: slipRate 200, speedScale 1000 and activeStats[10] of 25 give
                // 200*1000*75/100000 = 150 per step.
                int resistance = 100 - this.activeStats[10];
                if(resistance < 0) {
                    resistance = 0;
                }

                this.velocity += (int)((long)this.slipRate * (long)Prop.props[this.kind].speedScale * (long)resistance / 100000L);
            } else if(board.moveKind == 1) {
                int resistance = 100 - this.activeStats[9];
                if(resistance < 0) {
                    resistance = 0;
                }

                this.velocity -= (int)((long)this.slipRate * (long)Prop.props[this.kind].speedScale * (long)resistance / 100000L);
            } else if(board.moveKind == 2) {

                // This mode decays velocity by slipRate toward zero and clamps so it never crosses
                // zero. Example: -150 with slipRate 200 becomes +50, which is then set to 0.
                if(this.velocity < 0) {
                    this.velocity += this.slipRate;
                    if(this.velocity > 0) {
                        this.velocity = 0;
                    }
                } else {
                    this.velocity -= this.slipRate;
                    if(this.velocity < 0) {
                        this.velocity = 0;
                    }
                }
            }

            this.moveAccum -= this.moveInterval;
        }

        // Velocity is kept within -100000 to 100000 whatever number of steps ran.
        if(this.velocity > 100000) {
            this.velocity = 100000;
        }

        if(this.velocity < -100000) {
            this.velocity = -100000;
        }

        if(this.lookupX > -1 && this.lookupY > -1) {
            // the anchor trails the player, moving one unit per step
            for(int step = 0; step < Prop.iterations; ++step) {
                // Each pass moves the anchor at most one unit per axis, and only while its squared
                // distance is at least Prop.minDistSq.
                int dx = this.positionX - this.anchorX;
                int dy = this.positionY - this.anchorY;
                if(dx * dx + dy * dy >= Prop.minDistSq) {
                    // When the player is above the anchor, the x step is measured against
                    // Prop.axisTolerance instead of zero, and the anchor always steps up one.
                    if(dy < 0) {
                        if(dx < Prop.axisTolerance) {
                            --this.anchorX;
                        }

                        if(dx > Prop.axisTolerance) {
                            ++this.anchorX;
                        }

                        --this.anchorY;
                    } else {
                        // Otherwise the anchor steps one unit toward the player on each axis that
                        // differs, and it never steps up here.
                        if(dx < 0) {
                            --this.anchorX;
                        }

                        if(dx > 0) {
                            ++this.anchorX;
                        }

                        if(dy > 0) {
                            ++this.anchorY;
                        }
                    }
                }
            }

            // This loop has no step limit; when it exits, the anchor's squared distance to the
            // player is below Prop.arriveDistSq.
            while(true) {
                int dx = this.positionX - this.anchorX;
                int dy = this.positionY - this.anchorY;
                if(dx * dx + dy * dy < Prop.arriveDistSq) {
                    break;
                }

                if(dy < 0) {
                    if(dx < Prop.axisTolerance) {
                        --this.anchorX;
                    }

                    if(dx > Prop.axisTolerance) {
                        ++this.anchorX;
                    }

                    --this.anchorY;
                } else {
                    if(dx < 0) {
                        --this.anchorX;
                    }

                    if(dx > 0) {
                        ++this.anchorX;
                    }

                    if(dy > 0) {
                        ++this.anchorY;
                    }
                }
            }
        }

        int previousLevel = this.level;

        // Each full 1000 of leadTime adds maxLevel*rate/6. Example: maxLevel 60 and rate 5 add 50,
        // so a level is gained after every 20 such chunks.
        while(this.leadTime >= 1000) {

            this.accumulator = this.accumulator + (int)((long)this.maxLevel * (long)this.rate / 6L);
            this.leadTime -= 1000;
        }
            
        // Whole thousands become levels and the remainder stays in accumulator.
        if(this.accumulator / 1000 > 0) {
            this.level = this.level + this.accumulator / 1000;
            this.accumulator %= 1000;
        }

        // Level is capped at maxLevel.
        if(this.level > this.maxLevel) {
            this.level = this.level < this.maxLevel ? previousLevel : this.maxLevel;
        }

        if(this.phase == 0 || this.phase == 1) {
            for(int i = 0; i < this.entities.size(); ++i) {
                UnitData unit = (UnitData)this.entities.elementAt(i);
                // Each entity's currentIndex advances by frameDelta*trackSpeed/1000, and each
                // whole classId it passes costs one slot. Example: frameDelta 50 and trackSpeed
                // 2000 add 100; with classId 80 a value of 30 reaches 130, takes one slot and
                // leaves 50. classId must be positive or the inner loop never ends.
                unit.currentIndex = (int)((long)unit.currentIndex + (long)Engine.frameDelta * (long)Prop.trackSpeed / 1000L);

                while(unit.currentIndex >= unit.classId) {
                    --this.slotCount;
                    unit.currentIndex = unit.currentIndex - unit.classId;
                }
            }
        }

        int needsRecalc = 0;
        // slotCount is floored at zero; isDead changes only on a transition, and either transition
        // triggers a stat rebuild.
        if(this.slotCount <= 0) {
            this.slotCount = 0;
            if(!this.isDead) {
                this.isDead = true;
                needsRecalc = 1;
                this.slotCount = 0;
                result = 5;

                for(int i = 0; i < this.entities.size(); ++i) {
                    if(((UnitData)this.entities.elementAt(i)).defense != 0) {
                        this.entities.elementAt(i);
                    }
                }
            }
        } else if(this.isDead) {
            this.isDead = false;
            needsRecalc = 1;

            for(int i = 0; i < this.entities.size(); ++i) {
                this.entities.elementAt(i);
            }
        }

        if(needsRecalc != 0) {
            this.recalcStats();
        }

        // levels is indexed by direction, so it needs entries for 8 (standing) and 9 (attacking)
        // as well as the eight moves.
        level.levels[this.direction].advanceState(this.pose);
        if(this.direction < 8 && this.kind >= 0 && this.kind < Prop.props.length) {
            // steps collects frame time, and each whole frameCounts[direction] causes one move in
            // the current direction; a long frame can cause several moves.
            for(this.steps = (int)((long)this.steps + (long)Engine.frameDelta); this.steps >= Prop.props[this.kind].frameCounts[this.direction]; this.steps -= Prop.props[this.kind].frameCounts[this.direction]) {
                this.move(this.direction, board, sprites, decorations, Prop.props[Prop.hero.kind].attackDelay);
            }
        }

        return result;
    }

    /**
     * Moves one step away from the attack point by aiming at the point mirrored through the
     * player. Example: player at (10,10) hit from (7,12) aims at (13,8).
     */
    public final void reflectAttack(Board board, int fromX, int fromY, SpriteSheet[] sprites, Decoration[] decorations) {
        int dx = this.positionX - fromX, dy = this.positionY - fromY;
        int newX, newY;
        
        newX = this.positionX + dx;
        newY = this.positionY + dy;
        
        this.move(
            this.getDirection(board, newX, newY),
            board, sprites, decorations,
            Prop.props[Prop.hero.kind].attackDelay);
    }

    public final void render(Graphics graphics, LevelData levelData) {
        // Screen coordinates are the position minus the level's cols and rows.
        int screenX = this.positionX - levelData.cols;
        int screenY = this.positionY - levelData.rows;
        boolean showMarker;
        // the marker is drawn behind the player when above it, in front when below
        if((showMarker = this.lookupY > -1 && this.lookupX > -1) && this.anchorY <= this.positionY) {
            // While moving, the marker uses Prop.flashTime with zero frames; when standing or
            // attacking it uses zero time with Prop.flashFrames.
            int flashTime = 0;
            int flashFrames = Prop.flashFrames;
            if(this.direction < 8) {
                flashTime = Prop.flashTime;
                flashFrames = 0;
            }
            
            Unit.drawUnit(
                graphics,
                this.anchorX, this.anchorY,
                this.lookupX, this.lookupY,
                true, flashTime, flashFrames);
        }

        // The decoration is drawn at the world position, not at screenX and screenY.
        if(this.decorationIndex >= 0) {
            Prop.decorations[this.decorationIndex].draw(graphics, this.positionX, this.positionY);
        }

        // Moving uses the animated pose; standing and attacking draw frame 0 of the last movement
        // direction.
        if(this.direction < 8) {
            levelData.levels[this.direction].drawState(graphics, this.pose, screenX, screenY);
        } else {
            levelData.levels[this.lastDirection].drawAt(graphics, 0, screenX, screenY);
        }

        if(showMarker && this.anchorY > this.positionY) {
            int flashTime = 0;
            int flashFrames = Prop.flashFrames;
            if(this.direction < 8) {
                flashTime = Prop.flashTime;
                flashFrames = 0;
            }

            Unit.drawUnit(
                graphics,
                this.anchorX, this.anchorY,
                this.lookupX, this.lookupY,
                true, flashTime, flashFrames);
        }

    }

    /**
     * Direction 9 makes updateDirection ignore input until endAttack sets direction back to 8.
     */
    public final void startAttack() {
        this.direction = 9;
        if(this.phase == 0) {
            this.phase = 1;
        }

        this.pose.reset();
    }

    public final void endAttack() {
        this.direction = 8;
        if(this.phase == 1) {
            this.phase = 0;
        }

        this.pose.reset();
    }

    public final void clearInput() {
        for(int i = 0; i < this.directionHeld.length; ++i) {
            this.directionHeld[i] = false;
        }

    }

    /**
     * Adjacent held pairs are checked first: 7 with 1 gives 0, 1 with 3 gives 2, 3 with 5 gives 4,
     * and 5 with 7 gives 6. Otherwise the highest held index wins, so holding 2 and 6 gives 6, and
     * holding nothing gives 8.
     */
    public final void updateDirection() {
        if(this.direction == 9) {
            return;
        }

        int newDirection = 8;
        if(this.directionHeld[7] && this.directionHeld[1]) {
            newDirection = 0;
        } else if(this.directionHeld[1] && this.directionHeld[3]) {
            newDirection = 2;
        } else if(this.directionHeld[3] && this.directionHeld[5]) {
            newDirection = 4;
        } else if(this.directionHeld[5] && this.directionHeld[7]) {
            newDirection = 6;
        } else {
            for(int i = 0; i < 8; ++i) {
                if(this.directionHeld[i]) {
                    newDirection = i;
                }
            }
        }

        if(newDirection != this.direction) {
            // lastDirection only keeps movement directions, so render still has a facing when the
            // unit stops.
            if(newDirection < 8) {
                this.lastDirection = newDirection;
            }

            this.direction = newDirection;
            // The pose restarts only when the direction actually changes, so holding a key does
            // not restart the animation.
            this.pose.reset();
        }
    }

    /**
     * baseStats, spawns, entities and events are shared by reference, so later changes through
     * either object show in both. Position and bonusStats are not copied, and the target
     * recalculates with its own bonusStats.
     */
    public final void copyTo(PlayerStats target) {
        target.name = this.name;
        target.kind = this.kind;
        target.state = this.state;
        target.rank = this.rank;
        target.slotCount = this.slotCount;
        target.velocity = this.velocity;
        target.totalDamage = this.totalDamage;
        target.damageTaken = this.damageTaken;
        target.shotsFired = this.shotsFired;
        target.typeName = this.typeName;
        target.spriteIndex = this.spriteIndex;
        target.decorationIndex = this.decorationIndex;
        target.horizontalRef = this.horizontalRef;
        target.moveInterval = this.moveInterval;
        target.slipRate = this.slipRate;
        target.maxHitChance = this.maxHitChance;
        target.baseStats = this.baseStats;
        target.spawns = this.spawns;
        target.entities = this.entities;
        target.distance = this.distance;
        target.targetDistance = this.targetDistance;
        target.speed = this.speed;
        target.cooldown = this.cooldown;
        target.events = this.events;
        target.maxLevel = this.maxLevel;
        target.slipCounter = this.slipCounter;
        target.abilityId = this.abilityId;
        target.defense = this.defense;
        target.hitBonus = this.hitBonus;
        target.cost = this.cost;
        target.slipLimit = this.slipLimit;
        target.distanceBonus = this.distanceBonus;
        target.minDamage = this.minDamage;
        target.cooldownTimer = this.cooldownTimer;
        target.duration = this.duration;
        target.noSlowdown = this.noSlowdown;
        target.level = this.level;
        target.rate = this.rate;
        // The lookup values are copied but the anchor is not, so the target's marker starts from
        // its own anchor.
        target.lookupY = this.lookupY;
        target.lookupX = this.lookupX;
        target.active = this.active;
        target.paused = this.paused;
        target.recalcStats();
    }

    /**
     * Fields are read in a fixed order that must match the writer. If an IOException occurs,
     * fields read before it keep their new values and later ones keep their old values, and the
     * marker setup and stat rebuild below still run.
     */
    public final void load(DataInputStream input) {
        try {
            this.name = input.readUTF();
            this.kind = input.readInt();
            this.state = input.readInt();
            this.rank = input.readInt();
            this.slotCount = input.readInt();
            this.velocity = input.readInt();
            this.totalDamage = input.readInt();
            this.damageTaken = input.readInt();
            this.shotsFired = input.readInt();
            this.typeName = input.readUTF();
            this.spriteIndex = input.readInt();
            this.decorationIndex = input.readInt();
            this.horizontalRef = input.readInt();
            this.moveInterval = input.readInt();
            this.slipRate = input.readInt();
            this.maxHitChance = input.readInt();
            // Stat array lengths come from the stream, while recalcStats indexes them up to
            // SkillTable.count.
            this.baseStats = new int[input.readInt()];

            for(int i = 0; i < this.baseStats.length; ++i) {
                this.baseStats[i] = input.readInt();
            }

            int spawnCount = input.readInt();
            this.spawns.removeAllElements();

            for(int i = 0; i < spawnCount; ++i) {
                // Each spawn is five integers in the order typeId, positionX, positionY, jitterId,
                // delay.
                this.spawns.addElement(new PlayerStats$Spawn(input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt()));
            }

            int entityCount = input.readInt();
            this.entities.removeAllElements();

            for
                (int i = 0; i < entityCount; ++i) {
                // Each UnitData reads its own record from the same stream, so its format sits
                // between the spawn list and the distance field.
                this.entities.addElement(new UnitData());
                ((UnitData)this.entities.lastElement()).load(input);
            }

            this.distance = input.readInt();
            this.targetDistance = input.readInt();
            this.speed = input.readInt();
            this.cooldown = input.readInt();
            this.events.removeAllElements();
            int eventCount = input.readInt();

            for
                (int i = 0; i < eventCount; ++i) {
                // Each event record is read in this field order, with timestamp as the only long.
                Event event = new Event();
                event.eventId = input.readInt();
                event.timestamp = input.readLong();
                event.metaId = input.readInt();
                event.x = input.readInt();
                event.y = input.readInt();
                event.name = input.readUTF();
                event.message = input.readUTF();
                event.sourceId = input.readInt();
                event.weaponId = input.readInt();
                event.killed = input.readBoolean();
                event.damage = input.readInt();
                event.hp = input.readInt();
                event.read = input.readBoolean();
                this.events.addElement(event);
            }

            this.maxLevel = input.readInt();
            this.slipCounter = input.readInt();
            this.abilityId = input.readInt();
            this.cooldownTimer = input.readInt();
            this.defense = input.readInt();
            this.hitBonus = input.readInt();
            this.cost = input.readInt();
            this.duration = input.readInt();
            this.slipLimit = input.readInt();
            this.distanceBonus = input.readInt();
            this.minDamage = input.readInt();
            this.noSlowdown = input.readBoolean();
            this.level = input.readInt();
            this.rate = input.readInt();
            this.active = input.readBoolean();
            this.paused = input.readBoolean();
            this.bonusStats = new int[input.readInt()];

            for(int i = 0; i < this.bonusStats.length; ++i) {
                this.bonusStats[i] = input.readInt();
            }
        } catch (IOException e) {
        }

        // The marker is enabled only when there is at least one entity: lookupX comes from the
        // first entity's maxHealth and lookupY from its maxMana.
        this.lookupY = -1;
        this.lookupX = -1;
        if
        (this.entities.size() > 0) {
            this.lookupY = ((UnitData)this.entities.firstElement()).maxMana;
            this.lookupX = ((UnitData)this.entities.firstElement()).maxHealth;
        }

        // The anchor starts offset by Prop.offsetX and offsetY, and the next update pulls it
        // toward the player.
        this.anchorX = this.positionX + Prop.offsetX;
        this.anchorY = this.positionY + Prop.offsetY;
        this.recalcStats();
    }

    /**
     * A plain record filled by load, one per stored event.
     */
    public static final class Event {
        public int eventId;
        public long timestamp;
        public int metaId;
        public int x;
        public int y;
        public int hp;
        public int damage;
        public boolean read;
        public int weaponId;
        public int sourceId;
        public String name;
        public String message;
        public boolean killed;
    }

}
