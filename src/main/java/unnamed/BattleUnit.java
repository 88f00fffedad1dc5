/*
 * Holds one battle unit's state on top of Bullet's position and path fields, advances its timers
 * each frame and draws it. update and updateDeath move the timers forward by Engine.deltaTime.
 * applyDamage and regenerate collect thousandths of hp and turn whole units into hp changes and
 * popups. render converts the map position to screen space, then draws a live unit with its popup,
 * hp label and status icons, or a dying unit's body. readSnapshot loads a unit's descriptive
 * fields, readNetState reloads its changing fields in a fixed order, and copyTo copies those
 * changing fields, animation progress included, onto another unit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit extends Bullet {
    /**
     * Pixel jitter added to the map position in render. startShake sets it, and update zeroes it
     * once shakeTime, counted down by Engine.deltaTime, reaches 0.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    public long shakeTime = 0L;
    public int level;
    public int experience;
    public int subType;
    public int unitClass;
    /**
     * Chooses the drawing and animation path: 0 draws through UnitRenderer with equipment and an
     * idle bob, 1 plays ActorData animations. setAction and startAnimation ignore other values,
     * and drawUnitSprite then draws only the markers.
     */
    public int renderType;
    public int characterIndex;
    public int equipIndex;
    public boolean flipped;
    public boolean dead;
    public boolean enabled;
    public boolean hasMoved;
    public boolean attacking;
    public int attackTarget;
    public boolean waiting;
    public boolean selected;
    public boolean visible;
    public int moveX;
    public int moveY;
    public int moveStep;
    /**
     * Index into World.units of the unit the travelling effect heads for; update falls back to
     * sprite column 0 when it is out of range.
     */
    public int targetUnit;
    public int targetParam;
    public int moveCost;
    public int moveTimer;
    public boolean lunging;
    public int lungeTime;
    public int lungeDuration;
    public int[] origin = new int[2];
    public int[] destination = new int[2];
    public AnimationState actionAnim = new AnimationState(0);
    public boolean effectActive;
    public int effectTime;
    public AnimationState effectAnim = new AnimationState(0);
    public boolean firstStatusRising;
    public boolean secondStatusRising;
    public int firstStatusTime;
    public int secondStatusTime;
    public int thirdStatusTime;
    public boolean dying;
    public int deathTime;
    public int bobTime;
    public int bobOffset;
    public boolean bobRising;
    /**
     * Current pose. For renderType 0 it indexes BOB_AMPLITUDE and BOB_INTERVAL, so it must stay
     * within 0..2 there; for renderType 1 any value of 8 or more uses animation slot 3.
     */
    public int action;
    /**
     * Set by update when a played animation has ended, or by setAction on a request of 8 or 9 when
     * no animation is pending. drawUnitSprite then shows frame 0 of the pose animation instead of
     * the idle still.
     */
    public boolean holdPose = false;
    public boolean animPlaying = false;
    /**
     * Wall-clock time from System.currentTimeMillis at which the playing animation ends, or -1
     * when none is pending.
     */
    public long animEndTime = -1L;
    public boolean thirdStatus;
    public int thirdStatusValue;
    public boolean secondStatus;
    public int secondStatusValue;
    public int secondStatusTurns;
    public boolean firstStatus;
    public int firstStatusValue;
    public int firstStatusTurns;
    public boolean showHpChange;
    public int hpChange;
    public int hpChangeTime;
    public int stateFlags;
    public boolean hpHidden;
    public boolean knockbackActive;
    public int knockbackElapsed;
    public int knockbackDuration;
    public int knockbackStep;
    public int[] knockbackVector = new int[2];
    /**
     * Hp loss and gain held in thousandths. applyDamage and regenerate move whole units of 1000
     * into hp and keep the remainder here.
     */
    public int damageAccumulator;
    public int regenAccumulator;
    public int owner;
    public int groupIndex;
    public int hp;
    public int maxHp;
    public String name;
    public boolean structure;
    public int stepCount;
    /**
     * Eighteen values that readSnapshot reads in order.
     */
    public int[] stats = new int[18];
    public boolean[] abilities = new boolean[4];
    public int iconIndex;
    public int offsetSeed;
    public int id;
    public int offsetX = 0;
    public int offsetY = 0;
    public static NumberFont hpNumberFont;
    public static BitmapFont labelFont;
    public static BitmapFont healFont;
    public static BitmapFont damageFont;
    public static int slotX;
    public static int slotY;
    public static int slotSize;
    /**
     * render lifts the hp popup by 15 * hpChangeTime / hpPopupDuration pixels, so it has risen 15
     * pixels when hpChangeTime reaches this value.
     */
    public static int hpPopupDuration = 600;
    public static int effectDuration = 300;
    public static int moveDuration;
    public static int attackDuration;
    public static int deathDuration;
    /**
     * A status icon rises 12 pixels over one cycle. The first two status icons stop after one
     * cycle, while the third restarts at 0.
     */
    public static int statusCycle = 600;
    /**
     * Indexed by action for renderType 0. Actions 0 and 1 step bobOffset every 333 and 200 time
     * units between 0 and 1; render ignores bobOffset for action 2.
     */
    public static final int[] BOB_AMPLITUDE = {1, 1, 0};
    public static final int[] BOB_INTERVAL = {333, 200, 100000};
    /**
     * Eight offsets picked by updateOffset. Every entry is zero, so offsetX and offsetY end up 0.
     */
    public static final int[][] OFFSETS = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * One row per unitClass (19 rows), so unitClass must be below 19. Column 0 is the Game.effects
     * index used when the target lies to the right, column 1 the index used otherwise.
     */
    public static final int[][] EFFECT_SPRITES = {{1, 5}, {7, 2}, {3, 3}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {23, 23},
            {25, 25}, {27, 27}, {29, 29}, {30, 30}, {24, 22}, {26, 26}, {28, 28}, {31, 31}, {32, 32}, {34, 33},
            {36, 35}};

    /**
     * Copies play-time state onto other: path, movement, lunge, animation progress, bob, death,
     * popup, status, knockback and effect fields. Descriptive fields such as id, owner, maxHp,
     * stats and name are left alone. other's target, destination, origin and knockbackVector
     * arrays must already exist, because they are filled element by element.
     */
    public final void copyTo(final BattleUnit other) {
        other.enabled = this.enabled;
        other.target[0] = this.target[0];
        other.target[1] = this.target[1];
        other.hp = this.hp;
        other.dead = this.dead;
        other.hasMoved = this.hasMoved;
        other.pathTimer = this.pathTimer;
        other.moving = this.moving;
        other.pathStep = this.pathStep;
        // A fresh path array with copied rows, so the two units never share point storage.
        other.path = new int[this.path.length][2];
        for (int i = 0; i < this.path.length; ++i) {
            other.path[i][0] = this.path[i][0];
            other.path[i][1] = this.path[i][1];
        }
        other.attacking = this.attacking;
        other.attackTarget = this.attackTarget;
        other.stepCount = this.stepCount;
        other.moveTimer = this.moveTimer;
        other.selected = this.selected;
        other.lunging = this.lunging;
        other.lungeDuration = this.lungeDuration;
        other.destination[0] = this.destination[0];
        other.destination[1] = this.destination[1];
        other.lungeTime = this.lungeTime;
        other.origin[0] = this.origin[0];
        other.origin[1] = this.origin[1];
        other.moveCost = this.moveCost;
        other.waiting = this.waiting;
        other.visible = this.visible;
        other.moveStep = this.moveStep;
        other.moveX = this.moveX;
        other.moveY = this.moveY;
        other.actionAnim.cycle = this.actionAnim.cycle;
        other.actionAnim.elapsed = this.actionAnim.elapsed;
        other.actionAnim.frame = this.actionAnim.frame;
        other.actionAnim.lastFrame = this.actionAnim.lastFrame;
        other.actionAnim.finished = this.actionAnim.finished;
        other.animPlaying = this.animPlaying;
        other.effectAnim.cycle = this.effectAnim.cycle;
        other.effectAnim.elapsed = this.effectAnim.elapsed;
        other.effectAnim.frame = this.effectAnim.frame;
        other.effectAnim.lastFrame = this.effectAnim.lastFrame;
        other.effectAnim.finished = this.effectAnim.finished;
        other.bobOffset = this.bobOffset;
        other.bobRising = this.bobRising;
        other.secondStatusRising = this.secondStatusRising;
        other.firstStatusRising = this.firstStatusRising;
        other.dying = this.dying;
        other.deathTime = this.deathTime;
        other.secondStatusTime = this.secondStatusTime;
        other.thirdStatusTime = this.thirdStatusTime;
        other.firstStatusTime = this.firstStatusTime;
        other.bobTime = this.bobTime;
        other.action = this.action;
        other.showHpChange = this.showHpChange;
        other.hpChangeTime = this.hpChangeTime;
        other.hpChange = this.hpChange;
        other.regenAccumulator = this.regenAccumulator;
        other.damageAccumulator = this.damageAccumulator;
        other.secondStatusValue = this.secondStatusValue;
        other.secondStatusTurns = this.secondStatusTurns;
        other.secondStatus = this.secondStatus;
        other.knockbackStep = this.knockbackStep;
        other.knockbackDuration = this.knockbackDuration;
        other.knockbackElapsed = this.knockbackElapsed;
        other.knockbackActive = this.knockbackActive;
        other.hpHidden = this.hpHidden;
        other.thirdStatusValue = this.thirdStatusValue;
        other.thirdStatus = this.thirdStatus;
        other.firstStatusValue = this.firstStatusValue;
        other.firstStatusTurns = this.firstStatusTurns;
        other.firstStatus = this.firstStatus;
        other.stateFlags = this.stateFlags;
        other.knockbackVector[0] = this.knockbackVector[0];
        other.knockbackVector[1] = this.knockbackVector[1];
        other.effectActive = this.effectActive;
        other.effectTime = this.effectTime;
        other.targetUnit = this.targetUnit;
        other.targetParam = this.targetParam;
        other.posX = this.posX;
        other.posY = this.posY;
    }

    /**
     * offsetSeed is reduced modulo the table length; for example, seed 11 selects entry 3. The
     * seed must be non-negative, because Java's % keeps the sign and a negative index would throw.
     */
    public final void updateOffset() {
        final int index = this.offsetSeed % BattleUnit.OFFSETS.length;
        this.offsetX = BattleUnit.OFFSETS[index][0];
        this.offsetY = BattleUnit.OFFSETS[index][1];
    }

    /**
     * Reads changing state in a fixed order that the sending side must match field for field: a
     * change in order or type shifts every later value. Unlike copyTo, it leaves hasMoved,
     * animation progress, bob, death and popup fields untouched.
     */
    public final void readNetState(final DataInputStream dataInputStream) throws Exception {
        this.enabled = dataInputStream.readBoolean();
        this.target[0] = dataInputStream.readInt();
        this.target[1] = dataInputStream.readInt();
        this.hp = dataInputStream.readInt();
        this.dead = dataInputStream.readBoolean();
        this.moving = dataInputStream.readBoolean();
        this.pathTimer = dataInputStream.readInt();
        this.pathStep = dataInputStream.readInt();
        this.path = readPath(dataInputStream);
        this.attacking = dataInputStream.readBoolean();
        this.attackTarget = dataInputStream.readInt();
        this.stepCount = dataInputStream.readInt();
        this.moveTimer = dataInputStream.readInt();
        this.selected = dataInputStream.readBoolean();
        this.lunging = dataInputStream.readBoolean();
        this.lungeDuration = dataInputStream.readInt();
        this.destination[0] = dataInputStream.readInt();
        this.destination[1] = dataInputStream.readInt();
        this.lungeTime = dataInputStream.readInt();
        this.origin[0] = dataInputStream.readInt();
        this.origin[1] = dataInputStream.readInt();
        this.moveCost = dataInputStream.readInt();
        this.waiting = dataInputStream.readBoolean();
        this.visible = dataInputStream.readBoolean();
        this.moveStep = dataInputStream.readInt();
        this.moveX = dataInputStream.readInt();
        this.moveY = dataInputStream.readInt();
        this.regenAccumulator = dataInputStream.readInt();
        this.damageAccumulator = dataInputStream.readInt();
        if (this.damageAccumulator < 0) {
            this.damageAccumulator = -this.damageAccumulator;
            this.damageAccumulator = -this.damageAccumulator;
        }
        this.secondStatusValue = dataInputStream.readInt();
        this.secondStatusTurns = dataInputStream.readInt();
        this.secondStatus = dataInputStream.readBoolean();
        this.knockbackStep = dataInputStream.readInt();
        this.knockbackDuration = dataInputStream.readInt();
        this.knockbackElapsed = dataInputStream.readInt();
        this.knockbackActive = dataInputStream.readBoolean();
        this.thirdStatusValue = dataInputStream.readInt();
        this.thirdStatus = dataInputStream.readBoolean();
        this.firstStatusValue = dataInputStream.readInt();
        this.firstStatusTurns = dataInputStream.readInt();
        this.firstStatus = dataInputStream.readBoolean();
        this.stateFlags = dataInputStream.readInt();
        this.knockbackVector[0] = dataInputStream.readInt();
        this.knockbackVector[1] = dataInputStream.readInt();
        this.targetUnit = dataInputStream.readInt();
        this.targetParam = dataInputStream.readInt();
        this.posX = dataInputStream.readInt();
        this.posY = dataInputStream.readInt();
    }
    
    /**
     * Reads a point count followed by that many x,y int pairs; a negative count throws
     * IOException. A count of 0 gives an empty array.
     */
    private static int[][] readPath(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        if (count < 0) {
            throw new IOException("invalid path length: " + count);
        }
        // storage grows with the points actually received
        int[][] path = new int[Math.min(count, 64)][2];
        for (int i = 0; i < count; ++i) {
            if (i == path.length) {
                // Growth doubles but is capped at count, so for count 150 the array goes from 64
                // to 128 to 150 rows and ends with exactly count rows.
                final int[][] grown = new int[Math.min(count, path.length * 2)][2];
                System.arraycopy(path, 0, grown, 0, path.length);
                path = grown;
            }
            path[i][0] = dataInputStream.readInt();
            path[i][1] = dataInputStream.readInt();
        }
        return path;
    }

    /**
     * Starts off the map at (-1, -1), alive and visible, with renderType 0 and action 0;
     * readSnapshot fills the descriptive fields.
     */
    public BattleUnit(final int id) {
        super(-1, -1);
        this.posX = -1;
        this.posY = -1;
        this.dead = false;
        this.id = id;
        this.subType = 0;
        this.renderType = 0;
        this.moveCost = 0;
        this.moveTimer = 0;
        this.visible = true;
        this.thirdStatus = false;
        this.firstStatusValue = 0;
        this.firstStatusTurns = 0;
        this.action = 0;
        this.lunging = false;
    }
    
    /**
     * For renderType 0, n becomes the action unless it already is, and the second argument is
     * unused. For renderType 1, the requested value is the second argument when n is 1, otherwise
     * 9. For example, with action 3 and no pose held, n 0 requests 9; the action stays 3 and
     * holdPose turns on if no animation is pending.
     */
    public final void setAction(final int n, int action) {
        if (this.renderType == 0) {
            if (this.action == n) {
                return;
            }
            this.action = n;
        }
        else {
            if (this.renderType != 1) {
                return;
            }
            if (n == 1) {
                action = action;
            }
            else {
                action = 9;
            }
            // No change when the same action is asked for and no pose is held, or when a hold (8
            // or 9) is asked for while one is already held.
            if ((this.action == action && !this.holdPose) || ((action == 8 || action == 9) && this.holdPose)) {
                return;
            }
            this.holdPose = false;
            // 8 and 9 never become the action; they keep the current one and only freeze it as a
            // held pose.
            if (action == 8 || action == 9) {
                action = this.action;
                if (this.animEndTime < 0L) {
                    this.holdPose = true;
                }
            }
            this.action = action;
        }
        // Every accepted change restarts the idle bob from rest, rising.
        this.bobOffset = 0;
        this.bobRising = true;
        this.bobTime = 0;
    }
    
    /**
     * Only for renderType 1. The end time is the wall clock plus frameCount times frameTime of the
     * play animation for the current action (slot 3 for actions 8 and up). For example, 6 frames
     * of 100 puts the end 600 ahead. update compares the clock against it, and resetting
     * actionAnim replays from the first frame.
     */
    public final void startAnimation() {
        if (this.renderType != 1) {
            return;
        }
        this.holdPose = false;
        this.animPlaying = true;
        this.animEndTime = System.currentTimeMillis() + Game.characters[this.characterIndex].animations[ActorData.playAnimIndex[(this.action < 8) ? this.action : 3]].frameCount * Game.characters[this.characterIndex].animations[ActorData.playAnimIndex[(this.action < 8) ? this.action : 3]].frameTime;
        this.actionAnim.reset();
    }
    
    /**
     * Moves the drawn position 2 pixels on y and 1 pixel on x (-1 when b is true, +1 otherwise)
     * for 300 time units of update.
     */
    public final void startShake(final boolean b) {
        this.shakeTime = 300L;
        this.shakeY = -2;
        if (b) {
            this.shakeX = -1;
            return;
        }
        this.shakeX = 1;
    }
    
    public final void update() {
        // Uses wall-clock time rather than deltaTime; once the end passes, the unit holds its pose
        // and animEndTime returns to -1.
        if (this.animEndTime >= 0L && System.currentTimeMillis() >= this.animEndTime) {
            this.animEndTime = -1L;
            this.holdPose = true;
            this.animPlaying = false;
        }
        this.shakeTime -= Engine.deltaTime;
        if (this.shakeTime <= 0L) {
            this.shakeTime = 0L;
            this.shakeX = 0;
            this.shakeY = 0;
        }
        // The while loop below catches up several bob steps after a long frame: bobTime 700 with
        // interval 333 steps twice and leaves 34.
        this.bobTime += (int)Engine.deltaTime;
        if (this.renderType == 0) {
            // idle bob: bobOffset swings between 0 and the action's amplitude
            while (this.bobTime >= BattleUnit.BOB_INTERVAL[this.action]) {
                if (this.bobRising) {
                    ++this.bobOffset;
                    if (this.bobOffset >= BattleUnit.BOB_AMPLITUDE[this.action]) {
                        this.bobRising = false;
                    }
                }
                else {
                    --this.bobOffset;
                    if (this.bobOffset <= 0) {
                        this.bobRising = true;
                    }
                }
                this.bobTime -= BattleUnit.BOB_INTERVAL[this.action];
            }
        }
        if (this.animPlaying) {
            Game.characters[this.characterIndex].animations[ActorData.playAnimIndex[(this.action < 8) ? this.action : 3]].update(this.actionAnim);
        }
        // Moves the effect along and picks its sprite column from the target's side. effectTime
        // stops at effectDuration, but the effect stays active until its sprite animation has also
        // finished.
        if (this.effectActive) {
            this.effectTime += (int)Engine.deltaTime;
            final int f = this.unitClass;
            int j;
            if (this.targetUnit < 0 || this.targetUnit >= World.units.length) {
                j = 0;
            }
            else if (World.units[this.targetUnit].posX > this.posX) {
                j = 0;
            }
            else {
                j = 1;
            }
            Game.effects[BattleUnit.EFFECT_SPRITES[f][j]].update(this.effectAnim);
            if (this.effectTime >= BattleUnit.effectDuration) {
                this.effectTime = BattleUnit.effectDuration;
                if (this.effectAnim.finished) {
                    this.effectActive = false;
                }
            }
        }
        // The first and second status timers only run while their rising flags are set and clear
        // them after one cycle; the third wraps to 0 and keeps rising.
        if (this.firstStatus && this.firstStatusRising) {
            this.firstStatusTime += (int)Engine.deltaTime;
            if (this.firstStatusTime >= BattleUnit.statusCycle) {
                this.firstStatusRising = false;
            }
        }
        if (this.secondStatus && this.secondStatusRising) {
            this.secondStatusTime += (int)Engine.deltaTime;
            if (this.secondStatusTime >= BattleUnit.statusCycle) {
                this.secondStatusRising = false;
            }
        }
        if (this.thirdStatus) {
            this.thirdStatusTime += (int)Engine.deltaTime;
            if (this.thirdStatusTime >= BattleUnit.statusCycle) {
                this.thirdStatusTime = 0;
            }
        }
    }
    
    /**
     * Starts a push of vector array over duration. If a push is active, its unplayed share is
     * added: (10,0) over 100 with 40 elapsed leaves (6,0) and 60, so a new (5,0) over 50 becomes
     * (11,0) over 110. Integer division rounds each leftover component toward zero.
     */
    public final void knockback(final int[] array, int duration) {
        final int[] array2 = { 0, 0 };
        int n = 0;
        if (this.knockbackActive) {
            // carry over the part of the current push that has not played out yet
            array2[0] = (this.knockbackDuration - this.knockbackElapsed) * this.knockbackVector[0] / this.knockbackDuration;
            array2[1] = (this.knockbackDuration - this.knockbackElapsed) * this.knockbackVector[1] / this.knockbackDuration;
            n = this.knockbackDuration - this.knockbackElapsed;
        }
        // When the leftover points positive on an axis where the new push points negative, the
        // leftover time is subtracted instead, shortening the push.
        if ((array2[0] > 0 && array[0] < 0) || (array2[1] > 0 && array[1] < 0)) {
            n = -n;
        }
        this.knockbackActive = true;
        this.knockbackElapsed = 0;
        this.knockbackStep = 0;
        this.knockbackDuration = duration + n;
        this.knockbackVector[0] = array[0] + array2[0];
        this.knockbackVector[1] = array[1] + array2[1];
        // A total duration of 0 or less cancels the push, so knockback only leaves it active with
        // a positive duration, which the leftover division above relies on.
        if (this.knockbackDuration <= 0) {
            this.knockbackActive = false;
        }
    }
    
    /**
     * n is in thousandths of hp. For example, an accumulator of 300 plus n 1500 heals 1 and keeps
     * 800, with hp capped at maxHp. The popup is replaced rather than added to; a heal larger than
     * the room left still shows the full amount.
     */
    public final void regenerate(final long n) {
        if (this.dead) {
            return;
        }
        this.regenAccumulator += (int)n;
        final int healed = this.regenAccumulator / 1000;
        if (healed > 0) {
            this.regenAccumulator %= 1000;
            this.showHpChange = true;
            this.hpChange = healed;
            this.hpChangeTime = 0;
            this.hp += healed;
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
        }
    }
    
    /**
     * Returns true when the unit is or becomes dead. n is in thousandths: 2500 into an empty
     * accumulator takes 2 hp and keeps 500.
     */
    public final boolean applyDamage(final long n, final int source) {
        if (this.dead) {
            return true;
        }
        this.damageAccumulator += (int)n;
        if (this.damageAccumulator < 0) {
            this.damageAccumulator = -this.damageAccumulator;
            this.damageAccumulator = -this.damageAccumulator;
        }
        final int lost = this.damageAccumulator / 1000;
        // Any positive hit on the local player's renderType 1 unit drains World.energy by
        // Player.energyPenalty, even when no whole hp is lost yet. The result is clamped between 0
        // and the last entry of Player.energyLevels.
        if (this.owner == Player.localPlayer && this.renderType == 1 && n > 0L) {
            World.energy -= Player.energyPenalty;
            if (World.energy < 0) {
                World.energy = 0;
            }
            if (World.energy > Player.energyLevels[Player.energyLevels.length - 1]) {
                World.energy = Player.energyLevels[Player.energyLevels.length - 1];
            }
        }
        if (lost > 0) {
            this.damageAccumulator %= 1000;
            // While a popup is showing, losses add to its running negative total instead of
            // replacing it.
            if (this.showHpChange) {
                this.hpChange += -lost;
            }
            else {
                this.showHpChange = true;
                this.hpChange = -lost;
            }
            this.hpChangeTime = 0;
            this.hp -= lost;
            // Non-structure losses are added to World.damageDealt at this unit's owner index,
            // counting only hp that was left: losing 5 from 3 hp records 3.
            if (!this.structure) {
                int n2 = lost;
                if (this.hp < 0) {
                    n2 += this.hp;
                }
                final int[] damageDealt = World.damageDealt;
                damageDealt[this.owner] += n2;
            }
            // Death resets effectAnim so updateDeath and drawBody play the death effect from its
            // first frame; source is passed on to Player.onUnitKilled.
            if (this.hp <= 0) {
                this.hp = 0;
                this.dead = true;
                this.dying = true;
                this.deathTime = 0;
                this.effectActive = false;
                this.effectAnim.reset();
                Player.onUnitKilled(source);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs only while dead and dying. It advances deathTime and the death effect Game.effects[4]
     * in effectAnim; once deathTime reaches deathDuration, dying ends and render draws nothing for
     * the unit.
     */
    public final void updateDeath() {
        if (!this.dead || !this.dying) {
            return;
        }
        this.deathTime += (int)Engine.deltaTime;
        Game.effects[4].update(this.effectAnim);
        if (this.deathTime >= BattleUnit.deathDuration) {
            this.dying = false;
        }
    }
    
    /**
     * n and n2 are the label's screen anchor and n3 the hp shown. Structures get a bar instead of
     * a number, which needs a non-zero maxHp. At hp 75 of 100, red is 255*25*2/100 = 127 and green
     * 255, and the width is 1 + 19*75/100 = 15 of 20 pixels. Full hp is green, half is yellow, and
     * the colour reaches red at 0.
     */
    private void drawHpLabel(final Graphics graphics, final int n, final int n2, final int n3) {
        if (this.hpHidden) {
            BattleUnit.labelFont.drawText(graphics, "???", n - 10, n2 - Game.fontHeight + 3);
            return;
        }
        if (this.structure) {
            graphics.setColor(0);
            graphics.fillRect(n - 10, n2 - 2, 20, 2);
            int n4;
            int n5;
            if (n3 > this.maxHp / 2) {
                n4 = 255;
                n5 = 255 * (this.maxHp - n3) * 2 / this.maxHp;
            }
            else {
                n5 = 255;
                n4 = 255 * n3 * 2 / this.maxHp;
            }
            graphics.setColor(n5, n4, 0);
            graphics.fillRect(n - 10, n2 - 2, 1 + 19 * n3 / this.maxHp, 2);
            return;
        }
        BattleUnit.hpNumberFont.drawNumber(n3, n - 10, n2 - Game.fontHeight + 3, graphics);
    }
    
    /**
     * Draws the effect on its way from this unit to the target, moving linearly over
     * effectDuration along the delta from MapData.delta. Bullet.tmpPoint is shared scratch space:
     * it holds the delta first and is then overwritten by the screen point, so the sprite column
     * is read before toScreen runs.
     */
    public final void drawEffect(final Graphics graphics) {
        final int f = this.unitClass;
        MapData.delta(this.posX + this.offsetX, this.posY + this.offsetY, World.units[this.targetUnit].posX + World.units[this.targetUnit].offsetX, World.units[this.targetUnit].posY + World.units[this.targetUnit].offsetY, Bullet.tmpPoint);
        int n;
        if (Bullet.tmpPoint[0] > 0) {
            n = 0;
        }
        else {
            n = 1;
        }
        Game.map.toScreen(Game.viewport, this.posX + this.offsetX + Bullet.tmpPoint[0] * this.effectTime / BattleUnit.effectDuration, this.posY + this.offsetY + Bullet.tmpPoint[1] * this.effectTime / BattleUnit.effectDuration, 0, 0, Bullet.tmpPoint);
        // The sprite is drawn only when |x - posX| + |y - posY - 12| reaches 20, and it is centred
        // and lifted another 13 pixels.
        if (Math.abs(Bullet.tmpPoint[0] - this.posX) + Math.abs(Bullet.tmpPoint[1] - this.posY - 12) >= 20) {
            final SpriteAnimation spriteAnimation = Game.effects[BattleUnit.EFFECT_SPRITES[f][n]];
            spriteAnimation.draw(graphics, this.effectAnim, Bullet.tmpPoint[0] - spriteAnimation.width / 2, Bullet.tmpPoint[1] - (spriteAnimation.height / 2 + 13));
        }
    }
    
    /**
     * Each icon sits 6 pixels right of the anchor, and 18 pixels above it plus up to 12 more as
     * its timer runs; halfway through a cycle that is 24 pixels above.
     */
    private void drawStatusIcons(final Graphics graphics, final int n, final int n2) {
        if (this.firstStatus && this.firstStatusRising) {
            graphics.drawImage(UnitRenderer.firstStatusIcon, n + 6, n2 - 18 - 12 * this.firstStatusTime / BattleUnit.statusCycle, 0);
        }
        if (this.secondStatus && this.secondStatusRising) {
            graphics.drawImage(UnitRenderer.secondStatusIcon, n + 6, n2 - 18 - 12 * this.secondStatusTime / BattleUnit.statusCycle, 0);
        }
        if (this.thirdStatus) {
            graphics.drawImage(UnitRenderer.thirdStatusIcon, n + 6, n2 - 18 - 12 * this.thirdStatusTime / BattleUnit.statusCycle, 0);
        }
    }
    
    /**
     * Draws the corpse image and the death effect. For renderType 0 it also draws the equipment
     * image: primary when flipped, secondary otherwise.
     */
    private void drawBody(final Graphics graphics, final int n, final int n2) {
        graphics.drawImage(UnitRenderer.corpseImages[1], n + UnitRenderer.corpseOffsets[1][0], n2 + UnitRenderer.corpseOffsets[1][1], 0);
        Game.effects[4].draw(graphics, this.effectAnim, n - 12, n2 - 24);
        if (this.renderType == 0) {
            int n3;
            int n4;
            if (this.flipped) {
                n3 = Game.bodyOffsets[this.characterIndex].y + Game.equipment[this.equipIndex].primaryY;
                n4 = n3 + 16;
            }
            else {
                n3 = Game.bodyOffsets[this.characterIndex].y + Game.equipment[this.equipIndex].secondaryY;
                n4 = n3 + 16;
            }
            // the dropped equipment sinks as the death animation plays
            final int n5 = -n4 * this.deathTime / BattleUnit.deathDuration;
            Graphics graphics2;
            Image image;
            int n6;
            int n7;
            int n8;
            if (this.flipped) {
                graphics2 = graphics;
                image = Game.equipment[this.equipIndex].primary.image;
                n6 = n + Game.bodyOffsets[this.characterIndex].x + Game.equipment[this.equipIndex].primaryX;
                n7 = n2 + Game.bodyOffsets[this.characterIndex].y + Game.equipment[this.equipIndex].primaryY;
                n8 = n5;
            }
            else {
                graphics2 = graphics;
                image = Game.equipment[this.equipIndex].secondary.image;
                n6 = n + Game.bodyOffsets[this.characterIndex].x + Game.equipment[this.equipIndex].secondaryX;
                n7 = n2 + Game.bodyOffsets[this.characterIndex].y + Game.equipment[this.equipIndex].secondaryY;
                n8 = n5;
            }
            graphics2.drawImage(image, n6, n7 + n8, 0);
        }
    }
    
    /**
     * Draws the ownership marker: index 12 for the local player's units, 10 for the same team and
     * 11 otherwise, plus marker 41 on the selected unit while selectionState is non-zero. n3 and
     * n4 are the bob offsets handed to UnitRenderer.
     */
    public final void drawUnitSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (this.owner == Player.localPlayer) {
            graphics.drawImage(Game.markers[12], n + Game.markerOffsetX, n2 + Game.markerOffsetY, 0);
        }
        else if (World.teams[this.owner] == World.teams[Player.localPlayer]) {
            graphics.drawImage(Game.markers[10], n + Game.markerOffsetX, n2 + Game.markerOffsetY, 0);
        }
        else {
            graphics.drawImage(Game.markers[11], n + Game.markerOffsetX, n2 + Game.markerOffsetY, 0);
        }
        if (Player.selectedUnitId == this.id && Player.selectionState != 0) {
            graphics.drawImage(Game.markers[41], n + Game.markerOffsetX, n2 + Game.markerOffsetY, 0);
        }
        if (this.renderType == 0) {
            UnitRenderer.drawUnit(graphics, n, n2, this.characterIndex, this.equipIndex, this.flipped, n3, n4);
        }
        else if (this.renderType == 1) {
            if (this.equipIndex > -1) {
                Game.equipSprites[this.equipIndex].draw(graphics, n, n2);
            }
            final ActorData actorData = Game.characters[this.characterIndex];
            // A playing animation draws its current frame, a held pose draws frame 0 of the pose
            // animation, and otherwise the idle animation is drawn still. Each is shifted by its
            // anchor offset.
            if (this.animPlaying) {
                final int n5 = ActorData.playAnimIndex[(this.action < 8) ? this.action : 3];
                actorData.animations[n5].draw(graphics, this.actionAnim, n - actorData.anchors[n5].offset[0], n2 - actorData.anchors[n5].offset[1]);
            }
            else if (this.holdPose) {
                final int n6 = ActorData.poseAnimIndex[(this.action < 8) ? this.action : 3];
                actorData.animations[n6].drawFrame(graphics, 0, n - actorData.anchors[n6].offset[0], n2 - actorData.anchors[n6].offset[1]);
            }
            else {
                final int n7 = ActorData.idleAnimIndex[(this.action < 8) ? this.action : 3];
                actorData.animations[n7].drawStill(graphics, n - actorData.anchors[n7].offset[0], n2 - actorData.anchors[n7].offset[1]);
            }
            // Draws the cursor effect's first frame centred above the local player's units
            // whenever World.cursorEffect is set.
            if (this.owner == Player.localPlayer && World.cursorEffect > -1) {
                final int j = World.cursorEffect;
                Game.effects[j].drawFrame(graphics, 0, n - Game.effects[j].width / 2, n2 - 46 - 16);
            }
        }
    }
    
    public final void render(final Graphics graphics, final Rect rect, final MapData mapData) {
        final int[] array = new int[2];
        mapData.toScreen(rect, this.posX + this.offsetX + this.shakeX, this.posY + this.offsetY + this.shakeY, 11, 36, array);
        if (!this.dead) {
            // Action 0 bobs the sprite vertically by bobOffset and action 1 horizontally by twice
            // bobOffset, leftward. While a lunge is running, a fixed shift of -7 on x replaces the
            // bob.
            int n = 0;
            int n2 = 0;
            if (this.action == 0) {
                n2 = this.bobOffset * 1;
            }
            else if (this.action == 1) {
                n = -this.bobOffset * 2;
            }
            if (this.lunging && this.lungeTime < this.lungeDuration) {
                n = -7;
                n2 = 0;
            }
            this.drawUnitSprite(graphics, array[0], array[1], n, n2);
            if (this.showHpChange) {
                final int n3 = 15 * this.hpChangeTime / BattleUnit.hpPopupDuration;
                BitmapFont bitmapFont;
                Graphics graphics2;
                String text;
                // Heals get a "+" prefix; damage values are already negative and carry their own
                // minus sign.
                if (this.hpChange > 0) {
                    bitmapFont = BattleUnit.healFont;
                    graphics2 = graphics;
                    text = "+" + Integer.toString(this.hpChange);
                }
                else {
                    bitmapFont = BattleUnit.damageFont;
                    graphics2 = graphics;
                    text = Integer.toString(this.hpChange);
                }
                bitmapFont.drawText(graphics2, text, array[0] - 10, array[1] - 30 - n3);
            }
            this.drawHpLabel(graphics, array[0], array[1] - 39, this.hp);
            this.drawStatusIcons(graphics, array[0], array[1]);
        }
        else if (this.dying) {
            this.drawBody(graphics, array[0], array[1]);
        }
    }

    /**
     * Fields are read in this exact order, with one int at 716 read and discarded. An IOException
     * stops the read, leaving the fields before it updated and the rest as they were.
     */
    public final void readSnapshot(final DataInputStream dataInputStream) {
        try {
            this.posX = dataInputStream.readInt();
            this.posY = dataInputStream.readInt();
            this.renderType = dataInputStream.readInt();
            // renderType 1 units start on action 8, which uses animation slot 3.
            if (this.renderType == 1) {
                this.action = 8;
            }
            this.unitClass = dataInputStream.readInt();
            this.subType = dataInputStream.readInt();
            this.characterIndex = dataInputStream.readInt();
            this.equipIndex = dataInputStream.readInt();
            dataInputStream.readInt();
            this.owner = dataInputStream.readInt();
            this.groupIndex = dataInputStream.readInt();
            this.hp = dataInputStream.readInt();
            this.maxHp = dataInputStream.readInt();
            for (int i = 0; i < this.stats.length; ++i) {
                this.stats[i] = dataInputStream.readInt();
            }
            this.iconIndex = dataInputStream.readInt();
            this.secondStatusValue = dataInputStream.readInt();
            this.secondStatusTurns = dataInputStream.readInt();
            this.secondStatus = dataInputStream.readBoolean();
            this.level = dataInputStream.readInt();
            this.experience = dataInputStream.readInt();
            this.name = dataInputStream.readUTF();
            this.flipped = dataInputStream.readBoolean();
            this.structure = dataInputStream.readBoolean();
            this.dead = dataInputStream.readBoolean();
            this.enabled = dataInputStream.readBoolean();
            for (int j = 0; j < this.abilities.length; ++j) {
                this.abilities[j] = dataInputStream.readBoolean();
            }
        }
        catch (IOException ex) {}
    }
}
