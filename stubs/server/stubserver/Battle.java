// Stand-in for the game's server, which is not rebuilt: speaks the client's own protocol on loopback, worked out from what the client writes and reads.
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One battle on the stand-in server: a small model of the client's Balance (units move along x at
 * their speed, follow a target until it is within reach, hit it every attack interval after a
 * 500 ms wind-up), driven by the orders of 1300100 and by a plain AI for the mobs and the
 * player's uncontrolled units. Every change is sent as an EffectData record stamped with the
 * battle time at which the client applies it; the records are also logged for the replay
 * (4620000).
 * <p>
 * Stream layouts written here (client reader in brackets): Balance snapshot [Balance.load],
 * BattleState [BattleState.load], Creature [Creature.readState], CombatStats (18 ints: attack,
 * defense, reach, speed straight, speed diagonal, 13 unused) [CombatStats.read], ItemEntry +
 * Stats [ItemEntry.read], EffectData [EffectData.read], Beam [Beam], AnimHeader [AnimHeader.read].
 * Damage and healing are in thousandths of a health point (Creature.tickHealth / advanceTime).
 */
final class Battle {

    static final int CELL = GameData.CELL;
    /** Simulation step, ms. */
    static final int TICK = 20;
    /** Balance.impactDelay: an attack or a beam takes effect this long after its command. */
    static final int WIND_UP = 500;
    /** After the last death the end of battle is sent this much later, so the death shows. */
    static final int END_DELAY = 1500;
    /** Commands are stamped this far ahead of the server clock (the client is a little behind). */
    static final int LEAD = 100;
    /** A live battle that nobody finishes ends as a loss after this long. */
    static final int MAX_MILLIS = 300000;
    /** Balance.levelCaps[1]: the rage a special attack costs. */
    static final int RAGE_COST = 200;

    static final int RESULT_RUNNING = 0;
    static final int RESULT_WON = 1;
    /** Lost, or fled. */
    static final int RESULT_LOST = 2;

    /** A unit of the model; the fields are the Creature fields the client simulates with. */
    static final class Unit {
        int uid;
        String name;
        int side;                                     // teamSide: 0 the player's, 1 the enemy's
        int owner;                                    // teamId: the owning player's id
        boolean controlled;                           // Creature.controlled: the player's own unit
        int type;                                     // 1 character sprite, 0 body + head
        int body;
        int weapon;
        int appearance;                               // Balance.framePairs row of its attack
        double x;
        int y;
        int hp;
        int maxHp;
        int attack;
        int defense;
        int reach;
        int speed;                                    // 1/100000 px per ms
        int interval;                                 // ms between two attacks
        int rank;
        int target = -1;                              // followed unit, -1 none
        int moveX = -1;                               // point to walk to, -1 none
        int moveY;
        int cooldown;
        int hits;
        boolean dead;
        boolean ai;

        int px() {
            return (int) Math.round(x);
        }
    }

    /** A battle item (ItemEntry) and what it does. */
    static final class Item {
        final int id;
        final String name;
        final int slot;
        final int effect;                             // Stats.version: Balance.framePairs row
        final boolean area;
        final boolean allies;
        final boolean self;
        final boolean enemies;
        final int damage;
        final int heal;
        final int cooldown;
        int count;

        Item(int id, String name, int slot, int effect, boolean area, boolean allies, boolean self, boolean enemies,
                int damage, int heal, int count, int cooldown) {
            this.id = id;
            this.name = name;
            this.slot = slot;
            this.effect = effect;
            this.area = area;
            this.allies = allies;
            this.self = self;
            this.enemies = enemies;
            this.damage = damage;
            this.heal = heal;
            this.count = count;
            this.cooldown = cooldown;
        }
    }

    /** A hit in flight: lands at time. */
    private static final class Hit {
        final int time;
        final int target;
        final int damage;
        final int heal;

        Hit(int time, int target, int damage, int heal) {
            this.time = time;
            this.target = target;
            this.damage = damage;
            this.heal = heal;
        }
    }

    /** A recorded battle: the snapshot, then the commands with their times, then the end time. */
    static final class Record {
        final String name;
        final byte[] snapshot;
        final List<byte[]> commands;
        final int end;

        Record(String name, byte[] snapshot, List<byte[]> commands, int end) {
            this.name = name;
            this.snapshot = snapshot;
            this.commands = commands;
            this.end = end;
        }
    }

    /** The map object (GameData.OBJECT_NAME index) whose garrison fights for it. */
    static final int GUARDED = 1;

    /** Recorded battles by id, and the record ids of each account (by name). */
    private static final Map<Integer, Record> RECORDS = new HashMap<Integer, Record>();
    private static final Map<String, List<Integer>> ACCOUNT_RECORDS = new HashMap<String, List<Integer>>();
    private static int nextRecord = 1;

    // ---------------------------------------------------------------- the battle

    final String enemyName;
    /** 1500001 battleStage: 0 mob, 1 map object, 2 player. */
    final int stage;
    final int index;
    final int bounty;
    /** ArmyInfo.locked: the fight may be refused at no cost. */
    final boolean freeRetreat;
    /** ArmyInfo.hidden: the fight may be refused for one crystal. */
    final boolean paidRetreat;
    final int playerId;
    int originX;
    int originY;
    final List<Unit> units = new ArrayList<Unit>();
    final List<Item> items = new ArrayList<Item>();
    private final List<Hit> hits = new ArrayList<Hit>();
    /** Commands not yet sent to the client. */
    private final List<byte[]> outbox = new ArrayList<byte[]>();
    /** Every command, for the replay. */
    private final List<byte[]> log = new ArrayList<byte[]>();
    private byte[] firstSnapshot;
    int actionPoints = 3;
    int now;
    long startWall = -1;
    int result = RESULT_RUNNING;
    int endTime = -1;
    boolean finished;

    private Battle(String enemyName, int stage, int index, int bounty, boolean freeRetreat, boolean paidRetreat,
            Account a) {
        this.enemyName = enemyName;
        this.stage = stage;
        this.index = index;
        this.bounty = bounty;
        this.freeRetreat = freeRetreat;
        this.paidRetreat = paidRetreat;
        this.playerId = a.id;
        int cx = a.x / CELL;
        int cy = a.y / CELL;
        originX = Math.max(0, Math.min(GameData.MAP_W - GameData.REGION_W, cx - GameData.REGION_W / 2));
        originY = Math.max(0, Math.min(GameData.MAP_H - GameData.REGION_H, cy - GameData.REGION_H / 2));
        Unit hero = unit(1, a.name, 0, a.id, true, 1, a.character, -1, 0, 1, 3, Math.max(a.hp, 30), 15, 10, 36, 6000, 1200);
        hero.rank = a.level;
        unit(2, "\u041e\u043f\u043e\u043b\u0447\u0435\u043d\u0435\u0446", 0, a.id, false, 0, 1, 0, 5, 1, 5, 40, 6, 5, 36, 4000, 1500).ai = true;
        items.add(new Item(501, "\u0417\u0435\u043b\u044c\u0435", 0, 14, false, false, true, false, 0, 30, 2, 3000));
        items.add(new Item(502, "\u0411\u043e\u043c\u0431\u0430", 1, 13, false, false, false, true, 20, 0, 1, 5000));
        items.add(new Item(503, "\u041e\u0433\u043e\u043d\u044c", 2, 8, true, false, false, false, 12, 0, 1, 5000));
    }

    /** A fight with mob i of GameData.MOB_NAME. */
    static Battle mob(Account a, int i) {
        Battle b = new Battle(GameData.MOB_NAME[i], 0, i, GameData.MOB_BOUNTY[i] % 10000, false, false, a);
        if (i == 2) {
            b.unit(11, GameData.MOB_NAME[i], 1, -1, false, 0, 0, 0, 6, 8, 4, 90, 14, 8, 36, 3000, 1500).ai = true;
        } else {
            for (int k = 0; k < 2; k++) {
                b.unit(11 + k, GameData.MOB_NAME[i], 1, -1, false, 0, i, 0, i == 0 ? 0 : 6, 8, 3 + 2 * k, 30 + 20 * i, 8 + 2 * i, 4, 36, 4000, 1500).ai = true;
            }
        }
        return b;
    }

    /** A fight with another player: their hero. It may be refused for one crystal. */
    static Battle player(Account a, String name, int character) {
        Battle b = new Battle(name, 2, -1, 20, false, true, a);
        b.unit(11, name, 1, 1000, false, 1, character, -1, 0, 8, 3, 80, 12, 10, 36, 5000, 1300).ai = true;
        return b;
    }

    /** A fight with the garrison of a guarded map object: it cannot be refused. */
    static Battle garrison(Account a, String name, int object) {
        Battle b = new Battle(name, 1, object, 30, false, false, a);
        for (int k = 0; k < 3; k++) {
            b.unit(11 + k, "\u0421\u0442\u0440\u0430\u0436", 1, -1, false, 0, 0, 0, 5, 8, 2 + 2 * k, 35, 9, 6, 36, 4000, 1500).ai = true;
        }
        return b;
    }

    private Unit unit(int uid, String name, int side, int owner, boolean controlled, int type, int body, int weapon,
            int appearance, int col, int row, int hp, int attack, int defense, int reach, int speed, int interval) {
        Unit u = new Unit();
        u.uid = uid;
        u.name = name;
        u.side = side;
        u.owner = owner;
        u.controlled = controlled;
        u.type = type;
        u.body = body;
        u.weapon = weapon;
        u.appearance = appearance;
        u.x = (originX + col) * CELL + CELL / 2;
        u.y = (originY + row) * CELL + CELL - 4;
        u.hp = hp;
        u.maxHp = hp;
        u.attack = attack;
        u.defense = defense;
        u.reach = reach;
        u.speed = speed;
        u.interval = interval;
        u.rank = 1;
        units.add(u);
        return u;
    }

    Unit find(int uid) {
        for (Unit u : units) {
            if (u.uid == uid) {
                return u;
            }
        }
        return null;
    }

    Item item(int slot) {
        for (Item i : items) {
            if (i.slot == slot) {
                return i;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the clock

    /** Starts the battle clock (1300011): its time is 0 now. */
    void start() throws IOException {
        startWall = System.currentTimeMillis();
        firstSnapshot = snapshotBytes();
    }

    /** Runs the model up to the wall clock. */
    void catchUp() throws IOException {
        advance((int) Math.min(System.currentTimeMillis() - startWall, Integer.MAX_VALUE));
    }

    void advance(int to) throws IOException {
        while (now < to) {
            int dt = Math.min(TICK, to - now);
            now += dt;
            step(dt);
        }
    }

    private void step(int dt) throws IOException {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.time <= now) {
                hits.remove(i);
                land(h);
            }
        }
        for (Unit u : units) {
            if (u.dead) {
                continue;
            }
            u.cooldown = Math.max(0, u.cooldown - dt);
            Unit t = u.target >= 0 ? find(u.target) : null;
            if (t != null && t.dead) {
                u.target = -1;
                t = null;
            }
            if (t == null && u.moveX < 0 && (u.ai || nearestEnemy(u, u.reach) != null)) {
                // Mobs and allies look for the nearest enemy; the player's own unit only hits back
                // at an enemy within its reach.
                t = nearestEnemy(u, u.ai ? Integer.MAX_VALUE : u.reach);
                if (t != null) {
                    follow(u, t);
                }
            }
            if (t != null) {
                double dx = t.x - u.x;
                if (Math.abs(dx) > u.reach) {
                    walk(u, t.x, dt);
                } else if (u.cooldown == 0) {
                    strike(u, t);
                }
            } else if (u.moveX >= 0) {
                walk(u, u.moveX, dt);
                if (u.px() == u.moveX) {
                    u.moveX = -1;
                }
            }
        }
        if (result == RESULT_RUNNING) {
            if (alive(1) == 0) {
                end(RESULT_WON);
            } else if (alive(0) == 0) {
                end(RESULT_LOST);
            } else if (now >= MAX_MILLIS) {
                end(RESULT_LOST);
            }
        }
    }

    private void end(int how) {
        result = how;
        endTime = now + END_DELAY;
    }

    /** Moves along x only, as Balance.updateUnit (Placeable.directionCode uses the x sign). */
    private void walk(Unit u, double toX, int dt) {
        double step = u.speed * (double) dt / 100000.0;
        double dx = toX - u.x;
        u.x = inRegion(u.x + (Math.abs(dx) <= step ? dx : Math.signum(dx) * step));
    }

    /** x kept inside the battle region. */
    private double inRegion(double x) {
        return Math.max(originX * CELL, Math.min((originX + GameData.REGION_W) * CELL - 1, x));
    }

    int alive(int side) {
        int n = 0;
        for (Unit u : units) {
            if (u.side == side && !u.dead) {
                n++;
            }
        }
        return n;
    }

    private Unit nearestEnemy(Unit u, int within) {
        Unit best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Unit v : units) {
            double d = Math.abs(v.x - u.x);
            if (v.side != u.side && !v.dead && d <= within && d < bestDistance) {
                best = v;
                bestDistance = d;
            }
        }
        return best;
    }

    private void follow(Unit u, Unit t) throws IOException {
        u.target = t.uid;
        u.moveX = -1;
        send(move(now + LEAD, u.uid, t.uid, t.px(), t.y));
    }

    /** An attack command (EffectData 2); the damage lands after the wind-up. */
    private void strike(Unit u, Unit t) throws IOException {
        u.cooldown = u.interval;
        u.hits++;
        boolean crit = u.hits % 4 == 0;
        int damage = Math.max(1, u.attack - t.defense / 3) * (crit ? 2 : 1);
        send(attack(now + LEAD, u.uid, t.uid, damage, crit ? 1 : 0));
        hits.add(new Hit(now + LEAD + WIND_UP, t.uid, damage, 0));
    }

    private void land(Hit h) throws IOException {
        Unit t = find(h.target);
        if (t == null || t.dead) {
            return;
        }
        t.hp = Math.min(t.maxHp, t.hp - h.damage + h.heal);
        if (t.hp <= 0) {
            t.hp = 0;
            t.dead = true;
            send(destroy(h.time + 50, t.uid));
        }
    }

    private void send(byte[] command) {
        outbox.add(command);
        log.add(command);
    }

    // ---------------------------------------------------------------- orders (1300100)

    /**
     * Reads the orders of one turn (int n, n x (int uid, int target, int x, int y, byte kind, int
     * value, int delay)) and applies them: kind 0 moves to x, y (target -1) or follows and attacks
     * the target; kind 1 is the rage special on the target; kind 2 uses the item in slot value on
     * the target (or at x, y).
     */
    void orders(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int uid = in.readInt();
            int target = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            byte kind = in.readByte();
            int value = in.readInt();
            in.readInt();
            order(uid, target, x, y, kind, value);
        }
    }

    void order(int uid, int target, int x, int y, int kind, int value) throws IOException {
        Unit u = find(uid);
        if (u == null || u.dead || u.owner != playerId || result != RESULT_RUNNING) {
            return;
        }
        Unit t = target >= 0 ? find(target) : null;
        switch (kind) {
            case 0:
                if (t != null && !t.dead && t.side != u.side) {
                    follow(u, t);
                } else {
                    u.target = -1;
                    u.moveX = (int) inRegion(x);
                    u.moveY = y;
                    send(move(now + LEAD, u.uid, -1, u.moveX, y));
                }
                break;
            case 1:
                if (t != null && !t.dead && t.side != u.side) {
                    int damage = u.attack * 3;
                    send(beam(now + LEAD, u.uid, t.uid, t.px(), t.y, 9, RAGE_COST, -1, new int[] {t.uid}, damage, 0));
                    hits.add(new Hit(now + LEAD + WIND_UP, t.uid, damage, 0));
                }
                break;
            case 2: {
                Item item = item(value);
                if (item == null || item.count <= 0 || actionPoints <= 0) {
                    return;
                }
                List<Unit> hit = new ArrayList<Unit>();
                if (item.area) {
                    int cx = t != null ? t.px() : x;
                    for (Unit v : units) {
                        if (v.side != u.side && !v.dead && Math.abs(v.x - cx) <= 2 * CELL) {
                            hit.add(v);
                        }
                    }
                } else if (t != null && !t.dead) {
                    hit.add(t);
                } else {
                    return;
                }
                item.count--;
                actionPoints--;
                int[] ids = new int[hit.size()];
                for (int k = 0; k < ids.length; k++) {
                    ids[k] = hit.get(k).uid;
                    hits.add(new Hit(now + LEAD + WIND_UP, ids[k], item.damage, item.heal));
                }
                send(beam(now + LEAD, u.uid, t != null ? t.uid : -1, t != null ? t.px() : x, t != null ? t.y : y,
                        item.effect, 0, item.slot, ids, item.damage, item.heal));
                break;
            }
            default:
                break;
        }
    }

    /** The commands made since the last turn, as int n + n EffectData. */
    void drain(GameData.Out o) throws IOException {
        o.writeInt(outbox.size());
        for (byte[] c : outbox) {
            o.write(c);
        }
        outbox.clear();
    }

    /** True once the end of battle may be sent (the last death has had time to show). */
    boolean over() {
        return result != RESULT_RUNNING && now >= endTime;
    }

    void flee() {
        if (result == RESULT_RUNNING) {
            result = RESULT_LOST;
            endTime = now;
        }
    }

    /** Keeps a fought live battle as a battle record of the account (replayed by 4620000). */
    void store(String account) {
        int id = nextRecord++;
        RECORDS.put(id, new Record("\u0411\u043e\u0439: " + enemyName, firstSnapshot, new ArrayList<byte[]>(log), now));
        List<Integer> ids = ACCOUNT_RECORDS.get(account);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            ACCOUNT_RECORDS.put(account, ids);
        }
        ids.add(id);
    }

    // ---------------------------------------------------------------- streams

    byte[] snapshotBytes() throws IOException {
        GameData.Out o = new GameData.Out();
        snapshot(o);
        return o.bytes();
    }

    /** new Balance(map, in): walls, entity groups, region, BattleState, creatures, time, beams. */
    void snapshot(GameData.Out o) throws IOException {
        o.writeInt(0);                                // walls
        o.writeInt(0);                                // entity groups
        o.writeInt(originX);
        o.writeInt(originY);
        o.writeInt((originX + GameData.REGION_W / 2) * CELL);   // regionWidth (camera x when the view is wider)
        o.writeInt((originY + GameData.REGION_H / 2) * CELL);   // regionHeight (camera y)
        // BattleState
        o.writeInt(0);
        o.writeInt(playerId);                         // teamId: the player's id (Creature.teamId of own units)
        o.writeInt(0);                                // teamSide: the player's side (Creature.teamSide)
        int own = 0;
        for (Unit u : units) {
            if (u.owner == playerId) {
                own++;
            }
        }
        o.writeInt(own);                              // own unit ids
        for (Unit u : units) {
            if (u.owner == playerId) {
                o.writeInt(u.uid);
            }
        }
        for (int i = 0; i < 20; i++) {
            o.writeInt(0);
        }
        o.writeInt(actionPoints);                     // itemUses: item uses left
        o.writeInt(items.size());
        for (Item i : items) {
            itemEntry(o, i);
        }
        o.writeBoolean(false);
        o.writeInt(0);                                // rage
        o.writeInt(0);                                // rage income timer
        o.writeInt(0);                                // rage block
        o.writeShort(0);                              // blocked skills
        o.writeInt(units.size());
        for (Unit u : units) {
            creature(o, u);
        }
        o.writeInt(now);                              // gameTime
        o.writeInt(0);                                // score
        o.writeInt(3);                                // lives
        o.writeInt(0);                                // beams
        o.writeBoolean(false);
        o.writeInt(0);
    }

    /** ItemEntry: int id, UTF name, UTF label, int count, Stats, int cost, int, byte slot, int cooldown, int total. */
    private static void itemEntry(GameData.Out o, Item i) throws IOException {
        o.writeInt(i.id);
        o.writeUTF(i.name);
        o.writeUTF(i.name);                           // label: its first letter marks the slot
        o.writeInt(i.count);
        o.writeInt(i.effect);                         // Stats: effect, 5 ints, 8 booleans
        for (int k = 0; k < 5; k++) {
            o.writeInt(0);
        }
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeBoolean(i.area);
        o.writeBoolean(i.allies);
        o.writeBoolean(i.self);
        o.writeBoolean(false);
        o.writeBoolean(i.enemies);
        o.writeInt(10);                               // cost
        o.writeInt(0);
        o.writeByte(i.slot);
        o.writeInt(0);                                // cooldown running
        o.writeInt(i.cooldown);
    }

    /** Creature.readState, field by field. */
    private void creature(GameData.Out o, Unit u) throws IOException {
        o.writeInt(u.uid);
        o.writeBoolean(u.controlled);
        o.writeInt(u.side);
        o.writeInt(0);                                // velocity
        o.writeInt(0);
        o.writeLong(u.hp);
        o.writeInt(0);                                // experience
        o.writeBoolean(false);                        // canAttack (winding up)
        o.writeInt(u.target);                         // followUid: followed unit
        o.writeBoolean(true);                         // canMove
        o.writeInt(u.moveX >= 0 ? u.moveX : u.px());  // walkTargetX, walkTargetY: the point walked to
        o.writeInt(u.moveX >= 0 ? u.moveY : u.y);
        o.writeInt(0);                                // moveAccumulator
        o.writeLong(0L);                              // frameTimerMs
        o.writeLong(0L);                              // ageMs
        for (int k = 0; k < 3; k++) {
            o.writeInt(0);                            // knockTimer, knockLength, knockStart
        }
        o.writeBoolean(false);                        // hasKnockback
        for (int k = 0; k < 4; k++) {
            o.writeInt(0);                            // poison, burn, stun, shots
        }
        o.writeBoolean(false);                        // shielded
        for (int k = 0; k < 11; k++) {
            o.writeInt(0);                            // turnCounter .. the int after shieldAmount
        }
        o.writeInt(u.target);                         // targetIndex
        o.writeInt(0);                                // waveIndex
        o.writeLong(0L);
        o.writeLong(0L);
        o.writeLong(0L);
        for (int k = 0; k < 8; k++) {
            o.writeInt(0);                            // spawnX .. animStep
        }
        o.writeByte(0);                               // moveDirection
        o.writeInt(u.px());
        o.writeInt(u.y);
        o.writeInt(u.type);
        o.writeInt(u.appearance);
        o.writeInt(u.owner);                          // owner
        o.writeInt(u.body);
        o.writeInt(u.weapon);
        o.writeInt(0);
        o.writeInt(u.owner);                          // teamId
        o.writeInt(0);
        o.writeLong(u.hp);
        o.writeLong(u.maxHp);
        o.writeInt(u.attack);                         // CombatStats
        o.writeInt(u.defense);
        o.writeInt(u.reach);
        o.writeInt(u.speed);
        o.writeInt(u.speed * 7 / 10);
        for (int k = 5; k < 18; k++) {
            o.writeInt(0);
        }
        o.writeInt(u.rank);
        o.writeInt(0);
        o.writeInt(0);
        for (int k = 0; k < 7; k++) {
            o.writeInt(0);                            // bonusA..G
        }
        o.writeUTF(u.name);
        o.writeBoolean(u.side == 1);                  // flipped: enemies face left
        o.writeBoolean(true);                         // hasHealthBar
        o.writeBoolean(u.dead);
        o.writeBoolean(false);
        o.writeInt(0);                                // linked ids
    }

    /** EffectData 0: unit walks to x, y (target -1) or follows target. */
    static byte[] move(int time, int uid, int target, int x, int y) throws IOException {
        GameData.Out o = new GameData.Out();
        o.writeByte(0);
        o.writeInt(time);
        o.writeInt(uid);
        o.writeInt(target);
        o.writeInt(x);
        o.writeInt(y);
        o.writeBoolean(true);                         // canMove
        o.writeInt(0);
        o.writeInt(0);
        return o.bytes();
    }

    /** EffectData 2: attacker hits target for damage health points; hitKind 1 crit, 2 block, 3 dodge. */
    static byte[] attack(int time, int attacker, int target, int damage, int hitKind) throws IOException {
        GameData.Out o = new GameData.Out();
        o.writeByte(2);
        o.writeInt(time);
        o.writeInt(attacker);
        o.writeInt(target);
        o.writeLong(damage * 1000L);                  // to the target
        o.writeLong(0L);                              // to the attacker
        o.writeLong(0L);                              // heal of the attacker
        for (int k = 0; k < 8; k++) {
            o.writeInt(0);                            // no stun, no knockback
        }
        o.writeByte(hitKind);
        return o.bytes();
    }

    /** EffectData 4: the unit dies. */
    static byte[] destroy(int time, int uid) throws IOException {
        GameData.Out o = new GameData.Out();
        o.writeByte(4);
        o.writeInt(time);
        o.writeInt(uid);
        return o.bytes();
    }

    /**
     * EffectData 1: a Beam from source to target (or to x, y) of Balance.framePairs row kind,
     * costing rage bonus, with one AnimHeader per affected unit (damage and heal), and the item
     * slot used (-1 none).
     */
    static byte[] beam(int time, int source, int target, int x, int y, int kind, int bonus, int slot, int[] affected,
            int damage, int heal) throws IOException {
        GameData.Out o = new GameData.Out();
        o.writeByte(1);
        o.writeInt(time);
        o.writeInt(source);
        o.writeInt(target);
        o.writeInt(x);
        o.writeInt(y);
        o.writeInt(kind);
        o.writeInt(bonus);
        o.writeInt(0);                                // elapsed
        o.writeInt(affected.length);
        for (int uid : affected) {
            o.writeInt(uid);                          // AnimHeader: affectedUid
            o.writeLong(damage * 1000L);              // damageMs: damage
            o.writeLong(heal * 1000L);                // healMs: healing
            for (int k = 0; k < 30; k++) {
                o.writeInt(0);
            }
            o.writeShort(0);
        }
        o.writeInt(slot);
        return o.bytes();
    }

    // ---------------------------------------------------------------- replies

    /** ArmyInfo (1310001, 1320001): the enemy and whether the fight may be refused. */
    void army(GameData.Out o, Account a) throws IOException {
        o.writeUTF("");
        o.writeUTF("");
        o.writeUTF(enemyName);                        // name: "Противник: ..."
        o.writeUTF(a.name + " \u043f\u0440\u043e\u0442\u0438\u0432: " + enemyName);
        o.writeInt(0);
        o.writeBoolean(freeRetreat);                  // locked
        o.writeBoolean(paidRetreat);                  // hidden
        o.writeByte(1);
        GameData.objectInfo(o, "\u041e\u043f\u043e\u043b\u0447\u0435\u043d\u0435\u0446", 0, 0, 1);
        o.writeUTF("");
    }

    /** 1500001: BattleScreen.loadBattleResources. */
    void result(GameData.Out o) throws IOException {
        boolean won = result == RESULT_WON;
        o.writeBoolean(false);                        // hasBoss
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(count(1, true));                   // enemyCount: enemies killed
        o.writeInt(0);
        o.writeInt(count(0, false));                  // allyCount: own units standing
        o.writeInt(1);                                // waveCount
        o.writeInt(units.size());                     // unitCount
        o.writeInt(won ? bounty : 0);                 // supplyCount: gold won
        o.writeInt(won ? 25 : 0);                     // scoreValue: experience won
        o.writeUTF(enemyName);                        // battleName
        o.writeInt(won ? stage : -1);                 // battleStage
        o.writeInt(index);                            // battleIndex
    }

    private int count(int side, boolean dead) {
        int n = 0;
        for (Unit u : units) {
            if (u.side == side && u.dead == dead) {
                n++;
            }
        }
        return n;
    }

    /** The hero's unit (uid 1) hit points, for the hero record after the battle. */
    int heroHp() {
        Unit u = find(1);
        return u == null ? 0 : u.hp;
    }

    // ---------------------------------------------------------------- replays (4620000)

    /** The hero record's battle records (Strategy.load: byte n + n x (UTF name, int id, int)). */
    static void records(GameData.Out o, Account a) throws IOException {
        List<Integer> ids = ACCOUNT_RECORDS.get(a.name);
        int n = 1 + (ids == null ? 0 : Math.min(ids.size(), 100));
        o.writeByte(n);
        o.writeUTF("\u041f\u0440\u0438\u043c\u0435\u0440 \u0431\u043e\u044f");
        o.writeInt(0);
        o.writeInt(0);
        for (int k = 1; k < n; k++) {
            int id = ids.get(ids.size() - k);
            o.writeUTF(RECORDS.get(id).name);
            o.writeInt(id);
            o.writeInt(0);
        }
    }

    /**
     * 4620001, int, then the record as the client replays it: [int len][int 1500] + snapshot,
     * then per command [int len][int 1600] + EffectData, then [int len][int 1700][int end time].
     * Id 0 (and any unknown id) is an example battle fought by the model on both sides.
     */
    static byte[] replay(Account a, int id) throws IOException {
        Record r = RECORDS.get(id);
        if (r == null) {
            r = example(a);
        }
        GameData.Out o = new GameData.Out(4620001);
        o.writeInt(0);
        o.writeInt(4 + r.snapshot.length);
        o.writeInt(1500);
        o.write(r.snapshot);
        for (byte[] c : r.commands) {
            o.writeInt(4 + c.length);
            o.writeInt(1600);
            o.write(c);
        }
        o.writeInt(8);
        o.writeInt(1700);
        o.writeInt(r.end);
        return o.bytes();
    }

    /** A battle against the first mob where the model also plays the player's side. */
    static Record example(Account a) throws IOException {
        Battle b = mob(a, 0);
        b.firstSnapshot = b.snapshotBytes();
        for (Unit u : b.units) {
            u.ai = true;
        }
        while (!b.over() && b.now < MAX_MILLIS) {
            b.advance(b.now + 100);
        }
        return new Record("\u041f\u0440\u0438\u043c\u0435\u0440 \u0431\u043e\u044f", b.firstSnapshot, b.log, b.now);
    }
}
