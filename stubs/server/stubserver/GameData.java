// Stand-in for the game's server, which is not rebuilt: speaks the client's own protocol on loopback, worked out from what the client writes and reads.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

/**
 * The reply layouts, each written field by field in the order the client reads them (the client
 * class and method are named above each writer), and the small world they describe.
 */
final class GameData {

    private GameData() {
    }

    /** A reply body: DataOutputStream over a byte buffer, plus the few array shapes the client reads. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        Out(int code) throws IOException {
            this();
            writeInt(code);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /** [int n][n int] */
        void ints(int... values) throws IOException {
            writeInt(values.length);
            for (int v : values) {
                writeInt(v);
            }
        }

        /** [int n][n UTF] */
        void utfs(String... values) throws IOException {
            writeInt(values.length);
            for (String v : values) {
                writeUTF(v);
            }
        }

        /** [int n][n bytes] */
        void blob(byte[] data) throws IOException {
            writeInt(data.length);
            write(data);
        }
    }

    // ---------------------------------------------------------------- the world

    static final String VERSION = "newgameclient053";
    /** 1000000/10: changes whenever the data below changes, so a client cache is refreshed. */
    static final int DATA_ID = 53002;
    static final String MAP_KEY = "stubworld";
    static final int MAP_VERSION = 1;

    /**
     * Cell size in pixels: the land frame size (the client takes it from the first land). 36, the
     * client's default: TileMapView sizes its buffers at start-up, before the lands arrive.
     */
    static final int CELL = 36;
    static final int MAP_W = 20;
    static final int MAP_H = 20;
    /** Battle region in cells (sent as Balance.size). */
    static final int REGION_W = 10;
    static final int REGION_H = 8;

    static final int START_X = 10 * CELL + CELL / 2;
    static final int START_Y = 10 * CELL + CELL / 2;

    /** Decorations (1000000/962), by index: image, width, height, minimap colour. */
    static final String[] DECOR_IMAGE = {"tree", "castle", "stone"};
    static final int[][] DECOR_SIZE = {{24, 32}, {48, 48}, {20, 16}};
    static final int[] DECOR_COLOR = {0x1E5A1E, 0x8B5A2B, 0x808080};
    /** Trees placed on cells (stage 4 entries): cell x, cell y. */
    static final int[][] TREES = {{3, 3}, {4, 3}, {15, 16}, {7, 15}, {17, 4}, {2, 9}, {18, 18}, {12, 2}};

    /** Map objects (ItemInfo): name, cell x, cell y, decoration index, click radius, type. */
    static final String[] OBJECT_NAME = {"\u041a\u0440\u0435\u043f\u043e\u0441\u0442\u044c", "\u0420\u0443\u0434\u043d\u0438\u043a"};
    static final int[][] OBJECT = {{10, 6, 1, 16, 0}, {4, 14, 2, 12, 1}};
    /** Gold an instant win over a map object brings. */
    static final int OBJECT_REWARD = 100;

    /** Mobs (Enemy records): label, behavior (1 idle, 0 walks its steps), aggressive, bounty, steps (cell x, y). */
    static final String[] MOB_NAME = {"\u0412\u043e\u043b\u043a", "\u0420\u0430\u0437\u0431\u043e\u0439\u043d\u0438\u043a", "\u041c\u0435\u0434\u0432\u0435\u0434\u044c"};
    static final int[] MOB_BEHAVIOR = {1, 0, 1};
    static final boolean[] MOB_AGGRESSIVE = {false, false, true};
    static final int[] MOB_BOUNTY = {10030, 10050, 20080};
    static final int[][][] MOB_STEPS = {{{6, 8}}, {{13, 12}, {16, 12}}, {{14, 5}}};

    /** The stand-in hero standing on the map (an account without password) and his cell. */
    static final String NPC_NAME = "\u0421\u0442\u0440\u0430\u0436";
    static final int[] NPC_CELL = {8, 12};

    static final String[] SKILLS = {"\u0421\u0438\u043b\u0430", "\u041b\u043e\u0432\u043a\u043e\u0441\u0442\u044c", "\u041c\u0443\u0434\u0440\u043e\u0441\u0442\u044c"};
    /**
     * Characters (1000000/960) by class id. The client needs 14: ClassMenu offers slots 0-3 (fire)
     * and 10-13 (ice); ids 4-9 are the spares its classOfIndex maps back onto 0-3 (4-6 to 0, 7-9 to
     * 1-3), so they repeat those classes and their images (CHARACTER_IMAGE).
     */
    static final String[] CHARACTERS = {"\u0412\u043e\u0438\u043d \u041e\u0433\u043d\u044f", "\u041b\u0443\u0447\u043d\u0438\u043a \u041e\u0433\u043d\u044f", "\u041c\u0430\u0433 \u041e\u0433\u043d\u044f", "\u0416\u0440\u0435\u0446 \u041e\u0433\u043d\u044f",
            "\u0412\u043e\u0438\u043d \u041e\u0433\u043d\u044f", "\u0412\u043e\u0438\u043d \u041e\u0433\u043d\u044f", "\u0412\u043e\u0438\u043d \u041e\u0433\u043d\u044f", "\u041b\u0443\u0447\u043d\u0438\u043a \u041e\u0433\u043d\u044f", "\u041c\u0430\u0433 \u041e\u0433\u043d\u044f", "\u0416\u0440\u0435\u0446 \u041e\u0433\u043d\u044f",
            "\u0412\u043e\u0438\u043d \u041b\u044c\u0434\u0430", "\u041b\u0443\u0447\u043d\u0438\u043a \u041b\u044c\u0434\u0430", "\u041c\u0430\u0433 \u041b\u044c\u0434\u0430", "\u0416\u0440\u0435\u0446 \u041b\u044c\u0434\u0430"};
    static final int[] CHARACTER_IMAGE = {0, 1, 2, 3, 0, 0, 0, 1, 2, 3, 10, 11, 12, 13};
    /** Sprite colour by class id (used for the ids CHARACTER_IMAGE keeps: 0-3, 10-13). */
    static final int[] CHARACTER_COLOR = {0x3060C0, 0xC06030, 0x8040C0, 0xE0E0E0, 0, 0, 0, 0, 0, 0, 0x40A0E0, 0x60C0A0, 0x2040A0, 0xA0C0E0};
    /** ClassMenu's description of each class (CharacterSprite.title). */
    static final String[] CHARACTER_TITLE = {"\u0411\u043b\u0438\u0436\u043d\u0438\u0439 \u0431\u043e\u0439, \u043c\u043d\u043e\u0433\u043e \u0437\u0434\u043e\u0440\u043e\u0432\u044c\u044f", "\u0421\u0442\u0440\u0435\u043b\u044f\u0435\u0442 \u0438\u0437\u0434\u0430\u043b\u0435\u043a\u0430", "\u0411\u044c\u0451\u0442 \u043c\u0430\u0433\u0438\u0435\u0439 \u043f\u043e \u043e\u0431\u043b\u0430\u0441\u0442\u0438", "\u041b\u0435\u0447\u0438\u0442 \u0441\u043e\u044e\u0437\u043d\u0438\u043a\u043e\u0432"};

    static int px(int cell) {
        return cell * CELL + CELL / 2;
    }

    // ---------------------------------------------------------------- 1000000: data download

    /** 1000000/13: SpriteFont(DataInputStream, 8): glyph cells in one row, codes up to 299 (cell 256). */
    static void smallFont(Out o) throws IOException {
        o.blob(Png.fontRow(257, 8, 0xFFFFFF));
    }

    /** 1000000/1: UnitType.loadTypes (the program's skill table). */
    static void skills(Out o) throws IOException {
        o.ints(0, 1, 2);
        o.writeInt(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            o.writeUTF(SKILLS[i]);                    // name
            o.writeUTF("\u041d\u0430\u0432\u044b\u043a " + SKILLS[i]);         // description
            o.writeUTF("skill" + i);                  // spritePath
            o.writeUTF("skill" + i);                  // iconPath
            o.writeUTF("");                           // soundPath
            // statValues: the hero level the skill needs, indexed by Strategy.level (up to 9);
            // the third skill needs level 2, so SkillMenu hides it at level 1
            o.ints(i < 2 ? 1 : 2, i < 2 ? 1 : 2, i < 2 ? 1 : 2, 1, 1, 1, 1, 1, 1, 1);
            o.writeInt(i);                            // statIndex
            o.writeInt(i);                            // typeId
            o.ints(0, 10, 20, 30, 40);                // levelCosts
        }
    }

    /** roundTime: the gold one crystal buys (1456000). */
    static final int GOLD_PER_CRYSTAL = 5;

    /** 1000000/3: GameClient.loadConstants, field by field. */
    static void constants(Out o) throws IOException {
        o.ints(START_X, START_Y);                     // startPositions
        o.writeUTF("");
        o.writeBoolean(false);
        o.writeUTF("");
        o.writeUTF("");
        o.writeUTF("");
        o.writeInt(SKILLS.length);                    // skillNames
        for (String s : SKILLS) {
            o.writeUTF(s);
        }
        // helpTitles[19] / helpTexts[19]: one per skill (by skill index, SkillMenu2's header row),
        // then one more, the learning help (its "Изучить" row, GameCanvas2.selectSkill)
        for (int i = 0; i <= SKILLS.length; i++) {
            o.writeUTF(i == SKILLS.length ? "\u041d\u0430\u0432\u044b\u043a\u0438" : SKILLS[i]);
        }
        for (int i = 0; i <= SKILLS.length; i++) {
            o.writeUTF(i == SKILLS.length ? "\u041d\u0430\u0432\u044b\u043a\u0438 \u0440\u0430\u0441\u0442\u0443\u0442 \u0441 \u0443\u0440\u043e\u0432\u043d\u0435\u043c." : "\u041d\u0430\u0432\u044b\u043a " + SKILLS[i] + ".");
        }
        // UnitStats base/group/step (Enemy idle/wake ranges and retreat scale) and the route table
        o.writeInt(400);
        o.writeInt(3600);
        o.writeInt(12);
        o.writeInt(2);                                // A3: 2 routes of {dx, dy, pause}
        o.writeInt(3);
        o.ints(0, 0, 1000);
        o.ints(CELL, 0, 1000);
        o.ints(0, 0, 1000);
        o.writeInt(3);
        o.ints(0, 0, 1000);
        o.ints(0, CELL, 1000);
        o.ints(0, 0, 500);
        o.writeInt(0);
        o.writeInt(10);                               // Strategy.spriteWidth
        o.writeInt(4);                                // Strategy.spriteHeight
        o.writeInt(2);                                // reserveSlots
        o.writeInt(20);                               // totalRounds
        o.writeInt(0);
        o.writeInt(10);                               // defaultCost
        o.writeInt(GOLD_PER_CRYSTAL);                 // roundTime
        o.writeInt(0);
        o.writeUTF("1 \u043a\u0440.");                          // priceLabel
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(15);                               // rallyCost
        o.writeUTF("");
        o.writeUTF("");
        o.writeInt(0);
        o.writeInt(5);                                // repeatDelay
        o.writeInt(1);                                // minLevel
        o.writeInt(5);                                // maxDelta
        o.writeInt(0);
        o.writeInt(30000);                            // timeoutMillis
        for (int i = 1; i <= 6; i++) {
            o.writeInt(i * 10);                       // rewardA..F
        }
        o.writeInt(30);                               // crystalCost
        o.writeInt(0);
        o.writeInt(25);                               // gemCost
        o.writeInt(5);                                // repairCost
        o.writeInt(1);                                // moveCost
        o.writeInt(50);                               // buildCost
        o.writeInt(0);
        o.writeInt(5);                                // tradeFee
        o.writeInt(10);                               // shieldCost
        o.writeInt(5);                                // scoutCost
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(3);                                // startLives
        o.writeInt(100);                              // maxHealth
        o.writeInt(6);                                // baseDamage: password length 6..
        o.writeInt(12);                               // maxMana: ..12 (as the client's prompt says)
        o.writeInt(0);
        o.writeInt(3000);                             // retryDelay
        o.writeInt(300);                              // sessionLength
        o.ints(10, 20, 30);                           // unitCosts
        o.writeInt(20);                               // level2Cost
        o.writeInt(30);                               // level3Cost
        o.writeInt(10);                               // reinforceCost
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(100000);                           // maxGold
        o.writeInt(50);                               // maxLevel
        o.ints(50, 30, 20);                           // dropRates
        o.ints(1, 2, 3);                              // dropWeights
        o.writeInt(0);
        o.writeInt(100);                              // maxEnergy
        o.writeInt(1000);                             // maxGems
        o.ints(10, 25);                               // defaultLevels (parallel to stringsA/B)
        o.writeInt(10);                               // aiLevel
        o.writeInt(20);                               // aiBudget
        o.writeLong(1800000L);                        // halfHourMillis
        o.writeLong(86400000L);                       // dayMillis
        o.writeLong(600000L);                         // sessionTimeout
        String[] keys = {"wh", "rd", "gr", "bl", "yl", "gy"};
        int[][] rgb = {{255, 255, 255}, {255, 64, 64}, {64, 255, 64}, {96, 128, 255}, {255, 255, 0}, {160, 160, 160}};
        o.writeInt(keys.length);                      // SpriteFont colours
        for (int i = 0; i < keys.length; i++) {
            o.writeUTF(keys[i]);
            o.writeInt(rgb[i][0]);
            o.writeInt(rgb[i][1]);
            o.writeInt(rgb[i][2]);
        }
        o.writeInt(0);
        o.writeInt(15);                               // aiLimit
        o.utfs();                                     // skipped strings
        o.writeInt(3);                                // aiCount
        o.ints(1, 2, 3);                              // toughness
        o.ints(100, 100, 100);                        // attackRates
        o.ints(0, 5, 10);                             // armorTable
        o.ints(100, 150, 200);                        // healthTable
        String[] markers = {"A", "B", "C", "D", "E", "F", "G"};
        for (String m : markers) {                    // ranges, speed, morale, supply, ammo, fuel, repair
            o.writeInt(0);
            o.writeUTF(m);
            o.ints(1, 2, 3);
        }
        o.writeInt(0);
        o.writeUTF("H");                              // markerH
        o.writeUTF("|");                              // separator
        o.ints(1000, 2000, 3000);                     // cooldowns
        o.ints(10, 20, 30);                           // costTable
        o.ints(80, 70, 60);                           // hitChances
        o.ints(10, 15, 20);                           // dodgeChances
        o.ints();
        o.ints(1, 5, 10);                             // levelRanges
        o.utfs("2", "3");                             // stringsA
        o.utfs("2", "3");                             // stringsB
        o.utfs("\u041e\u0431\u044b\u0447\u043d\u044b\u0439", "\u041f\u0440\u0435\u043c\u0438\u0443\u043c");                 // stringsC
        o.writeInt(100);                              // ClanConfig.createCost
        o.writeInt(50);                               // ClanConfig.renameCost
        o.ints(100, 200, 300);                        // ClanConfig.levelCosts
        o.ints(10, 20, 30);                           // ClanConfig.levelLimits
        o.writeInt(5);                                // ClanConfig.minLevel
        o.writeInt(30);                               // ClanConfig.maxMembers
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(10);                               // ClanConfig.taxRate
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);                                // A2, skipped
        o.writeInt(REGION_W);                         // Balance.size[0]
        o.writeInt(REGION_H);                         // Balance.size[1]
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(100);                              // ClanConfig.warCost
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(10);                               // ClanConfig.baseIncome
        o.writeInt(100);                              // ClanConfig.towerCost
        o.writeInt(50);                               // ClanConfig.wallCost
        o.writeInt(80);                               // ClanConfig.gateCost
        o.writeInt(30);                               // ClanConfig.guardCost
        o.writeInt(0);
        o.ints();
        o.writeInt(0);                                // A2, skipped
        o.writeInt(3);                                // ClanConfig.maxTowns
        o.ints(10, 20, 30);                           // ClanConfig.rewards
        o.writeInt(30);                               // refreshInterval
        o.writeInt(3);                                // retryCount
        o.writeInt(1);                                // maxConnections
        o.writeInt(120);                              // timeoutSeconds
        o.writeInt(30);                               // heartbeatSeconds
        o.writeUTF("stub");                           // serverGroup
        o.writeLong(30000L);                          // heartbeatMillis
        o.writeInt(-5);                               // minDelta
    }

    /** 1000000 packetId/setting/page (ImageLoader.loadImages): one page per group. */
    static void graphicsPage(Out o, int packetId) throws IOException {
        o.writeInt(1);                                // pagesTotal
        switch (packetId) {
            case 900:                                 // characters: 12 rows of 4 frames 16x24
                o.writeInt(8);
                for (int i = 0; i < CHARACTERS.length; i++) {
                    if (CHARACTER_IMAGE[i] == i) {
                        image(o, "hero" + i, Png.strip(16, 24, 4, 12, CHARACTER_COLOR[i]));
                    }
                }
                break;
            case 910:                                 // bodies
                o.writeInt(2);
                image(o, "body0", Png.strip(16, 12, 1, 1, 0x806040));
                image(o, "body1", Png.strip(16, 12, 1, 1, 0x404080));
                break;
            case 920:                                 // decorations
                o.writeInt(DECOR_IMAGE.length);
                image(o, "tree", Png.strip(24, 32, 1, 1, 0x2E7D32));
                image(o, "castle", Png.strip(48, 48, 1, 1, 0x8B5A2B));
                image(o, "stone", Png.strip(20, 16, 1, 1, 0x9E9E9E));
                break;
            case 930:                                 // lands
                o.writeInt(1);
                image(o, "grass", Png.flat(CELL, CELL, 0xFF3C8C3C));
                break;
            case 940:                                 // heads: left and right halves
                o.writeInt(1);
                image(o, "head0", Png.strip(12, 12, 2, 1, 0xE0B090));
                break;
            case 950:                                 // creature sprites
                o.writeInt(2);
                image(o, "mob", Png.strip(16, 16, 2, 1, 0xB02020));
                image(o, "flag", Png.strip(16, 16, 1, 1, 0xE0E020));
                break;
            default:
                o.writeInt(0);
        }
    }

    private static void image(Out o, String name, byte[] png) throws IOException {
        o.writeUTF(name);
        o.writeInt(png.length);
        o.write(png);
    }

    /**
     * ImageInfo: UTF name, int originX, originY, totalWidth, totalHeight, frameWidth (the frame
     * count, AnimSprite divides the width by it), frameHeight (the frame delay in ms), [int n][n int]
     * (anchor offsets / sizes, read as frameIndices).
     */
    private static void imageInfo(Out o, String name, int x, int y, int w, int h, int frames, int delay, int... extra)
            throws IOException {
        o.writeUTF(name);
        o.writeInt(x);
        o.writeInt(y);
        o.writeInt(w);
        o.writeInt(h);
        o.writeInt(frames);
        o.writeInt(delay);
        o.ints(extra);
    }

    /** 1000000/960: [int n] CharacterSprite. */
    static void characters(Out o) throws IOException {
        o.writeInt(CHARACTERS.length);
        for (int i = 0; i < CHARACTERS.length; i++) {
            o.writeUTF(CHARACTERS[i]);
            for (int row = 0; row < 12; row++) {      // 12 animations; offsets 8, 22 put the feet on the point
                imageInfo(o, "hero" + CHARACTER_IMAGE[i], 0, row * 24, 64, 24, 4, 150, 8, 22, 16, 24);
            }
            o.writeInt(0);
            o.writeInt(100 * (i + 1));                // score
            o.writeByte(0);                           // difficulty
            o.ints(30, 42, 30, 42, 30, 42, 30, 42);   // per-direction step time in ms (flags / frameDurations)
            o.writeUTF(CHARACTER_TITLE[CHARACTER_IMAGE[i] % 10]);   // title
        }
    }

    /** 1000000/961: MapObject2: UTF, bool visible, ImageInfo (list: left, top, width, height). */
    static void bodies(Out o) throws IOException {
        o.writeInt(2);
        for (int i = 0; i < 2; i++) {
            o.writeUTF("body" + i);
            o.writeBoolean(true);
            imageInfo(o, "body" + i, 0, 0, 16, 12, 1, 500, -8, -12, 0, -10);
        }
    }

    /** 1000000/962: MapState: int id (-1: no land corner), int, bool locked, bool night, int minimap colour, ImageInfo. */
    static void decorations(Out o) throws IOException {
        o.writeInt(DECOR_IMAGE.length);
        for (int i = 0; i < DECOR_IMAGE.length; i++) {
            int w = DECOR_SIZE[i][0];
            int h = DECOR_SIZE[i][1];
            o.writeInt(-1);
            o.writeInt(0);
            o.writeBoolean(true);
            o.writeBoolean(false);
            o.writeInt(DECOR_COLOR[i]);
            imageInfo(o, DECOR_IMAGE[i], 0, 0, w, h, 1, 500, w, h, w / 2, h - 6);
        }
    }

    /** 1000000/963: Widget: ImageInfo, 4 ImageInfo, bool, int, int (colour and height: both the same value). */
    static void lands(Out o) throws IOException {
        o.writeInt(1);
        for (int i = 0; i < 5; i++) {
            imageInfo(o, "grass", 0, 0, CELL, CELL, 1, 1000, 0, 0, 0, 0);
        }
        o.writeBoolean(false);
        o.writeInt(0x3C8C3C);
        o.writeInt(0x3C8C3C);
    }

    /** 1000000/964: RegionPair: UTF, ImageInfo start, ImageInfo end (lists start with the offset). */
    static void heads(Out o) throws IOException {
        o.writeInt(1);
        o.writeUTF("head0");
        imageInfo(o, "head0", 0, 0, 12, 12, 1, 500, -6, -12);
        imageInfo(o, "head0", 12, 0, 12, 12, 1, 500, -6, -12);
    }

    /**
     * 1000000/965: UnitRenderer.loadTypes ([int n] UTF, UTF, int, 18 int, 4 bool), then
     * Resources.readSprites ([int n] ImageInfo), then units ([int n] MapObject: UTF label, UTF
     * name, int sprite, int variant, int yOffset).
     */
    static void creatures(Out o) throws IOException {
        o.writeInt(12);
        for (int i = 0; i < 12; i++) {
            o.writeUTF("unit" + i);
            o.writeUTF("");
            o.writeInt(0);
            for (int j = 0; j < 18; j++) {
                o.writeInt(j == 0 ? 100 : 10);
            }
            for (int j = 0; j < 4; j++) {
                o.writeBoolean(false);
            }
        }
        o.writeInt(2);
        imageInfo(o, "mob", 0, 0, 32, 16, 2, 300, 8, 16);
        imageInfo(o, "flag", 0, 0, 16, 16, 1, 500, 8, 16);
        o.writeInt(2);
        o.writeUTF("\u0424\u043b\u0430\u0433");
        o.writeUTF("flag");
        o.writeInt(1);
        o.writeInt(0);
        o.writeInt(0);
        o.writeUTF("\u041c\u043e\u0431");
        o.writeUTF("mob");
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
    }

    /**
     * 1000000/71: int tile w, h, pad x, y, [int n][PNG] world map: 3 x 2 world tiles of MAP_W x
     * MAP_H cells at 2 px a cell (the hero's world, 1 in reply 1200000/1, among them).
     */
    static void worldMap(Out o) throws IOException {
        o.writeInt(MAP_W * 2);
        o.writeInt(MAP_H * 2);
        o.writeInt(6);
        o.writeInt(6);
        o.blob(Png.tiles(MAP_W * 2, MAP_H * 2, 3, 2, 6, 0x3C8C3C));
    }

    // ---------------------------------------------------------------- 1200000: the world

    /** 1200000/2 \u2192 SpriteMap stage 1: level, limits, labels and their cells, 4 section flags. */
    static void stage1(Out o) throws IOException {
        o.writeInt(1);                                // currentLevel
        o.writeInt(30000);                            // timeLimit
        o.writeInt(3000);                             // timeStep
        o.writeInt(0);                                // bonusCount
        o.writeInt(0);
        o.utfs(OBJECT_NAME[0]);                       // map labels
        o.writeInt(1);                                // label cells (>= labels)
        o.writeInt(OBJECT[0][0]);
        o.writeInt(OBJECT[0][1] - 1);
        for (int i = 0; i < 4; i++) {
            o.writeBoolean(false);
        }
    }

    /** 1200000/3 \u2192 stage 2: size, tile grid [x][y] (land 0), item grid (-1 = none). */
    static void stage2(Out o) throws IOException {
        o.writeInt(MAP_W);
        o.writeInt(MAP_H);
        for (int fill : new int[] {0, -1}) {
            o.writeInt(MAP_W);
            for (int x = 0; x < MAP_W; x++) {
                o.writeInt(MAP_H);
                for (int y = 0; y < MAP_H; y++) {
                    o.writeShort(fill);
                }
            }
        }
    }

    /** 1200000/4 \u2192 stage 3: vertical then horizontal links, [x][y]{land, side}, -1 = no edge. */
    static void stage3(Out o) throws IOException {
        for (int pass = 0; pass < 2; pass++) {
            o.writeInt(MAP_W);
            for (int x = 0; x < MAP_W; x++) {
                o.writeInt(MAP_H);
                for (int y = 0; y < MAP_H; y++) {
                    o.writeInt(2);
                    o.writeShort(-1);
                    o.writeShort(0);
                }
            }
        }
    }

    /** 1200000/5 \u2192 stage 4: per cell (x outer) its entries {px x, px y, decoration, offset}; then the map objects. */
    static void stage4(Out o) throws IOException {
        for (int x = 0; x < MAP_W; x++) {
            for (int y = 0; y < MAP_H; y++) {
                int count = 0;
                for (int[] t : TREES) {
                    if (t[0] == x && t[1] == y) {
                        count++;
                    }
                }
                o.writeShort(count);
                for (int[] t : TREES) {
                    if (t[0] == x && t[1] == y) {
                        o.writeShort(px(x));
                        o.writeShort(px(y));
                        o.writeShort(0);
                        o.writeShort(0);
                    }
                }
            }
        }
        o.writeInt(OBJECT.length);                    // ItemInfo
        for (int i = 0; i < OBJECT.length; i++) {
            o.writeShort(OBJECT[i][0]);               // x (cell)
            o.writeShort(OBJECT[i][1]);               // y (cell)
            o.writeShort(OBJECT[i][2]);               // width: decoration placed while rank 0
            o.writeShort(OBJECT[i][2]);               // height: decoration placed at rank 1
            o.writeShort(0);                          // level: offset
            o.writeShort(OBJECT[i][3]);               // count: click radius in px
            o.writeInt(0);
            o.writeShort(OBJECT[i][4]);               // type
            o.writeShort(0);                          // rank
            o.writeUTF("");
            o.writeUTF(OBJECT_NAME[i]);
        }
    }

    /** 1200000/6 \u2192 stage 5: Enemy.load(in, actor = true, placeAtStart = true). */
    static void stage5(Out o) throws IOException {
        o.writeInt(MOB_NAME.length);
        for (int i = 0; i < MOB_NAME.length; i++) {
            o.writeUTF("mob" + i);
            o.writeUTF(MOB_NAME[i]);                  // label
            o.writeInt(MOB_STEPS[i].length);
            for (int[] s : MOB_STEPS[i]) {
                o.writeInt(px(s[0]));
                o.writeInt(px(s[1]));
                o.writeInt(2000);                     // waitTime
                o.writeInt(3000);                     // duration
                o.writeBoolean(false);                // showText
                o.writeUTF("");
                o.writeBoolean(false);                // chained
            }
            o.writeBoolean(MOB_AGGRESSIVE[i]);
            o.writeInt(MOB_BEHAVIOR[i]);
            o.writeInt(i % 2);                        // spriteW: body index
            o.writeInt(0);                            // spriteH: head index
            o.writeInt(40);                           // baseStep (ms per step)
            o.writeInt(48);                           // range (sight, px)
            o.writeInt(1);                            // engageMode: keep mode on sight
            o.writeInt(0);
            o.writeInt(MOB_BOUNTY[i]);
            o.writeBoolean(true);                     // Enemy.passive: true = alive (drawn, updated; a won fight clears it)
            o.writeInt(0);
        }
    }

    /** 1200000/8 \u2192 stage 7 (cached map only): n = enemy count, then id, active, value, flipped, x, y. */
    static void stage7(Out o) throws IOException {
        o.writeInt(MOB_NAME.length);
        for (int i = 0; i < MOB_NAME.length; i++) {
            o.writeInt(i);
            o.writeBoolean(true);
            o.writeInt(0);
            o.writeBoolean(false);
            o.writeInt(px(MOB_STEPS[i][0][0]));
            o.writeInt(px(MOB_STEPS[i][0][1]));
        }
    }

    /** 1200000/17 \u2192 stage 16: object ranks (0 free, 1 taken). */
    static void stage16(Out o, int[] ranks) throws IOException {
        o.ints(ranks);
    }

    /** 1200000/7 \u2192 stage 6: spawns [int n] 3 ints, placements [short n] 3 shorts, loaded, completed, dirty. */
    static void stage6(Out o) throws IOException {
        o.writeInt(0);
        o.writeShort(0);
        o.writeBoolean(true);
        o.writeBoolean(false);
        o.writeBoolean(false);
    }

    /** 1200000/9: town info. */
    static void townInfo(Out o, Account a) throws IOException {
        o.writeInt(0);
        o.writeUTF("STUB " + a.name);                 // cityName (the SMS text)
        o.writeUTF("");
        o.writeUTF("\u0421\u0442\u0440\u0430\u043d\u043d\u0438\u043a");                       // playerTitle
        o.writeUTF("");
        o.writeBoolean(false);                        // pvpEnabled
        o.writeBoolean(false);
        o.writeInt(0);                                // clanId
        o.writeInt(0);                                // clanRank
        o.writeUTF("\u041f\u043e\u0433\u0440\u0430\u043d\u0438\u0447\u044c\u0435");                     // worldName
    }

    /** 1200000/11: Adler-32 over the replies to 2, 3 and 5 without their reply codes (cache records 0, 1, 3). */
    static long mapSum() throws IOException {
        Out o = new Out();
        stage1(o);
        stage2(o);
        stage4(o);
        Adler32 sum = new Adler32();
        sum.update(o.bytes());
        return sum.getValue();
    }

    // ---------------------------------------------------------------- the hero (Strategy.load)

    /** ObjectInfo.read: an army unit; w/h are its body and head indexes. */
    static void objectInfo(Out o, String name, int body, int head, int id) throws IOException {
        o.writeUTF(name);
        o.writeShort(body);
        o.writeShort(head);
        o.writeInt(0);
        o.writeInt(id);
        o.writeByte(0);
        o.writeShort(0);
        o.writeInt(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeBoolean(false);
        o.writeBoolean(false);
        o.writeByte(18);                              // stats
        for (int i = 0; i < 18; i++) {
            o.writeInt(i == 0 ? 100 : 10);
        }
        o.writeByte(4);                               // flags
        for (int i = 0; i < 4; i++) {
            o.writeBoolean(false);
        }
        o.writeShort(SKILLS.length);                  // indices
        for (int i = 0; i < SKILLS.length; i++) {
            o.writeInt(0);
        }
    }

    /** Strategy.load, field by field. */
    static void hero(Out o, Account a) throws IOException {
        o.writeUTF(a.name);
        o.writeByte(a.character);                     // stance: character index
        o.writeShort(a.level);                        // range (level)
        o.writeInt(a.hp);                             // hp
        o.writeInt(0);                                // queued
        o.writeShort(0);                              // pendingCount
        o.writeUTF(CHARACTERS[a.character]);          // label
        o.writeInt(100);                              // maxHp
        o.writeByte(-1);                              // portraitId: none
        o.writeByte(0);                               // startX
        o.writeInt(0);                                // startY
        o.writeByte(a.skills.length);                 // baseStats
        for (int s : a.skills) {
            o.writeShort(s);
        }
        o.writeByte(1);                               // triggers: the army
        objectInfo(o, "\u041e\u043f\u043e\u043b\u0447\u0435\u043d\u0435\u0446", 0, 0, 1);
        o.writeInt(a.kills);                          // startPos
        o.writeInt(a.gold);                           // endPos
        o.writeInt(50);                               // speed (energy)
        o.writeByte(0);                               // armor
        o.writeByte(-1);                              // effectId: none
        o.writeLong(0L);                              // effectTime
        o.writeBoolean(false);                        // hasTimer
        o.writeLong(0L);                              // timerLeft
        o.writeInt(0);                                // hitCount
        o.writeShort(2);                              // commands (items)
        command(o, 1, 1001, "\u0417\u0435\u043b\u044c\u0435", "\u041b\u0435\u0447\u0438\u0442 20", false);
        command(o, 2, 1002, "\u041c\u0435\u0447", "\u0423\u0440\u043e\u043d +5", true);
        o.writeInt(a.kills);                          // kills
        o.writeInt(1000);                             // defense
        o.writeInt(10);                               // agility
        o.writeInt(10);                               // luck
        o.writeInt(10);                               // morale
        o.writeInt(0);                                // fatigue
        o.writeInt(0);                                // wounds
        o.writeInt(0);                                // healing
        o.writeInt(a.experience);                     // experience
        o.writeInt(0);                                // cost
        o.writeInt(0);                                // rank
        o.writeInt(0);
        o.writeInt(0);
        o.writeBoolean(false);                        // wasHit
        o.writeInt(a.gold);                           // gold
        o.writeInt(2);                                // regenRate
        o.writeBoolean(false);                        // isHidden
        o.writeByte(0);                               // typeId
        o.writeInt(a.level);                          // level
        o.writeBoolean(false);                        // currentMode2
        o.writeShort(3);                              // bonusStats
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.ints(a.crystals, a.gold);                   // resources
        Battle.records(o, a);                         // records: byte n + n x (UTF name, int id, int)
        o.writeBoolean(false);                        // isSelected
        o.writeBoolean(false);                        // isMoving
        o.writeBoolean(false);                        // isCharging
        o.writeBoolean(false);                        // isDone
    }

    /** Strategy.CommandEntry; full = true writes every optional part (labelFlag > 0, hasName, flagP). */
    private static void command(Out o, int id, int uid, String text1, String text2, boolean full) throws IOException {
        o.writeShort(id);
        o.writeInt(uid);
        o.writeShort(id);                             // kind
        o.writeByte(id - 1);                          // slot
        o.writeInt(10);                               // power
        o.writeInt(1);                                // level
        o.writeByte(1);                               // bonuses (byte key, int value)
        o.writeByte(0);
        o.writeInt(5);
        o.writeBoolean(false);                        // flagK
        o.writeByte(full ? 1 : 0);                    // labelFlag
        if (full) {
            o.writeUTF(text1 + "+");
        }
        o.writeBoolean(full);                         // hasName
        if (full) {
            o.writeUTF(text1);
            o.writeBoolean(false);                    // hasAltName
        }
        o.writeInt(1);                                // count
        o.writeUTF(text1);
        o.writeUTF(text2);
        o.writeByte(0);                               // extraL
        o.writeInt(100);                              // base
        o.writeInt(0);                                // extraK
        o.writeInt(0);                                // scale
        o.writeBoolean(false);                        // flagN
        o.writeBoolean(false);                        // flagO
        o.writeInt(0);                                // speedMod
        o.writeInt(0);                                // armor
        o.writeBoolean(false);                        // flagL
        o.writeBoolean(false);                        // flagM
        o.writeByte(0);                               // tier
        o.writeBoolean(full);                         // flagP
        if (full) {
            o.writeUTF(text1);
            for (int i = 0; i < 8; i++) {
                o.writeBoolean(false);
            }
        }
    }
}
