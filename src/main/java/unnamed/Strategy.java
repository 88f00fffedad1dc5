/*
 * Holds one player unit's state and draws it: its stats, equipment commands, movement, gold
 * regeneration, and a companion sprite that trails behind it. load reads the whole unit from a
 * server stream in a fixed field order, then derives the companion box, pet fields, display point
 * and damage table. resetState clears the same state for a fresh placement. Each frame the caller
 * can run updateFacing from the key flags, update to advance timers, gold, movement and the
 * trailing point, and paint to draw the unit, its equipment layers and the companion in depth
 * order. refreshStats rebuilds damageTable whenever stats are loaded, reset, copied or combat
 * state changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Strategy extends PathWalker{
    /**
     * Display point of the trailing companion sprite. It stays -1 until resetState or load places
     * it, and update then walks it toward the unit.
     */
    public int displayY = -1;
    public int displayX = -1;
    /**
     * load sets homeX to Integer.MAX_VALUE and homeY to 0, and copyTo passes both on.
     */
    public int homeX, homeY;
    public int worldId;        // set by GameClient.loadWorld from the reply before the hero record
    // Crystal balance; the poll thread sets it (payload 2). Which int of the hero record carries it
    // is not known, so load does not touch it.
    public int crystals;
    // Read by the menus. No field of the hero record is known to carry them, so load does not set
    // them yet (points excepted: load copies the level into it for the skill menus): hero class
    // group and sex (ClassMenu), army size bonuses
    // (GameMenu), clan leader, squad phase/player/target (SquadMenu), active premium, SMS serial.
    public int points;
    public int currentSlot;
    public int extraA, extraB, extraC;
    public int leaderCode = -1;
    public int phase;
    public int playerId;
    public int targetIndex = -1;
    public int premiumSlot = -1;
    public int serial;
    // Also read by the menus and kept by the client only: the text about himself the player last
    // set (GameMenu), and his pet (CrystalShopMenu; negative means no pet; load copies boxW/boxH).
    public String description = "";
    public int petId = -1, petLevel = -1;
    /**
     * These flags are read at the very end of load and passed on by copyTo.
     */
    public boolean isSelected = false;
    public boolean isMoving = false;
    public boolean isCharging = false;
    public boolean isDone = false;
    public boolean isHidden = false;
    public boolean currentMode2 = false;
    public int attackCharge = 0;
    public byte typeId;
    public int level;
    /**
     * Rows of three strings: a name, then two ints as decimal text. readRecords swaps in a whole
     * new array while holding lock.
     */
    public String[][] records = new String[0][];
    public static int totalKills;
    public static int totalTurns;
    /**
     * Guards the replacement of records in readRecords.
     */
    public final Object lock = new Object();
    /**
     * Holds CommandEntry elements filled by load. copyTo hands the same Vector to the target, so
     * both units then share it.
     */
    public Vector commands = new Vector();
    public boolean[] keys = new boolean[8];  // one flag per direction 0-7
    public int moveTimer;
    public int facing;         // direction index 0-7, 8 = idle
    /**
     * Animation state for the current pose. Every change of facing or pose resets it, and update
     * advances it only while a direction is held.
     */
    public Slot animation;
    public int moveAccum;      // elapsed ms toward the next full second
    public int moveRemainder;  // thousandths of gold not yet added
    public int lastFacing;     // last non-idle direction
    /**
     * In modes 0 and 1 the move and regeneration clocks run; any other value stops them.
     * setAttackPose switches 0 to 1 and setIdlePose switches 1 to 0. In mode 1, updateFacing
     * leaves facing as it is.
     */
    public int mode;
    public boolean wasHit;
    /**
     * Companion box size, taken from the first trigger in load. A value of -1 in either field
     * means no companion, so update skips the trailing point and paint draws no companion.
     */
    public int boxW = -1;
    public int boxH = -1;
    /**
     * Compared against each other by getOverlapState.
     */
    public int startPos;
    public int endPos;
    public int speed;
    /**
     * Time carried toward the next step. Each full period from the stance's flags table moves the
     * unit once.
     */
    public int frameTicks=0;
    /**
     * Countdown in milliseconds; update lowers it by frame time and clears hasTimer at zero.
     */
    public boolean hasTimer = false;
    public long timerLeft = 0L;
    /**
     * A value of -1 means no effect. update counts effectTime down and puts the id back to -1 when
     * the time runs out.
     */
    public byte effectId = -1;
    public long effectTime = 0L;
    public int hitCount = 0;
    public int kills = 0;
    public String name;
    public String label;
    public int  stance;
    public int  power;
    public int  armor;
    public int  range; 
    public int  hp;
    public int  maxHp;
    public int  portraitId;
    public int  regenRate;
    public int  cost;
    public int  rank;
    public int  defense;
    public int  agility;
    public int  luck;
    public int morale;
    public int  fatigue;
    public int  wounds;
    public int  healing;
    public int  experience;
    public int startX;
    public int startY;
    public int gold;
    public int turnTimer;
    public int turnCount;
    public int queued;
    public int pendingCount;
    /**
     * Per-skill levels indexed like UnitType.types. load fills baseStats and bonusStats from
     * count-prefixed lists, and refreshStats keeps totalStats as their clamped sum.
     */
    public int[] baseStats;
    public int[] bonusStats;
    public int[] totalStats;
    /**
     * Twenty sums that refreshStats builds from every skill's level cost; resetState and
     * refreshStats both assume exactly 20 entries.
     */
    public int[] damageTable;
    public int[] resources;
    public Vector effects;
    /**
     * ObjectInfo entries read by load; the first one supplies the companion box size.
     */
    public Vector triggers;
    /**
     * Set when hp drops to zero or below and cleared when hp is positive again. Each change makes
     * update rebuild damageTable.
     */
    public boolean inCombat;

    /**
     * Starts idle with facing and lastFacing both 8, so paint falls back to direction 3 until a
     * key sets one. The stat arrays are sized to UnitType.typeCount here, but load replaces the
     * base and bonus arrays with whatever lengths the stream gives.
     */
    public Strategy(int id, int x, int y, int width, int height, int type) {
        super(id, x, y, width, height, type);
       // Twenty entries, matching the fixed loops in resetState and refreshStats.
       this.damageTable =new int[20];
       this.effects =new Vector();
       this.triggers =new Vector();
        this.animation = new Slot(0);
        this.animation.reset();
        this.facing = 8;
        this.power = 0;
        for(int i = 0; i < 8; ++i) {
            this.keys[i] = false;
        }

        this.turnCount = 0;
        this.moveTimer = 0;
        this.moveAccum = 0;
        this.moveRemainder = 0;
        this.lastFacing = 8;
        this.commands.removeAllElements();
        this.mode = 0;
        this.baseStats = new int[UnitType.typeCount];
        this.bonusStats = new int[UnitType.typeCount];
        this.totalStats = new int[UnitType.typeCount];
    }

    /**
     * Returns 0 when startPos exceeds endPos by at least GameClient.repeatDelay, and 1 when endPos
     * exceeds startPos by that much; otherwise it returns 2. Example: with repeatDelay 5, start 10
     * and end 3 give 0, while start 3 and end 6 give 2.
     */
    public final int getOverlapState() {
        if (this.startPos > this.endPos) {
            int diff;
            if ((diff = this.startPos - this.endPos) >= GameClient.repeatDelay) {
                return 0;
            }
        } else {
            int diff;
            if (this.startPos < this.endPos && (diff = this.endPos - this.startPos) >= GameClient.repeatDelay) {
                return 1;
            }
        }

        return 2;
    }

    /**
     * Puts the unit at (x, y) with keys, clocks, mode, stats, animation, commands, hp, counters
     * and both lists cleared. The display point lands exactly on the unit, not at load's offset.
     */
    public final void resetState(int x, int y) {
        this.setPosition(x, y);

        for(int i = 0; i < 8; ++i) {
            this.keys[i] = false;
        }

        this.turnCount = 0;
        this.moveTimer = 0;
        this.moveAccum = 0;
        this.moveRemainder = 0;
        this.mode = 0;

        for(int i = 0; i < 20; ++i) {
            this.damageTable[i] = 0;
        }

        // These loops use each array's own length because load may have resized baseStats and
        // bonusStats.
        for(int i = 0; i < this.baseStats.length; ++i) {
            this.baseStats[i] = 0;
        }

        for(int i = 0; i < this.bonusStats.length; ++i) {
            this.bonusStats[i] = 0;
        }

        for(int i = 0; i < this.totalStats.length; ++i) {
            this.totalStats[i] = 0;
        }

        this.animation.reset();
        this.facing = 8;
        this.commands.removeAllElements();
        this.hp = 0;
        this.queued = 0;
        this.pendingCount = 0;
        this.turnCount = 0;
        this.turnTimer = 0;
        this.inCombat = false;
        this.effects.removeAllElements();
        this.triggers.removeAllElements();
        this.displayX = posX;
        this.displayY = posY;
        // With every level at zero, this leaves damageTable holding the level-0 costs of each
        // skill.
        this.refreshStats();
    }

    /**
     * Sums each skill's cost row for its current level into damageTable, using a scratch table of
     * 20.
     */
    private void refreshStats() {
        int skill;
        for(skill = 0; skill < 20; ++skill) {
            this.damageTable[skill] = 0;
        }

        int[] levelValues = new int[20];

        for(skill = 0; skill < UnitType.typeCount; ++skill) {
            // A stat missing from a shorter base or bonus array counts as 0.
            int baseValue = skill < this.baseStats.length ? this.baseStats[skill] : 0;
            int bonusValue = skill < this.bonusStats.length ? this.bonusStats[skill] : 0;
            this.totalStats[skill] = baseValue + bonusValue;
            // The level is clamped to the last valid cost index. Example: base 3 plus bonus 4 with
            // six level costs gives level 5.
            this.totalStats[skill] = Math.min(this.totalStats[skill], UnitType.types[skill].levelCosts.length - 1);
            UnitType.types[skill].applyCost(levelValues, this.totalStats[skill]);

            // The scratch table is summed and then zeroed for each skill, so every applyCost call
            // starts from zeros.
            for(int i = 0; i < 20; ++i) {
                this.damageTable[i] += levelValues[i];
                levelValues[i] = 0;
            }
        }

    }

    /**
     * Advances one frame by OffscreenBuffer.frameDelta. It returns 5 on the frame hp first reaches
     * zero or below, and -1 otherwise; the trailing-point loop can return early but passes on the
     * same result.
     */
    public final int update(CharacterSprite sprite, SpriteMap map, Widget[] widgets, MapState[] walls) {
        boolean statsChanged = false;
        int result = -1;
        if (this.mode == 0 || this.mode == 1) {
            this.moveTimer = (int)(this.moveTimer + OffscreenBuffer.frameDelta);
            this.moveAccum = (int)(this.moveAccum + OffscreenBuffer.frameDelta);
        }

        int previousGold = this.gold;

        // each full second adds defense * regenRate / 6 thousandths
        while(this.moveAccum >= 1000) {
            // Example: defense 30 and regenRate 2 add 60 / 6 = 10 thousandths per second, so one
            // gold arrives every 100 seconds.
            this.moveRemainder += (int)((long)this.defense * (long)this.regenRate / 6L);
            this.moveAccum -= 1000;
        }

        // Whole thousands move into gold and the fraction stays behind. Example: 2350 adds 2 gold
        // and keeps 350.
        if (this.moveRemainder / 1000 > 0) {
            this.gold += this.moveRemainder / 1000;
            this.moveRemainder %= 1000;
        }

        // Gold is capped at defense, so any excess left by regeneration is cut back to defense.
        int maxGold = this.defense;
        if (this.gold > maxGold) {
            this.gold = this.gold < maxGold ? previousGold : maxGold;
        }

        if (this.hp <= 0) {
            this.hp = 0;
            // Because inCombat is set here, result 5 and the stat rebuild happen only on the first
            // frame of a drop, not on every frame hp stays at zero.
            if (!this.inCombat) {
                statsChanged = true;
                this.inCombat = true;
                this.hp = 0;
              result=5;
                for(int i = 0; i < this.triggers.size(); ++i) {
                    if (((ObjectInfo)this.triggers.elementAt(i)).id!=0) {
                        this.triggers.elementAt(i);
                    }
                }
            }
        } else if (this.inCombat) {
            this.inCombat = false;
            statsChanged = true;

            for(int i = 0; i < this.triggers.size(); ++i) {
                this.triggers.elementAt(i);
            }
        }

        if (statsChanged) {
            this.refreshStats();
        }

        if (this.effectId >= 0) {
            this.effectTime -= OffscreenBuffer.frameDelta;
            if (this.effectTime <= 0L) {
                this.effectTime = 0L;
                this.effectId = -1;
            }
        }

        if (this.hasTimer) {
            this.timerLeft -= OffscreenBuffer.frameDelta;
            if (this.timerLeft <= 0L) {
                this.timerLeft = 0L;
                this.hasTimer = false;
            }
        }

        // The walk animation runs only while a direction is held; idle poses draw a still frame in
        // paint.
        if (this.facing < 8) {
            sprite.slots[CharacterSprite.groupA[this.facing]].advance(this.animation, (int)OffscreenBuffer.frameDelta);
        }

        // The stance check keeps the lookup inside GameClient.characters.
        if (this.facing < 8 && this.stance >= 0 && this.stance < GameClient.characters.length) {
            // Example: a period of 50 ms and a frame of 120 ms give two steps, with 20 ms carried
            // to the next frame.
            for(this.frameTicks = (int)(this.frameTicks + OffscreenBuffer.frameDelta); this.frameTicks >= GameClient.characters[this.stance].flags[this.facing]; this.frameTicks -= GameClient.characters[this.stance].flags[this.facing]) {
                moveInDirection(this.facing, map);
            }
        }

        // Only a unit with a companion moves the trailing point.
        if (this.boxW > -1 && this.boxH > -1) {
            // move the display point one unit at a time until it is close enough to the actor
            while(true) {
                int dx = this.posX - this.displayX;
                int dy = this.posY - this.displayY;
                // The loop stops once the squared distance is within GameClient.mapScale. Example:
                // unit at (10,10), point at (7,10), mapScale 4: one step to x 8 leaves dx 2,
                // squared 4, and the loop stops.
                if (dx * dx + dy * dy <= GameClient.mapScale) {
                    return result;
                }

                // When dy is negative, x aims at an offset of GameClient.bonusC from the unit and
                // y steps up. Otherwise x aims straight at the unit and y only steps down.
                if (dy < 0) {
                    if (dx < GameClient.bonusC) {
                        --this.displayX;
                    }

                    if (dx > GameClient.bonusC) {
                        ++this.displayX;
                    }

                    --this.displayY;
                } else {
                    if (dx < 0) {
                        --this.displayX;
                    }

                    if (dx > 0) {
                        ++this.displayX;
                    }

                    if (dy > 0) {
                        ++this.displayY;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Steps the unit once, in the direction directionTo gives toward the point (x, y) mirrored
     * through the unit. Example: the unit at x 5 pushed from x 3 aims at x 7.
     */
    public final void pushBack(SpriteMap map, int x, int y, Widget[] widgets, MapState[] walls) {
        int targetX = posX + posX - x;
        int targetY = posY + posY - y;
        int direction = this.directionTo(map, targetX, targetY);
        this.moveInDirection(direction, map);
    }

    /**
     * Draws the companion, the portrait unit, then the body with its equipment layers in
     * CharacterSprite.layerOrders order. equipIds maps each layer to a character id, and -1 means
     * the layer is empty.
     */
    public final void paint(Graphics g, CharacterSprite sprite, int[] equipIds) {
        boolean hasSprite = (this.boxH > -1 && this.boxW > -1);

        // Drawing the companion first when it is at or above the unit, and last when it is below,
        // lets the lower of the two overlap the other.
        if (hasSprite && this.displayY <= posY) {
            if (this.facing >= 8) {
                UnitRenderer.drawSprite(g, this.displayX, this.displayY, this.boxW, this.boxH, true, 0, GameClient.battleSlot);
            } else {
                UnitRenderer.drawSprite(g, this.displayX, this.displayY, this.boxW, this.boxH, true, GameClient.state, 0);
            }
        }
			
        // A negative or out-of-range portraitId draws nothing.
        if (portraitId >= 0 && portraitId < GameClient.units.length) {
                GameClient.units[portraitId].draw(g, posX, posY);
        }

        // Moving poses use the groupA slot and the running animation; idle poses use groupB and
        // frame 0.
        if (facing < 8) {
            int slotIndex = CharacterSprite.groupA[facing];
            int[] data = CharacterSprite.layerOrders[slotIndex];
            for (int i = 0; i < data.length; ++i) {
                if (data[i] == -1) {
                    // -1 marks the character's own sprite
                    sprite.slots[slotIndex].drawSlot(g, this.animation, posX - sprite.items[slotIndex].frameIndices[0], posY - sprite.items[slotIndex].frameIndices[1]);
                } else {
					int equipIdx= data[i];
                    // A layer index past the end of equipIds is skipped, as is an empty (-1) slot.
                    if (equipIdx < equipIds.length) {
                        int equipId = equipIds[equipIdx];
                        if (equipId != -1) {
                            CharacterSprite item = GameClient.characters[equipId];
                            item.slots[slotIndex].drawSlot(g, this.animation, posX - item.items[slotIndex].frameIndices[0], posY - item.items[slotIndex].frameIndices[1]);
                        }
                    }
                }
            }
        } else {
            // When no direction was ever set, the idle frame faces direction 3.
            int dir = (lastFacing >= 8) ? 3 : lastFacing;
            int slotIndex = CharacterSprite.groupB[dir];
            int[] data = CharacterSprite.layerOrders[slotIndex];
            for (int j = 0; j < data.length; ++j) {
                if (data[j] == -1) {
					sprite.slots[slotIndex].drawFrame(g, 0, posX - sprite.items[slotIndex].frameIndices[0], posY - sprite.items[slotIndex].frameIndices[1]);
				} else {
                    int equipIdx= data[j];
                    if (equipIdx < equipIds.length) {
                        int itemId = equipIds[equipIdx];
                        if (itemId != -1) {
                            CharacterSprite item = GameClient.characters[itemId];
							item.slots[slotIndex].drawFrame(g, 0, posX - item.items[slotIndex].frameIndices[0], posY - item.items[slotIndex].frameIndices[1]);
                        }
                    }
                }
            }
        }

        if (hasSprite && this.displayY > posY) {
            if (this.facing >= 8) {
                UnitRenderer.drawSprite(g, this.displayX, this.displayY, this.boxW, this.boxH, true, 0, GameClient.battleSlot);
            } else {
                UnitRenderer.drawSprite(g, this.displayX, this.displayY, this.boxW, this.boxH, true, GameClient.state, 0);
            }
        }

    }

    /**
     * Stops walking and resets the animation. Only mode 0 turns into 1; other modes stay as they
     * are.
     */
    public final void setAttackPose() {
        this.facing = 8;
        if (this.mode == 0) {
            this.mode = 1;
        }

        this.animation.reset();
    }

    /**
     * The reverse of setAttackPose: only mode 1 returns to 0.
     */
    public final void setIdlePose() {
        this.facing = 8;
        if (this.mode == 1) {
            this.mode = 0;
        }

        this.animation.reset();
    }

    public final void clearKeys() {
        for(int i = 0; i < this.keys.length; ++i) {
            this.keys[i] = false;
        }

    }

    /**
     * Turns the key flags into a facing, with 8 meaning idle. Nothing happens while mode is 1.
     */
    public final void updateFacing() {
        if (this.mode != 1) {
            int direction = 8;
            // two adjacent keys pressed together give the diagonal between them
            if (this.keys[7] && this.keys[1]) {
                direction = 0;
            } else if (this.keys[1] && this.keys[3]) {
                direction = 2;
            } else if (this.keys[3] && this.keys[5]) {
                direction = 4;
            } else if (this.keys[5] && this.keys[7]) {
                direction = 6;
            } else {
                // Otherwise the highest-numbered pressed key wins, since each later match
                // overwrites the last. Example: keys 1 and 5 give 5, while keys 7, 1 and 3 hit the
                // first pair and give 0.
                for(int i = 0; i < 8; ++i) {
                    if (this.keys[i]) {
                        direction = i;
                    }
                }
            }

            // The animation resets only on a real change. lastFacing keeps the last non-idle
            // direction for paint's idle frame.
            if (direction != this.facing) {
                if (direction < 8) {
                    this.lastFacing = direction;
                }

                this.facing = direction;
                this.animation.reset();
            }

        }
    }

    /**
     * Copies the loaded unit state into target. Arrays and Vectors are assigned by reference, so
     * both units then share baseStats, effects, triggers, commands, resources and records.
     * Position, bonusStats and totalStats are not copied; refreshStats then rebuilds the target's
     * damage table from the shared base and its own bonus stats.
     */
    public final void copyTo(Strategy target) {
        target.name = this.name;
        target.stance = this.stance;
        target.power = this.power;
        target.range = this.range;
        target.hp = this.hp;
        target.turnCount = this.turnCount;
        target.queued = this.queued;
        target.pendingCount = this.pendingCount;
        target.turnTimer = this.turnTimer;
        target.label = this.label;
        target.maxHp = this.maxHp;
        target.portraitId = this.portraitId;
        target.startX = this.startX;
        target.homeX = this.homeX;
        target.homeY = this.homeY;
        target.startY = this.startY;
        target.baseStats = this.baseStats;
        target.effects = this.effects;
        target.triggers = this.triggers;
        target.startPos = this.startPos;
        target.endPos = this.endPos;
        target.speed = this.speed;
        target.hasTimer = this.hasTimer;
        target.timerLeft = this.timerLeft;
        target.effectId = this.effectId;
        target.effectTime = this.effectTime;
        target.hitCount = this.hitCount;
        target.armor = this.armor;
        target.commands = this.commands;
        target.kills = this.kills;
        target.defense = this.defense;
        target.agility = this.agility;
        target.luck = this.luck;
        target.fatigue = this.fatigue;
        target.wounds = this.wounds;
        target.healing = this.healing;
        target.cost = this.cost;
        target.rank = this.rank;
        target.morale = this.morale;
        target.experience = this.experience;
        target.wasHit = this.wasHit;
        target.gold = this.gold;
        target.regenRate = this.regenRate;
        target.boxH = this.boxH;
        target.boxW = this.boxW;
        target.isMoving = this.isMoving;
        target.isSelected = this.isSelected;
        target.isCharging = this.isCharging;
        target.isDone = this.isDone;
        target.isHidden = this.isHidden;
        target.typeId = this.typeId;
        target.level = this.level;
        target.currentMode2 = this.currentMode2;
        target.resources = this.resources;
        target.records = this.records;
        target.refreshStats();
    }

    /**
     * Reads a byte count, then for each record a UTF string and two ints. A negative count throws
     * before anything changes.
     */
    public final void readRecords(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        if (count < 0) {
            throw new IOException("invalid record count");
        }
        // Stream reads happen inside the lock, so lock is held until the whole new array is
        // filled.
        synchronized (this.lock) {

            this.records = new String[count][3];

            for(int i = 0; i < count; ++i) {
                this.records[i][0] = stream.readUTF();
                this.records[i][1] = String.valueOf(stream.readInt());
                this.records[i][2] = String.valueOf(stream.readInt());
            }
        }
    }

    /**
     * Reads every field in a fixed wire order, so the order of reads must match the sender
     * exactly. Derived values come afterwards: companion box, pet fields, display point and damage
     * table.
     */
    public final void load(DataInputStream stream) {
        try {
            this.name = stream.readUTF();
            this.stance = stream.readByte();
            this.range = stream.readShort();
            // The skill menus compare a skill's required level with points ("Твой уровень мал!"),
            // and the hero level is range (GameClient.applyBattleResult's level-up message).
            this.points = this.range;
            this.hp = stream.readInt();
            this.turnCount = 0;
            this.queued = stream.readInt();
            this.pendingCount = stream.readShort();
            this.turnTimer = 0;
            this.label = stream.readUTF();
            this.maxHp = stream.readInt();
            this.portraitId = stream.readByte();
            this.startX = stream.readByte();
            this.homeX = Integer.MAX_VALUE;
            this.homeY = 0;
            this.startY = stream.readInt();
            // A negative stat count throws, which ends the load.
            byte baseCount = stream.readByte();
            if (baseCount < 0) {
                throw new IOException("invalid stat count");
            }
            this.baseStats = new int[baseCount];

            for(int i = 0; i < this.baseStats.length; ++i) {
                this.baseStats[i] = stream.readShort();
            }

            this.effects.removeAllElements();
            byte triggerCount = stream.readByte();
            this.triggers.removeAllElements();

            // A negative trigger count reads no triggers, because the loop does not run.
            for(int i = 0; i < triggerCount; ++i) {
                this.triggers.addElement(new ObjectInfo());
                ((ObjectInfo)this.triggers.lastElement()).read(stream);
            }

            this.startPos = stream.readInt();
            this.endPos = stream.readInt();
            this.speed = stream.readInt();
            this.armor = stream.readByte();
            this.effectId = stream.readByte();
            this.effectTime = stream.readLong();
            this.hasTimer = stream.readBoolean();
            this.timerLeft = stream.readLong();
            this.hitCount = stream.readInt();
            this.commands.removeAllElements();
            short commandCount = stream.readShort();

            // Each entry has a fixed layout, plus three optional parts: altLabel when labelFlag is
            // positive, altName and hasAltName when hasName is set, and label with flags C to J
            // when flagP is set.
            for(int i = 0; i < commandCount; ++i) {
            	CommandEntry entry= new CommandEntry();
                entry.id = stream.readShort();
                entry.uid = stream.readInt();
                entry.kind = stream.readShort();
                entry.slot = stream.readByte();
                entry.power = stream.readInt();
                entry.level = stream.readInt();
                byte bonusCount = stream.readByte();
                entry.bonuses.clear();

                for(int j = 0; j < bonusCount; ++j) {
                    // A repeated key overwrites the earlier value in the Hashtable.
                    entry.bonuses.put(new Byte(stream.readByte()), new Integer(stream.readInt()));
                }

                entry.flagK = stream.readBoolean();
                entry.labelFlag  = stream.readByte();
                if (entry.labelFlag > 0) {
                    entry.altLabel = stream.readUTF();
                }

                entry.hasName = stream.readBoolean();
                if (entry.hasName) {
                    entry.altName = stream.readUTF();
                    entry.hasAltName = stream.readBoolean();
                }

                entry.count = stream.readInt();
                entry.text1 = stream.readUTF();
                entry.text2 = stream.readUTF();
                entry.extraL = stream.readByte();
                entry.base = stream.readInt();
                entry.extraK = stream.readInt();
                entry.scale = stream.readInt();
                entry.flagN = stream.readBoolean();
                entry.flagO = stream.readBoolean();
                entry.speedMod = stream.readInt();
                entry.armor = stream.readInt();
                entry.flagL = stream.readBoolean();
                entry.flagM = stream.readBoolean();
                entry.tier = stream.readByte();
                entry.flagP = stream.readBoolean();
                if (entry.flagP) {
                    entry.label = stream.readUTF();
                    entry.flagC = stream.readBoolean();
                    entry.flagD = stream.readBoolean();
                    entry.flagE = stream.readBoolean();
                    entry.flagF = stream.readBoolean();
                    entry.flagG = stream.readBoolean();
                    entry.flagH = stream.readBoolean();
                    entry.flagI = stream.readBoolean();
                    entry.flagJ = stream.readBoolean();
                }

                this.commands.addElement(entry);
            }

            this.kills = stream.readInt();
            this.defense = stream.readInt();
            this.agility = stream.readInt();
            this.luck = stream.readInt();
            this.morale = stream.readInt();
            this.fatigue = stream.readInt();
            this.wounds = stream.readInt();
            this.healing = stream.readInt();
            this.experience = stream.readInt();
            this.cost = stream.readInt();
            this.rank = stream.readInt();
            // These two ints are read only to keep the stream aligned.
            stream.readInt();
            stream.readInt();
            this.wasHit = stream.readBoolean();
            this.gold = stream.readInt();
            this.regenRate = stream.readInt();
            this.isHidden = stream.readBoolean();
            this.typeId = stream.readByte();
            this.level = stream.readInt();
            this.currentMode2 = stream.readBoolean();
            // bonusStats has a short count prefix, while resources has an int count after one
            // skipped int.
            this.bonusStats = readInts(stream, stream.readShort());

            stream.readInt();
            this.resources = readInts(stream, stream.readInt());

            this.readRecords(stream);
            this.isSelected = stream.readBoolean();
            this.isMoving = stream.readBoolean();
            this.isCharging = stream.readBoolean();
            this.isDone = stream.readBoolean();
        } catch (IOException e) {
            // On any failure the remaining fields keep their earlier values, and the steps below
            // still run.
            GameClient.logError("can load strateg", false, true, e);
        }

        // The box comes from the first trigger, or stays -1 when there are no triggers.
        this.boxH = -1;
        this.boxW = -1;
        if (this.triggers.size() > 0) {
            this.boxH = ((ObjectInfo)this.triggers.firstElement()).height;
            this.boxW = ((ObjectInfo)this.triggers.firstElement()).width;
        }
        // The pet CrystalShopMenu renames is this unit, drawn at the display point.
        this.petId = this.boxW;
        this.petLevel = this.boxH;

        // The trailing point starts offset from the unit by GameClient.bonusA and bonusB.
        this.displayX = posX + GameClient.bonusA;
        this.displayY = posY + GameClient.bonusB;
        this.refreshStats();
    }

    /**
     * Reads count ints into an array exactly count long; a negative count throws. Capacity starts
     * at no more than 1024 and grows only as ints arrive, so a short stream fails in readInt
     * before a large count is ever allocated. Example: for a count of 3000 the array grows 1024,
     * then 2048, then 3000.
     */
    private static int[] readInts(DataInputStream stream, int count) throws IOException {
        if (count < 0) {
            throw new IOException("invalid count");
        }
        int[] values = new int[Math.min(count, 1024)];
        for (int i = 0; i < count; ++i) {
            if (i == values.length) {
                int[] grown = new int[values.length > count / 2 ? count : values.length * 2];
                System.arraycopy(values, 0, grown, 0, i);
                values = grown;
            }
            values[i] = stream.readInt();
        }
        return values;
    }

 /**
  * One equipment or command entry read by load. bonuses maps Byte keys to Integer values.
  */
 public static final class CommandEntry {
     int id;
     long uid;
     int kind;
     int slot;
     boolean hasName;
     boolean hasAltName;
     String altName;
     Hashtable bonuses = new Hashtable();
     boolean flagC;
     boolean flagD;
     boolean flagE;
     boolean flagF;
     boolean flagG;
     boolean flagH;
     boolean flagI;
     boolean flagJ;
     int level;
     int count;
     boolean flagK = false;
     int power;
     int armor;
     int speedMod;
     boolean flagL;
     boolean flagM;
     int base;
     int scale;
     int extraK;
     int extraL;
     String text1;
     String text2;
     boolean flagN;
     boolean flagO;
     byte tier;
     boolean flagP;
     String label;
     byte labelFlag;
     String altLabel;

     CommandEntry() {
     }

     /**
      * Returns 0 for a key that is absent.
      */
     public final int getBonus(byte key) {
         if (!this.bonuses.containsKey(new Byte(key))) {
             return 0;
         } else {
             return (Integer)this.bonuses.get(new Byte(key));
         }
     }

     /**
      * Multiplies value by base + scale * GameClient.roundTime. That factor is computed as an int,
      * then widened to long. Example: base 100, scale 10, roundTime 3 and value 2 give 260.
      */
     public final long scaled(long value) {
         value = (long)(this.base + this.scale * GameClient.roundTime) * value;
         return value;
     }
 }
}
