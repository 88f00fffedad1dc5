/*
 * Runs one battle's simulation: it loads a level snapshot from a stream, advances game time in
 * bounded steps, applies queued commands in time order, moves and animates units, resolves attacks
 * and beam effects, and draws beams and units. update drives advanceTime, which alternates timer
 * countdowns, per-unit work through tickUnits and updateUnit, beam updates, and processQueue,
 * which may ask for extra simulation time to catch up with the queue. Units, pendingActions, beams
 * and highlights are guarded by lock, while outgoing orders sit under a separate outLock. A static
 * current instance, plus a pending slot that promotePending swaps in, gives other code access
 * through current, getUnit and the unit-array helpers.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Balance {
    public static final int[] initialFlags = {1, 0};
    // Time in milliseconds an attack or a beam needs before it takes effect.
    public static int impactDelay = 500;
    /**
     * Upper bound in milliseconds on one simulation step in advanceTime; it must be positive or
     * the remaining time never shrinks, and processNext uses half of it as its catch-up amount.
     * Nothing in the tree sets it, so it starts at 100.
     */
    public static int maxStep = 100;
    /**
     * Action code per direction index from Placeable.directionCode; updateUnit passes
     * directionCodes[dir] to setAction(1, ...).
     */
    public static final int[] directionCodes = {8, 1, 2, 3, 4, 5, 6, 7, 0, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Pixel step per direction index, with index 0 meaning no movement; updateUnit multiplies the
     * entry by the whole pixels earned this tick, so entries 1 to 8 give one-pixel steps along
     * axes and diagonals.
     */
    public static final int[][] neighborOffsets = {{0, 0}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1},
            {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1}};
    /**
     * Region size in cells, read by computeBounds as size[0] and size[1]; it must be assigned
     * before a Balance is built from level data.
     */
    public static int[] size;
    public static final int[][] anchorOffsets = {{-8, -8}, {-8, -20}};
    public static final int[][] repeatDelays = {{2, 150}, {25, 25}, {9999999, 10}, {9999999, 10}};
    public static final int[] defaultFlags = {1, 1};
    /**
     * Minimum milliseconds between two sends of the latest kind-2 order in drainOutbox.
     */
    public static int refreshInterval = 1200;
    /**
     * Energy granted for each full incomeThreshold milliseconds of income time in addIncome.
     */
    public static int incomeStep = 50;
    public static int incomeThreshold = 3000;
    public static int[] specialKinds = {0, 9, 10, 11};
    /**
     * The last element is the energy cap: every energy gain in applyAttack, addIncome and
     * applyEffect is clamped to it.
     */
    public static int[] levelCaps = {100, 200, 300};
    public static int[] levelColors = {8355711, 16776960, 16711680};
    /**
     * Energy granted by applyAttack for each hit landed by an attacking unit on the player's team.
     */
    public static int rewardStep = 50;
    public static int minorStep = 10;
    public static int floatDuration = 1200;
    public static int healDuration = 300;
    // Death animation length in ms (Creature); nothing in the tree sets it, so 1000 is used.
    public static int globalCounter = 1000;
    public static final int[] enabledFlags = {1, 1, 0};
    public static final int[] thresholds = {333, 200, 100000};
    public static final int[][] paletteOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static final int[][] framePairs = {{1, 5}, {7, 2}, {3, 3}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {23, 23},
            {25, 25}, {27, 27}, {29, 29}, {30, 30}, {24, 22}, {26, 26}, {28, 28}, {31, 31}, {32, 32}, {34, 33},
            {36, 35}};
    // Collision box of a unit relative to its position.
    public static int hitboxHeight;
    public static int hitboxWidth;
    /**
     * Shared by every unit in resolveCollision, which probes one pixel beyond the box edge in the
     * direction of travel.
     */
    public static int hitboxX;
    public static int hitboxY;
    public static int unitWidth = 36;
    public static int unitHeight = 36;
    public static int unitOffsetX = -18;
    public static int unitOffsetY = -34;

    public boolean levelEnded = false;

    /**
     * Scheduled time of the last applied command; processNext measures the next command's gap from
     * it, and catch-up requests move it forward.
     */
    private int lastActionTime;
    /**
     * Game time at which the last command was applied, so gameTime minus this is the simulated
     * time since then.
     */
    private int lastClock;
    private SpriteMap map;
    /**
     * wallSegments and tiles are read once by load and written back into the map by applyMapState.
     */
    private TileRecord[] wallSegments;
    private EntityRecord[] tiles;

    static final int STATE_LOADED = 3;

    /**
     * update only simulates while state equals STATE_LOADED.
     */
    private int state = STATE_LOADED;

    public int originX;
    public int originY;
    public int regionWidth;
    public int regionHeight;

    public int viewLeft;
    public int viewTop;
    public int viewMinX;
    public int viewMinY;
    public int viewMaxX;
    public int viewMaxY;

    public BattleState player;

    private Hashtable units;
    public int gameTime;
    private long lastUpdateMillis;
    public int initialScore;
    public int initialLives;
    private Vector pendingActions;
    private Vector beams;
    /**
     * Guards units, pendingActions, beams and highlights across update, enqueue, the render
     * methods and the static accessors.
     */
    private final Object lock;
    /**
     * During a step, the unit and beam time of the current pass; after advanceTime returns, the
     * total extra milliseconds that processQueue requested.
     */
    public int pendingMillis;
    /**
     * Milliseconds by which the current pass advances gameTime and the player's timers; zero
     * during a catch-up pass that only moves units.
     */
    public int stepMillis;
    /**
     * Draw list for renderUnits, filled by rebuildHighlights.
     */
    private NodeList highlights;
    private Vector outbox;
    /**
     * Holds only the most recent kind-2 order; postEvent overwrites it, and drainOutbox sends it
     * at most once per refreshInterval.
     */
    private Order lastOutgoing;
    /**
     * Guards outbox, lastOutgoing and lastOutboxTime separately from lock, so posting or draining
     * orders never waits on a simulation step.
     */
    private final Object outLock;
    private long lastOutboxTime;
    /**
     * Id passed to Creature.draw; it starts at -1 and is reset to -1 when a beam from the player's
     * team is applied.
     */
    public int selectedId;
    public boolean orderPending;
    public int kills;
    public int lastEventId;
    private static Balance instance;
    /**
     * Holds a Balance built ahead of time until promotePending makes it the current instance.
     */
    private static Balance pendingInstance;
    private static final Object instanceLock;

    static {
        instance = null;
        pendingInstance = null;
        instanceLock = new Object();
    }


    /**
     * Starts with empty collections and no selection; with null levelData nothing is loaded, so
     * player, wallSegments and tiles stay null.
     */
    public Balance(SpriteMap spriteMap, DataInputStream levelData) throws Exception {
        units = new Hashtable();
        lastUpdateMillis = -1L;

        pendingActions = new Vector();
        this.beams = new Vector();
        lock = new Object();
        pendingMillis = 0;
        stepMillis = 0;

        highlights = new NodeList();
        outbox = new Vector();
        lastOutgoing = null;
        outLock = new Object();
        lastOutboxTime = 0L;
        selectedId = -1;
        orderPending = false;
        kills = 0;
        lastEventId = -1;
        map = spriteMap;
        // map is assigned first because load ends with applyMapState, which writes into it.
        if (levelData != null) {
            load(levelData);
        }
    }


    // Scales a value by a signed bonus given in 1/100000ths; a negative bonus
    // divides instead, and never turns a non-zero value into zero.
    public static long scaleByPercent(long value, int percent) {
        // With value 200, a bonus of 50000 gives 200 * 150000 / 100000 = 300 and a bonus of -50000
        // gives 200 * 100000 / 150000 = 133. With value 1 and -50000 the quotient is 0, which max
        // raises back to 1.
        if (value == 0L) {
            return 0L;
        }
        if (value > 0L) {
            if (percent < 0) {
                return Math.max(1L, value * 100000L / (100000 - percent));
            }
            return value * (100000 + percent) / 100000L;
        }
        if (percent < 0) {
            // Negative values mirror the positive case, with min keeping a divided result at -1 or
            // below.
            return Math.min(-1L, value * 100000L / (100000 - percent));
        }
        return value * (100000 + percent) / 100000L;
    }


    /**
     * undoAll and flushPending drop earlier map changes, so calling this again rebuilds the same
     * state rather than stacking on top of it.
     */
    private void applyMapState() {
        map.undoAll();
        map.flushPending();

        for (int i = 0; i < wallSegments.length; i++) {
            map.setTileRecorded(wallSegments[i].x, wallSegments[i].y, wallSegments[i].tileId);
        }

        // takeEntitiesAt is called at the cell holding each record's left x and bottom edge;
        // running all of these before any addEntityTracked keeps them from acting on entities this
        // method adds.
        for (int i = 0; i < tiles.length; i++) {
            EntityRecord e = tiles[i];
            map.takeEntitiesAt(e.x / Widget.cellWidth, (e.y + e.height) / Widget.cellHeight);
        }

        for (int i = 0; i < tiles.length; i++) {
            EntityRecord e = tiles[i];
            map.addEntityTracked(new short[] {e.x, e.y, e.width, e.height}, true);
        }
    }


    /**
     * The whole step runs under lock, so render, enqueue and the accessors see the state either
     * before or after a full update.
     */
    public final void update() {
        synchronized (lock) {
            switch (state) {
                case STATE_LOADED:
                    advanceTime();
                    break;
                default: break;
            }
        }
    }


    /**
     * Splits real time since the last call into steps of at most maxStep ms: 250 ms with maxStep
     * 100 runs steps of 100, 100 and 50. The first call only records the clock and simulates
     * nothing. Each step runs an inner pass loop that repeats while processQueue asks for more
     * time.
     */
    private void advanceTime() {
        pendingMillis = 0;
        stepMillis = 0;
        if (lastUpdateMillis == -1L) {
            lastUpdateMillis = System.currentTimeMillis();
        }

        long now;
        long elapsed = (now = System.currentTimeMillis()) - lastUpdateMillis;
        lastUpdateMillis = now;
        int moved = 0;

        while (elapsed > 0L) {
            int step = (int) Math.min(elapsed, maxStep);
            elapsed -= step;
            pendingMillis = step;
            stepMillis = step;
            boolean firstPass = true;

            // The first pass uses the real step; later passes use only what processNext requested,
            // so gameTime can run ahead of real time to reach queued commands.
            do {
                if (stepMillis > 0) {
                    gameTime += stepMillis;
                }
                if (stepMillis > 0) {
                    Enumeration es = player.entries.elements();

                    while (es.hasMoreElements()) {
                        ItemEntry e = (ItemEntry) es.nextElement();
                        // A positive cooldown counts down but stops at 1; only case 8 of
                        // applyCommand sets it to 0, and case 1 restarts it at the entry's duration.
                        e.cooldown = e.cooldown > 0 ? Math.max(1, e.cooldown - stepMillis) : 0;
                    }

                    // While player.energyFreezeMs is positive, applyAttack and addIncome grant no
                    // energy; here it counts down and stops at 0.
                    if (player.energyFreezeMs > 0) {
                        player.energyFreezeMs -= stepMillis;
                        if (player.energyFreezeMs <= 0) {
                            player.energyFreezeMs = 0;
                        }
                    }

                    // Element 0 of each route is its remaining time; iterating backwards keeps a
                    // removal from skipping the next route.
                    for (int ri = player.routes.size() - 1; ri >= 0; ri--) {
                        int[] r = (int[]) player.routes.elementAt(ri);
                        r[0] -= stepMillis;
                        if (r[0] <= 0) {
                            player.routes.removeElementAt(ri);
                        }
                    }
                }

                if (pendingMillis > 0 || stepMillis > 0) {
                    // Units get pendingMillis as movement and animation time and stepMillis as
                    // income time, so a catch-up pass that sets only pendingMillis moves units
                    // without earning income.
                    tickUnits(pendingMillis, stepMillis);
                }
                if (pendingMillis > 0) {
                    updateBeams(pendingMillis);
                }

                // Both are cleared before processQueue, so any non-zero value afterwards is a
                // request from processNext and keeps the do-while running.
                pendingMillis = 0;
                stepMillis = 0;
                processQueue(firstPass);
                firstPass = false;

                // Only requested extra time is summed; the total is left in pendingMillis when
                // advanceTime returns.
                if (pendingMillis > 0) {
                    moved += pendingMillis;
                }
            } while (pendingMillis != 0 || stepMillis != 0);
        }
        pendingMillis = moved;
    }


    private void load(DataInputStream is) throws Exception {
        // Stream layout: wall count, then x, y and tile id as ints per wall; group count, each
        // group with a short entry count and four shorts per entry; region origin and size; the
        // BattleState block; unit count and units; gameTime, score and lives; beam count and
        // beams; then a boolean and an int.
        wallSegments = new TileRecord[is.readInt()];

        for (int i = 0; i < wallSegments.length; i++) {
            wallSegments[i] = new TileRecord(is.readInt(), is.readInt(), is.readInt());
        }

        // Entries of all groups are flattened into one array; the grouping itself is not kept.
        Vector collected = new Vector();
        int typeCount = is.readInt();

        for (int i = 0; i < typeCount; i++) {
            short count = is.readShort();

            for (int j = 0; j < count; j++) {
                collected.addElement(new EntityRecord(is.readShort(), is.readShort(), is.readShort(), is.readShort()));
            }
        }

        tiles = new EntityRecord[collected.size()];

        for (int i = 0; i < collected.size(); i++) {
            tiles[i] = (EntityRecord) collected.elementAt(i);
        }

        originX = is.readInt();
        originY = is.readInt();
        regionWidth = is.readInt();
        regionHeight = is.readInt();
        // BattleState reads its own part of the stream, so it has to come right after the region
        // fields.
        player = new BattleState(this, is);
        units = new Hashtable();
        int unitCount = is.readInt();

        for (int i = 0; i < unitCount; i++) {
            Creature u = new Creature(is);
            units.put(new Integer(u.uid), u);
        }

        gameTime = is.readInt();
        // Both pacing clocks start at the loaded game time, so the first command's gap is measured
        // from the snapshot rather than from zero.
        lastClock = gameTime;
        initialScore = is.readInt();
        initialLives = is.readInt();
        int beamCount = is.readInt();

        for (int i = 0; i < beamCount; i++) {
            Beam b = new Beam(is);
            beams.addElement(b);
        }

        is.readBoolean();
        lastActionTime = gameTime;
        is.readInt();
        // computeBounds needs originX, originY and the static size, and applyMapState needs
        // wallSegments and tiles, so both run last.
        computeBounds();
        applyMapState();
    }


    /**
     * The view rectangle is the region plus one cell of margin on each side: with originX 5,
     * viewLeft is 4 * cellW, and the far corner is the last pixel of the cell just after the
     * region, (originX + size[0] + 1) * cellW - 1. The +1 and -1 keep both corners inside their
     * cells before clampCoords writes the adjusted point into corner.
     */
    private void computeBounds() {
        int[] corner = new int[2];
        viewLeft = (originX - 1) * Widget.cellWidth;
        viewTop = (originY - 1) * Widget.cellHeight;
        GameClient.worldMap.clampCoords((originX - 1) * Widget.cellWidth + 1, (originY - 1) * Widget.cellHeight + 1, corner);
        viewMinX = corner[0];
        viewMinY = corner[1];
        GameClient.worldMap.clampCoords((originX + size[0] + 1) * Widget.cellWidth - 1, (originY + size[1] + 1) * Widget.cellHeight - 1, corner);
        viewMaxX = corner[0];
        viewMaxY = corner[1];
    }


    /**
     * Looks up by Integer key and returns null for an unknown id; Java monitors are reentrant, so
     * calls from code already holding lock do not block.
     */
    public final Creature findUnit(int uid) {
        Creature result;
        synchronized (lock) {
            result = (Creature) units.get(new Integer(uid));
        }
        return result;
    }


    public final boolean isQueueEmpty() {
        boolean empty;
        synchronized (lock) {
            empty = pendingActions.size() <= 0;
        }
        return empty;
    }


    /**
     * Commands are applied strictly in the order enqueued, because processNext only ever looks at
     * the head of the queue.
     */
    public final void enqueue(EffectData[] cmds) {
        synchronized (lock) {
            for (int i = 0; i < cmds.length; i++) {
                pendingActions.addElement(cmds[i]);
            }
        }
    }


    /**
     * Applies as many due commands as one pass allows, yielding the thread between them.
     */
    private void processQueue(boolean freshTick) {
        while (processNext(freshTick)) {
            Thread.yield();
        }
    }


    // Applies the oldest queued command once game time has caught up with it;
    // may request extra simulation time to catch up with the queue.
    private boolean processNext(boolean freshTick) {
        // Outside the first battle, a command waits until gameTime reaches its time. In the first
        // battle, a command more than maxStep ahead on a fresh tick sets both pending and step
        // time to maxStep / 2: with maxStep 100, gameTime 1000 and a command at 1300, the next
        // pass adds 50 ms. Only the first pass of a step can ask, so each real step gains at most
        // one such extra.
        if (pendingActions.size() <= 0) {
            return false;
        }

        EffectData first = (EffectData) pendingActions.firstElement();
        EffectData last = (EffectData) pendingActions.lastElement();
        int scheduledDelta = first.time - lastActionTime;
        int elapsedDelta = gameTime - lastClock;
        if (!BattleScreen.firstBattle && first.time > gameTime) {
            return false;
        }
        if (first.time > gameTime) {
            if (freshTick && first.time - gameTime > maxStep) {
                pendingMillis = maxStep / 2;
                stepMillis = maxStep / 2;
            }
            return false;
        }
        // A due command also waits while less game time has passed since the previous command than
        // the gap between their scheduled times: lastActionTime 1000, a command at 1200, lastClock
        // 1100 and gameTime 1150 give 50 against 200. On a fresh tick with later commands queued,
        // it requests unit time bounded by the queue's span and maxStep / 2, and moves
        // lastActionTime forward by the same amount. A gap of 1000000 or more skips this pacing.
        if (elapsedDelta < 1000000 && elapsedDelta < scheduledDelta) {
            if (last.time - first.time > 0 && freshTick) {
                int sub = Math.min(last.time - first.time, maxStep / 2);
                pendingMillis = sub;
                lastActionTime += sub;
            }
            return false;
        }
        // A false result from applyCommand leaves the command at the head, so it is retried on a
        // later pass.
        if (applyCommand(first)) {
            lastActionTime = first.time;
            lastClock = gameTime;
            pendingActions.removeElementAt(0);
            return true;
        }
        return false;
    }


    /**
     * Dispatches on kind; unknown kinds and commands for missing units are consumed without
     * effect. Only an attack command for a unit still winding up an attack returns false.
     */
    private boolean applyCommand(EffectData c) {
        switch (c.type) {
            case 0: {
                Creature u;
                if ((u = findUnit(c.left)) != null) {
                    setMoveTarget(u, c.top, c.right, c.bottom, c.flipped, c.offset);
                }
                break;
            }

            case 1: {
                addBeam(c.beam);
                Creature src;
                // Throughout this class a unit belongs to the player when its teamId equals
                // player.teamId.
                if ((src = findUnit(c.beam.sourceId)) != null && src.teamId == player.teamId) {
                    selectedId = -1;
                    orderPending = false;
                    if (c.frame >= 0) {
                        --player.itemUses;
                        ItemEntry entry;
                        // The entry is looked up by bottleIndex as a Byte; its charges drop by one
                        // and its cooldown restarts at its duration.
                        if ((entry = (ItemEntry) player.entries.get(new Byte((byte) c.frame))) != null) {
                            --entry.charges;
                            entry.cooldown = entry.duration;
                        }
                    }
                }
                break;
            }

            case 2: {
                Creature att;
                if ((att = findUnit(c.sourceX)) != null) {
                    // canAttack set means an earlier attack is still winding up; returning false
                    // holds this command until updateUnit clears the flag after impactDelay.
                    if (att.canAttack) {
                        return false;
                    }
                    // The hit values are only stored on the attacker here; applyAttack uses them
                    // when the wind-up ends.
                    att.canAttack = true;
                    att.waveIndex = 0;
                    att.targetIndex = c.sourceY;
                    att.cooldownMs = c.timeA;
                    att.durationMs = c.timeB;
                    att.elapsedMs = c.timeC;
                    att.spawnX = c.speed;
                    att.spawnY = c.duration;
                    att.rangeBounds = c.range;
                    att.frameCount = c.delay;
                    att.offsets = c.scale;
                    att.animStep = c.repeat;
                    att.moveDirection = c.easing;
                    att.healAnim.reset();
                    att.healTimer = 0;
                    att.healing = true;
                    att.beginAnimation();
                    att.setAction(0, 8);
                }
                break;
            }

            case 3: {
                Creature healer;
                if ((healer = findUnit(c.startX)) != null) {
                    healer.tickHealth(c.startY);
                    healer.addBottomEffect(UnitRenderer.poisonImage);
                    // Only a positive amount flips the unit's facing.
                    if (c.startY > 0) {
                        healer.setFacing(!healer.flipped);
                    }
                }
                break;
            }

            case 4:
                destroyUnit(c.pause);
                break;

            // Removes entries directly from the table, unlike case 4, which calls die on the unit.
            case 5: {
                for (int i = 0; i < c.path.length; i++) {
                    int uid = c.path[i];
                    units.remove(new Integer(uid));
                }
                break;
            }

            case 7: {
                // A unit whose uid is already present is replaced.
                units.put(new Integer(c.shape.uid), c.shape);
                break;
            }

            case 8: {
                ItemEntry entry;
                // Zeroing here is the only way an entry's cooldown reaches 0, since advanceTime
                // stops a positive cooldown at 1.
                if (player.teamId == c.hitX
                        && (entry = (ItemEntry) player.entries.get(new Byte((byte) c.hitY))) != null) {
                    entry.cooldown = 0;
                }
                break;
            }

            case 9: {
                Creature u;
                if ((u = findUnit(c.soundId)) != null) {
                    u.health = c.delayA;
                    u.ageMs = c.delayB;
                    u.frameTimerMs = c.delayC;
                }
                break;
            }

            case 10: {
                Creature u;
                if ((u = findUnit(c.damageUid)) != null) {
                    u.tickHealth(c.damageMs);
                    u.addBottomEffect(Resources.heartAcid);
                    if (c.damageMs > 0) {
                        u.setFacing(!u.flipped);
                    }
                }
                break;
            }

            case 11: {
                Creature u;
                if ((u = findUnit(c.healUid)) != null) {
                    u.advanceTime(c.healMs);
                    u.addBottomEffect(Resources.heartRegen);
                }
                break;
            }

            case 12:
                if (player.teamId == c.itemOwnerId) {
                    player.addEntry(c.item);
                }
                break;

            case 13: {
                Creature u;
                if ((u = findUnit(c.formUid)) != null) {
                    u.copyFrom(c.form);
                }
                break;
            }

            default:
                break;
        }
        return true;
    }


    /**
     * Each unit runs its own update with dt before updateUnit; the order follows Hashtable
     * enumeration.
     */
    private void tickUnits(int dt, int dt2) {
        Enumeration en = units.elements();

        while (en.hasMoreElements()) {
            Creature u;
            (u = (Creature) en.nextElement()).update(dt);
            updateUnit(u, dt, dt2, false);
        }
    }


    /**
     * Order matters: attack wind-up, then a slide (blockCount) and then knockback, each of which
     * ends the update, then status countdowns and finally movement toward a point or a followed
     * unit. skipMove stops right after the wind-up.
     */
    private void updateUnit(Creature u, int dt, int dt2, boolean skipMove) {
        if (u.canAttack) {
            Placeable aimTarget;
            int dir = 8;
            if ((aimTarget = (Placeable) findUnit(u.targetIndex)) != null) {
                // Turns the attacker toward the target's side on x before the hit lands.
                dir = aimTarget.posX - u.posX > 0 ? 1 : 5;
            }
            u.setAction(0, dir);
            u.waveIndex += dt;
            if (u.waveIndex >= impactDelay) {
                u.canAttack = false;
                u.waveIndex = 0;
                applyAttack(u);
            }
            // Income is counted here only while the wind-up continues; if the hit lands this tick
            // the later addIncome call can count it instead, so a unit never gets income twice in
            // one tick.
            if (u.canAttack) {
                addIncome(u, dt2);
            }
        }
        if (skipMove) {
            return;
        }

        // Slide set up by applyEffect: posX moves linearly from reloadTime to shieldAmount as
        // blockCount counts down from attackCooldown. With reloadTime 100, shieldAmount 160,
        // attackCooldown 400 and 100 ms left, posX = 160 + (100 - 160) * 100 / 400 = 145. The
        // slide makes no collision check.
        if (u.blockCount > 0) {
            u.setAction(0, u.shieldAmount - u.reloadTime > 0 ? 1 : 5);
            u.setAction(2, 8);
            u.blockCount -= dt;
            if (u.blockCount < 0) {
                u.blockCount = 0;
            }
            u.posX = u.shieldAmount + (u.reloadTime - u.shieldAmount) * u.blockCount / u.attackCooldown;
            return;
        }

        // knockStart is time elapsed and knockTimer the part already applied; each tick moves x by
        // the share of knockVector[0] for the new time: vector 40, length 200, timer 50 and start
        // 100 give 50 * 40 / 200 = 10 px. knockTimer only advances when the move is non-zero, so
        // truncated fractions carry over. A blocked step or reaching knockLength ends the
        // knockback.
        if (u.hasKnockback) {
            u.setAction(2, 8);
            u.turnCounter = 0;
            u.knockStart += dt;
            if (u.knockStart > u.knockLength) {
                u.knockStart = u.knockLength;
            }
            if (u.knockLength > 0) {
                int[] knockDelta;
                (knockDelta = new int[2])[0] = (u.knockStart - u.knockTimer) * u.knockVector[0] / u.knockLength;
                knockDelta[1] = 0;
                if (knockDelta[0] != 0 || knockDelta[1] != 0) {
                    u.knockTimer = u.knockStart;
                    if (-1 != resolveCollision(u, knockDelta)) {
                        u.hasKnockback = false;
                    }
                }
                if (u.knockStart >= u.knockLength) {
                    u.hasKnockback = false;
                }
                return;
            }
            u.hasKnockback = false;
            return;
        }

        // A unit still winding up or dead skips the status countdowns and movement.
        if (u.canAttack) {
            return;
        }
        if (u.dead) {
            return;
        }

        // Status timers count down by dt and stop at 0.
        if (u.shielded) {
            u.shots -= dt;
            if (u.shots <= 0) {
                u.shots = 0;
                u.shielded = false;
            }
        }
        if (u.poisonStacks > 0) {
            u.poisonStacks -= dt;
            if (u.poisonStacks <= 0) {
                u.poisonStacks = 0;
            }
        }
        if (u.stunCount > 0) {
            u.stunCount -= dt;
            if (u.stunCount <= 0) {
                u.stunCount = 0;
            }
        }
        if (u.burnStacks > 0) {
            u.burnStacks -= dt;
            if (u.burnStacks <= 0) {
                u.burnStacks = 0;
            }
        }
        if (u.frozenStacks > 0) {
            u.frozenStacks -= dt;
            if (u.frozenStacks <= 0) {
                u.frozenStacks = 0;
            }
        }

        // While shielded, the unit stays idle and does nothing else this tick.
        if (u.shielded) {
            u.setAction(2, 8);
            return;
        }
        if (u.poisonStacks > 0) {
            u.setAction(2, 8);
        }

        u.experience += dt;
        u.turnCounter += dt;

        // followUid of 0 or more holds a followed unit's id; a negative one sends the unit toward
        // walkTargetX, walkTargetY. These checks only set the idle action, which the movement code below
        // can still override.
        if (u.followUid > -1) {
            Creature explicitTarget;
            if ((explicitTarget = findUnit(u.followUid)) == null || explicitTarget.dead) {
                u.setAction(2, 8);
            }
        } else {
            int[] d = new int[2];
            SpriteMap.computeDelta(u.posX, u.posY, u.walkTargetX, u.walkTargetY, d);
            if (Math.abs(d[0]) < 4) {
                u.setAction(2, 8);
            }
        }

        int moveTargetX = 0;
        int moveTargetY = 0;
        int shouldMove;

        if (u.followUid < 0) {
            shouldMove = 1;
            moveTargetX = u.walkTargetX;
            moveTargetY = u.walkTargetY;

            if (u.moveMode == 1 && !u.canMove) {
                shouldMove = 0;
            }
        } else {
            int[] d = new int[2];
            Placeable target;
            if ((target = (Placeable) findUnit(u.followUid)) != null) {
                SpriteMap.computeDelta(u.posX, u.posY, target.posX, target.posY, d);
                // A followed unit is chased only while the x distance exceeds stats.reach scaled
                // by bonusG; nearer than that, the unit stops.
                if (Math.abs(d[0]) > scaleByPercent(u.stats.reach, u.bonusG)) {
                    shouldMove = 1;
                    moveTargetX = target.posX;
                    moveTargetY = target.posY;

                    if (u.moveMode == 1 && !u.canMove) {
                        shouldMove = 0;
                    }
                } else {
                    shouldMove = 0;
                }
            } else {
                shouldMove = 0;
            }
        }

        addIncome(u, dt2);

        if (shouldMove != 0) {
            int[] d = new int[2];
            SpriteMap.computeDelta(u.posX, u.posY, moveTargetX, moveTargetY, d);
            int dir = Placeable.directionCode(d);
            u.setAction(1, directionCodes[dir]);
            int[] actualDelta = new int[2];

            // dir 0 means no movement. Through (dir - 1) % 2, odd indexes take stats.ranges[0] and
            // even ones ranges[1] as speed; a negative value counts as 0.
            if (dir > 0) {
                u.moveAccumulator += dt;
                int myDir = (dir - 1) % 2;
                int myStat = 0;

                if (u.stats.speeds[myDir] > 0) {
                    myStat = u.stats.speeds[myDir];
                }

                // Speed is in 1/100000 pixels per millisecond; whole pixels are
                // moved and the remainder is kept for the next tick.
                myStat = (int) scaleByPercent(myStat, u.bonusF);
                // With speed 5000 and 250 ms accumulated, need = 5000 * 250 / 100 / 1000 = 12 px,
                // and the accumulator keeps 250 - 12 * 100000 / 5000 = 10 ms. A zero speed clears
                // the accumulator.
                long need = myStat * u.moveAccumulator / 100 / 1000;
                u.moveAccumulator = myStat == 0 ? 0 : u.moveAccumulator - (int) (need * 100 * 1000 / myStat);
                actualDelta[0] = (int) (actualDelta[0] + neighborOffsets[dir][0] * need);
                actualDelta[1] = (int) (actualDelta[1] + neighborOffsets[dir][1] * need);

                // Each axis is clamped to the remaining distance, so the unit never overshoots its
                // target.
                if (Math.abs(d[0]) < Math.abs(actualDelta[0])) {
                    actualDelta[0] = d[0];
                }
                if (Math.abs(d[1]) < Math.abs(actualDelta[1])) {
                    actualDelta[1] = d[1];
                }
            }

            // A positive poisonStacks blocks movement and forces the idle action.
            if ((actualDelta[0] != 0 || actualDelta[1] != 0) && u.poisonStacks <= 0) {
                resolveCollision(u, actualDelta);
            }
            if (u.poisonStacks > 0) {
                u.setAction(2, 8);
            }
        } else {
            u.setAction(2, 8);
        }
    }


    // Moves the unit pixel by pixel, wrapping around the map edges.
    // Returns 0 if a step was blocked on either axis, -1 otherwise.
    private int resolveCollision(Creature u, int[] delta) {
        // x is handled before y. For every pixel the two corners of the leading edge are probed
        // one pixel ahead, with the probe wrapped once; a blocked pixel leaves the position
        // unchanged, so the remaining pixels test the same spot. Cells come from dividing pixels
        // by Widget.cellWidth and Widget.cellHeight.
        int blocked = 0;
        int blocked2 = 0;
        int nx;
        int ny;

        if (delta[0] < 0) {
            for (int i = -1; i >= delta[0]; i--) {
                nx = u.posX + hitboxX - 1;
                if (nx < 0) {
                    nx += map.pixelWidth;
                }
                ny = u.posY + hitboxY;
                if (ny < 0) {
                    ny += map.pixelHeight;
                }
                int otherY = u.posY + hitboxY + hitboxHeight;
                if (otherY >= map.pixelHeight) {
                    otherY -= map.pixelHeight;
                }

                if (map.isBlockedFor(nx / Widget.cellWidth, ny / Widget.cellHeight, this)
                        || map.isBlockedFor(nx / Widget.cellWidth, otherY / Widget.cellHeight, this)) {
                    blocked = 1;
                } else {
                    u.posX--;
                    // The position itself is wrapped with a loop, keeping posX between 0 and
                    // pixelWidth - 1.
                    while (u.posX < 0) {
                        u.posX += map.pixelWidth;
                    }
                }
            }
        } else if (delta[0] > 0) {
            for (int i = 0; i < delta[0]; i++) {
                nx = u.posX + hitboxX + hitboxWidth + 1;
                if (nx >= map.pixelWidth) {
                    nx -= map.pixelWidth;
                }
                ny = u.posY + hitboxY + hitboxHeight;
                if (ny >= map.pixelHeight) {
                    ny -= map.pixelHeight;
                }
                int otherY = u.posY + hitboxY;
                if (otherY < 0) {
                    otherY += map.pixelHeight;
                }

                if (map.isBlockedFor(nx / Widget.cellWidth, ny / Widget.cellHeight, this)
                        || map.isBlockedFor(nx / Widget.cellWidth, otherY / Widget.cellHeight, this)) {
                    blocked = 1;
                } else {
                    u.posX++;
                    while (u.posX >= map.pixelWidth) {
                        u.posX -= map.pixelWidth;
                    }
                }
            }
        }

        if (delta[1] < 0) {
            for (int i = -1; i >= delta[1]; i--) {
                nx = u.posX + hitboxX;
                if (nx < 0) {
                    nx += map.pixelWidth;
                }
                ny = u.posY + hitboxY - 1;
                if (ny < 0) {
                    ny += map.pixelHeight;
                }
                int otherX = u.posX + hitboxX + hitboxWidth;
                if (otherX >= map.pixelWidth) {
                    otherX -= map.pixelWidth;
                }

                if (map.isBlockedFor(nx / Widget.cellWidth, ny / Widget.cellHeight, this)
                        || map.isBlockedFor(otherX / Widget.cellWidth, ny / Widget.cellHeight, this)) {
                    blocked2 = 1;
                } else {
                    u.posY--;
                    while (u.posY < 0) {
                        u.posY += map.pixelHeight;
                    }
                }
            }
        } else if (delta[1] > 0) {
            for (int i = 0; i < delta[1]; i++) {
                nx = u.posX + hitboxX;
                if (nx < 0) {
                    nx += map.pixelWidth;
                }
                ny = u.posY + hitboxY + hitboxHeight + 1;
                if (ny >= map.pixelHeight) {
                    ny -= map.pixelHeight;
                }
                int otherX = u.posX + hitboxX + hitboxWidth;
                if (otherX >= map.pixelWidth) {
                    otherX -= map.pixelWidth;
                }

                if (map.isBlockedFor(nx / Widget.cellWidth, ny / Widget.cellHeight, this)
                        || map.isBlockedFor(otherX / Widget.cellWidth, ny / Widget.cellHeight, this)) {
                    blocked2 = 1;
                } else {
                    u.posY++;
                    while (u.posY >= map.pixelHeight) {
                        u.posY -= map.pixelHeight;
                    }
                }
            }
        }

        if (blocked != 0) {
            return 0;
        }
        if (blocked2 != 0) {
            return 0;
        }
        return -1;
    }


    /**
     * A target on the same teamSide is ignored entirely, with no reward and no effects.
     */
    private void applyAttack(Creature attacker) {
        Creature target;
        if ((target = findUnit(attacker.targetIndex)) == null) {
            return;
        }
        if (attacker.teamSide == target.teamSide) {
            return;
        }

        // Energy is clamped to 0 and to the last levelCaps entry: with a cap of 300 and 280
        // energy, a reward of 50 gives 300.
        if (attacker.controlled && attacker.teamId == player.teamId
                && player.energyFreezeMs <= 0) {
            player.energy += rewardStep;
            if (player.energy < 0) {
                player.energy = 0;
            }
            if (player.energy > levelCaps[levelCaps.length - 1]) {
                player.energy = levelCaps[levelCaps.length - 1];
            }
        }

        switch (attacker.moveDirection) {
            case 1:
                target.addHitEffect(attacker.moveDirection);
                break;

            default:
                target.addHitEffect(attacker.moveDirection);
                break;
        }

        // cooldownMs goes to the target's tickHealth, durationMs to the attacker's own tickHealth
        // and elapsedMs to the attacker's heal; each positive damage value also turns the affected
        // unit toward the other.
        target.tickHealth(attacker.cooldownMs);
        attacker.tickHealth(attacker.durationMs);
        attacker.advanceTime(attacker.elapsedMs);

        if (attacker.cooldownMs > 0L) {
            target.setFacing(target.posX - attacker.posX < 0);
        }
        if (attacker.durationMs > 0L) {
            attacker.setFacing(attacker.posX - target.posX < 0);
        }
        // spawnY starts the target's shielded timer, and frameCount and animStep add timed effects
        // from the offset arrays stored by the attack command.
        if (attacker.spawnY > 0) {
            target.shielded = true;
            target.shots = attacker.spawnY;
        }
        if (attacker.frameCount > 0) {
            target.addTimedEffect(attacker.rangeBounds, attacker.frameCount);
        }
        if (attacker.animStep > 0) {
            target.addTimedEffect(attacker.offsets, attacker.animStep);
        }
    }


    /**
     * Each full incomeThreshold of time grants incomeStep energy; while player.energyFreezeMs is
     * positive the timer is still drained but nothing is granted. With a threshold of 3000, 2900
     * plus 250 ms gives one grant and leaves 150, and the loop handles a dt that spans several
     * thresholds.
     */
    private void addIncome(Creature u, int dt) {
        if (u.controlled && player.teamId == u.teamId) {
            BattleState p = player;
            p.incomeTimer += dt;
            while (p.incomeTimer >= incomeThreshold) {
                p.incomeTimer -= incomeThreshold;
                if (p.energyFreezeMs <= 0) {
                    p.energy += incomeStep;
                    if (p.energy < 0) {
                        p.energy = 0;
                    }
                    if (p.energy > levelCaps[levelCaps.length - 1]) {
                        p.energy = levelCaps[levelCaps.length - 1];
                    }
                }
            }
        }
    }


    /**
     * A targetId of 0 or more makes updateUnit follow that unit; a negative one sends it to
     * targetX, targetY. BattleScreen.queueCommand is then told whether the unit is on the player's
     * team.
     */
    private void setMoveTarget(Creature u, int targetId, int targetX, int targetY, boolean moveFlag, int[] moveOffsets) {
        u.canMove = moveFlag;
        u.followUid = targetId;
        u.walkTargetX = targetX;
        u.walkTargetY = targetY;
        ((Placeable) u).velocity[0] = moveOffsets[0];
        ((Placeable) u).velocity[1] = moveOffsets[1];

        BattleScreen.queueCommand(u.teamId == player.teamId, targetId, targetX, targetY);
    }

    /**
     * Unknown ids are ignored; otherwise the unit's own die handles the removal.
     */
    public final void destroyUnit(int uid) {
        Creature u;
        if ((u = findUnit(uid)) == null) {
            return;
        }
        u.die();
    }


    private void addBeam(Beam beam) {
        synchronized (lock) {
            beams.addElement(beam);
        }
    }


    /**
     * After a removal the index steps back, so the beam shifted into slot i is not skipped.
     */
    private void updateBeams(int dt) {
        System.currentTimeMillis();

        for (int i = 0; i < beams.size(); i++) {
            if (updateBeam(dt, (Beam) beams.elementAt(i))) {
                beams.removeElementAt(i);
                --i;
            }
        }
        System.currentTimeMillis();
    }


    // Returns true once the beam has hit and its impact animation is over.
    private boolean updateBeam(int dt, Beam beam) {
        // A beam whose source is gone stays in the list but no longer advances. Before impactDelay
        // the beam is in flight; the tick that crosses it applies every effect once and charges
        // beam.bonus to the player's energy if the source is on the player's team. After that,
        // elapsed time drives the sprite until isFinished reports it over.
        Creature source;
        if ((source = findUnit(beam.sourceId)) == null) {
            return false;
        }

        if (beam.elapsed < impactDelay) {
            beam.elapsed += dt;
            if (beam.elapsed >= impactDelay) {
                for (int i = 0; i < beam.effects.length; i++) {
                    applyEffect(beam.sourceId, beam.effects[i]);
                }

                if (source.teamId == player.teamId) {
                    player.energy -= beam.bonus;
                    if (player.energy < 0) {
                        player.energy = 0;
                    }
                    if (beam.bonus > 0) {
                    }
                }
            }
        } else {
            beam.elapsed += dt;

            if (Resources.unitSprites[beam.spriteIndex()].isFinishedAt(beam.elapsed)) {
                return true;
            }
        }
        return false;
    }


    /**
     * uid is the beam's source and eff.affectedUid the affected unit; both must exist. Each
     * non-zero bonus field is added to the matching bonus on the unit and shown with an up or down
     * icon chosen by its sign.
     */
    private void applyEffect(int uid, AnimHeader eff) {
        Creature d;
        if ((d = findUnit(eff.affectedUid)) == null) {
            return;
        }

        Placeable owner;
        if ((owner = (Placeable) findUnit(uid)) == null) {
            System.out.println(new StringBuffer("Error appToUnitBottleEffect is ovnerUnit null ").append(eff.affectedUid));
            return;
        }

        if (eff.damageMs > 0L) {
            d.tickHealth(eff.damageMs);
            d.setFacing(d.posX - owner.posX < 0);
        }
        if (eff.healMs > 0L) {
            d.advanceTime(eff.healMs);
        }

        if (eff.damageBonus != 0) {
            d.bonusA += eff.damageBonus;
            Creature c;
            Image img;

            if (eff.damageBonus < 0) {
                c = d;
                img = Resources.buffDmgDown;
            } else {
                c = d;
                img = Resources.buffDmgUp;
            }

            c.addTopEffect(img);
        }

        if (eff.maxHealthBonus != 0) {
            Creature c;
            Image img;

            if (eff.maxHealthBonus < 0) {
                c = d;
                img = Resources.buffHealDown;
            } else {
                c = d;
                img = Resources.buffHealUp;
            }

            c.addTopEffect(img);
            // Health is rescaled with its maximum: maxHealth 1000 with bonusB 0 gives 1000, adding
            // 20000 gives 1200, so 500 health becomes 500 * 1200 / 1000 = 600, then kept between 1
            // and the new maximum.
            long oldMax = scaleByPercent(d.maxHealth, d.bonusB);
            d.bonusB += eff.maxHealthBonus;
            long newMax = scaleByPercent(d.maxHealth, d.bonusB);
            d.barMax = newMax;
            d.health = d.health * newMax / oldMax;

            if (d.health <= 0L) {
                d.health = 1L;
            }
            if (d.health > newMax) {
                d.health = newMax;
            }

            BattleScreen.flagTarget(d.uid);
        }

        if (eff.energyChange != 0) {
            if (d.teamId == player.teamId) {
                player.energy += eff.energyChange;
                if (player.energy < 0) {
                    player.energy = 0;
                }
                if (player.energy > levelCaps[levelCaps.length - 1]) {
                    player.energy = levelCaps[levelCaps.length - 1];
                }
            }
        }

        if (eff.attackBonus != 0) {
            d.bonusC += eff.attackBonus;
            Creature c;
            Image img;

            if (eff.attackBonus < 0) {
                c = d;
                img = Resources.buffAttackDown;
            } else {
                c = d;
                img = Resources.buffAttackUp;
            }

            c.addTopEffect(img);
            BattleScreen.flagTarget(d.uid);
        }

        if (eff.defenseBonus != 0) {
            d.bonusD += eff.defenseBonus;
            Creature c;
            Image img;

            if (eff.defenseBonus < 0) {
                c = d;
                img = Resources.buffDefDown;
            } else {
                c = d;
                img = Resources.buffDefUp;
            }

            c.addTopEffect(img);
            BattleScreen.flagTarget(d.uid);
        }

        if (eff.atkWidth != 0) {
            d.bonusE += eff.atkWidth;
            Creature c;
            Image img;

            if (eff.atkWidth < 0) {
                c = d;
                img = Resources.buffSpeedDown;
            } else {
                c = d;
                img = Resources.buffSpeedUp;
            }

            c.addTopEffect(img);
        }

        if (eff.moveSpeedBonus != 0) {
            d.bonusF += eff.moveSpeedBonus;
            // Leftover movement time was earned at the old speed, so it is dropped when bonusF
            // changes.
            d.moveAccumulator = 0;
            Creature c;
            Image img;

            if (eff.moveSpeedBonus < 0) {
                c = d;
                img = Resources.buffRangeDown;
            } else {
                c = d;
                img = Resources.buffRangeUp;
            }

            c.addTopEffect(img);
        }

        if (eff.reachBonus != 0) {
            d.bonusG += eff.reachBonus;
            Creature c;
            Image img;

            if (eff.reachBonus < 0) {
                c = d;
                img = Resources.buffMoveDown;
            } else {
                c = d;
                img = Resources.buffMoveUp;
            }

            c.addTopEffect(img);
        }

        if (eff.shots > 0) {
            d.shielded = true;
            d.shots = eff.shots;
        }
        if (eff.frozenStacks > 0) {
            d.frozenStacks = eff.frozenStacks;
        }
        if (eff.poisonStacks > 0) {
            d.poisonStacks = eff.poisonStacks;
        }
        if (eff.energyFreezeMs > 0 && player.teamId == d.teamId) {
            player.energyFreezeMs = eff.energyFreezeMs;
        }
        if (eff.route.length > 0 && player.teamId == d.teamId) {
            player.routes.addElement(eff.route);
        }
        if (eff.stunCount > 0) {
            d.stunCount = eff.stunCount;
        }
        if (eff.burnStacks > 0) {
            d.burnStacks = eff.burnStacks;
        }
        // Starts the slide handled in updateUnit: the duration goes into both blockCount and
        // attackCooldown, the start is the current posX and the end is slideEndX.
        if (eff.slideMs > 0) {
            d.blockCount = eff.slideMs;
            d.attackCooldown = eff.slideMs;
            d.reloadTime = d.posX;
            d.shieldAmount = eff.slideEndX;
        }
        if (eff.regenAdded > 0) {
            d.addTopEffect(Resources.buffRegenAdd);
        }
        if (eff.acidAdded > 0) {
            d.addTopEffect(Resources.buffAcidAdd);
        }
        if (eff.poisonAdded > 0) {
            d.addTopEffect(Resources.buffPoisonAdd);
        }
        if (eff.acidRemoved > 0) {
            d.addTopEffect(Resources.buffAcidRemove);
        }
        if (eff.shotsRemoved > 0) {
            d.shots = Math.max(0, d.shots - eff.shotsRemoved);
            d.addTopEffect(Resources.buffPoisonRemove);
        }
        if (eff.paralyzeRemoved > 0) {
            d.addTopEffect(Resources.buffParalyzeRemove);
        }
        if (eff.knockLengthA > 0) {
            d.addTimedEffect(eff.knockVectorA, eff.knockLengthA);
        }
        if (eff.knockLengthB > 0) {
            d.addTimedEffect(eff.knockVectorB, eff.knockLengthB);
        }
    }


    /**
     * Returns all queued orders in posting order, then appends the latest kind-2 order if one is
     * waiting and refreshInterval has passed since the last append. A kind-2 order that misses the
     * interval stays for a later call, while the outbox is emptied every time.
     */
    public final Order[] drainOutbox() {
        synchronized (outLock) {
            boolean appendHeartbeat = false;

            if (lastOutgoing != null) {
                long now;
                if ((now = System.currentTimeMillis()) - lastOutboxTime >= refreshInterval) {
                    lastOutboxTime = now;
                    appendHeartbeat = true;
                }
            }

            Order[] result = new Order[outbox.size() + (appendHeartbeat ? 1 : 0)];
            int idx = 0;
            Enumeration en = outbox.elements();

            while (en.hasMoreElements()) {
                result[idx] = (Order) en.nextElement();
                ++idx;
            }

            if (appendHeartbeat) {
                result[idx] = lastOutgoing;
                lastOutgoing = null;
            }

            outbox.removeAllElements();
            return result;
        }
    }


    /**
     * Kind-2 orders replace one another, so only the latest is ever sent; all other kinds queue in
     * order.
     */
    public final void postEvent(Order ev) {
        synchronized (outLock) {
            switch (ev.kind) {
                case 2:
                    lastOutgoing = ev;
                    break;

                default:
                    outbox.addElement(ev);
                    break;
            }
        }
    }


    /**
     * Each beam sits on the line from source to target, advanced by elapsed / impactDelay and
     * capped at the target: with a 100 px gap and 250 of 500 ms elapsed, it is 50 px along. A
     * negative targetId uses fallbackX, fallbackY; a missing source or missing non-negative target
     * skips the beam. clipToRect writes the draw point into beamPos, and the frame is centered on
     * it horizontally and raised by its height plus 14.
     */
    public final void render(Graphics g) {
        System.currentTimeMillis();

        synchronized (lock) {
            int[] beamPos = new int[2];
            Enumeration en = beams.elements();

            while (en.hasMoreElements()) {
                Beam b = (Beam) en.nextElement();
                Creature src = findUnit(b.sourceId);
                Creature tgt = findUnit(b.targetId);
                if (src == null || b.targetId >= 0 && tgt == null) {
                    continue;
                }

                int tx = b.fallbackX;
                int ty = b.fallbackY;
                if (tgt != null) {
                    tx = tgt.posX + tgt.offsetX;
                    ty = tgt.posY + tgt.offsetY;
                }

                SpriteMap.computeDelta(src.posX + src.offsetX, src.posY + src.offsetY, tx, ty, beamPos);
                GameClient.worldMap.clipToRect(GameClient.viewport, src.posX + src.offsetX + beamPos[0] * Math.min(b.elapsed, impactDelay) / impactDelay, src.posY + src.offsetY + beamPos[1] * Math.min(b.elapsed, impactDelay) / impactDelay, 0, 0, beamPos);
                AnimSprite s;
                s = Resources.unitSprites[b.spriteIndex()];
                s.drawFrame(g, s.frameAt(b.elapsed), beamPos[0] - s.frameWidth / 2, beamPos[1] - s.frameHeight - 14);
            }
        }

        System.currentTimeMillis();
    }


    public final void clearHighlights() {
        synchronized (lock) {
            highlights.clear();
        }
    }


    /**
     * Units are drawn in the order of the highlights list, and only those in it; afterwards every
     * unit with healing set gets its healing overlay on top.
     */
    public final void renderUnits(Graphics g) {
        synchronized (lock) {
            if (highlights.head != null) {
                EffectNode node = highlights.head;

                do {
                    Creature u;
                    if ((u = findUnit(node.column)) != null) {
                        u.draw(g, GameClient.viewport, GameClient.worldMap, BattleScreen.targetIndex, BattleScreen.mode, selectedId);
                    }
                } while ((node = node.prev) != null);
            }

            Enumeration en = units.elements();
            while (en.hasMoreElements()) {
                Creature u;
                if ((u = (Creature) en.nextElement()).healing) {
                    u.drawHealing(g);
                }
            }
        }
    }


    /**
     * Position and uid are cast to short, so values outside the short range wrap.
     */
    private void addHighlight(Creature u) {
        highlights.insertSorted(new EffectNode((short) u.posX, (short) u.posY, (short) u.uid, (short) 0, (short) u.posY));
    }


    /**
     * Rebuilds the draw list from every current unit under lock.
     */
    public final void rebuildHighlights() {
        synchronized (lock) {
            highlights.clear();
            Enumeration en = units.elements();
            while (en.hasMoreElements()) {
                addHighlight((Creature) en.nextElement());
            }
        }
    }

    /**
     * Marks the level ended, then calls destroyUnit for every unit at 0 health or below that is
     * not yet dead.
     */
    public final void endLevel() {
        synchronized (lock) {
            levelEnded = true;
            Enumeration units = this.units.elements();

            while (units.hasMoreElements()) {
                Creature u;

                if ((u = (Creature) units.nextElement()).health <= 0L && !u.dead) {
                    destroyUnit(u.uid);
                }
            }
        }
    }


    public static void setPendingInstance(Balance pending) {
        synchronized (instanceLock) {
            pendingInstance = pending;
        }
    }


    /**
     * A pending Balance stays invisible to current until this runs; with no pending one the
     * current instance is left unchanged.
     */
    public static void promotePending() {
        synchronized (instanceLock) {
            if (pendingInstance == null) {
                return;
            }
            instance = pendingInstance;
            pendingInstance = null;
        }
    }


    public static Balance current() {
        Balance b;
        synchronized (instanceLock) {
            b = instance;
        }
        return b;
    }


    public static void setCurrent(Balance b) {
        synchronized (instanceLock) {
            instance = b;
        }
    }


    /**
     * Returns null when no instance is current.
     */
    public static Creature getUnit(int uid) {
        Balance snapshot;
        if ((snapshot = current()) == null) {
            return null;
        }
        return snapshot.findUnit(uid);
    }


    /**
     * Copies the units into a new array under the instance's lock; with no instance the array is
     * empty.
     */
    public static Creature[] allCreatures() {
        Balance instance;
        if ((instance = current()) == null) {
            return new Creature[0];
        }
        synchronized (instance.lock) {
            Creature[] result = new Creature[instance.units.size()];
            int idx = 0;
            Enumeration en = instance.units.elements();

            while (en.hasMoreElements()) {
                result[idx] = (Creature) en.nextElement();
                ++idx;
            }

            return result;
        }
    }


    /**
     * player.itemIds holds Integer ids; ids with no entry in units are skipped, so the result may be
     * shorter than that list.
     */
    public static Creature[] ownCreatures() {
        Balance snapshot;
        if ((snapshot = current()) == null) {
            return new Creature[0];
        }
        if (snapshot.player == null) {
            return new Creature[0];
        }
        synchronized (snapshot.lock) {
            Vector found = new Vector();
            Enumeration en = snapshot.player.itemIds.elements();

            while (en.hasMoreElements()) {
                Creature u;
                if ((u = snapshot.findUnit(((Integer) en.nextElement()).intValue())) != null) {
                    found.addElement(u);
                }
            }

            Creature[] result = new Creature[found.size()];
            int idx = 0;
            Enumeration en2 = found.elements();

            while (en2.hasMoreElements()) {
                result[idx] = (Creature) en2.nextElement();
                ++idx;
            }

            return result;
        }
    }
}
