/*
 * Central static hub of a networked J2ME game client. It holds the shared game state, the server
 * connection, cached assets and tuning values, and it performs every request and reply exchange
 * with the server. Each exchange writes an int request id and its payload into the output buffer;
 * sendRequest then frames and sends it, blocks until the whole length-prefixed reply has arrived,
 * and exposes that reply as input for the caller to parse in a fixed order. Startup runs
 * initCanvas, then loadCanvasFrames, which connects through connectServer and tryPort and pulls
 * game data through loadSession, using the record store as a cache keyed by server checksums.
 * Later calls such as startGame, attackCell and startBattle drive the map and battle screens, and
 * most of them wrap their exchange between a loading overlay and flushQueue.
 */
package unnamed;

import Base.FeastOfWar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCore {
    /**
     * Ports tried in this order when no saved port works; connectServer stops at the first one
     * whose connection attempt succeeds.
     */
    public static final int[] PORTS = new int[] {5190, 5180, 52000, 50000, 40000, 10000, 3000, 2000};
    /**
     * Cleared by loadState when the record store offers less than 512000 bytes in total; while
     * false, loadSession never reuses or writes cached replies.
     */
    public static boolean cacheEnabled = true;
    /**
     * Persisted in the settings record: saveState always writes it, and loadState restores it for
     * formats 30006 and newer.
     */
    public static boolean keepRecords = true;
    public static Display display;
    /**
     * Socket opened by PortConnector on a background thread; tryPort opens the two raw streams
     * from it once the worker reports success.
     */
    public static StreamConnection connection;
    /**
     * Holds the latest reply. sendRequest replaces it after every exchange, and loadSession and
     * loadMapFromServer briefly point it at cached record bytes, so a reader must finish parsing
     * one reply before the next request is sent.
     */
    public static DataInputStream input;
    public static InputStream inputStream;
    /**
     * Request being assembled. Writes go into outBuffer, and sendRequest swaps in a fresh pair
     * after sending, so nothing written before a send leaks into the next request.
     */
    public static DataOutputStream output;
    public static OutputStream outputStream;
    public static ByteArrayOutputStream outBuffer;
    public static ByteArrayInputStream inBuffer;
    /**
     * Despite the name, it holds a port number taken from PORTS, or -1 before any port has been
     * chosen; it is saved in the settings record.
     */
    public static int serverIndex = -1;
    public static long lastPingTime = 0L;
    /**
     * Filled from the server during loadMapFromServer and used as the destination number by
     * sendSms.
     */
    public static String smsNumber = "";
    public static Screen gameCanvas;
    public static ChatScreen inputScreen = new ChatScreen();
    public static Flags mainScreen;
    public static Settings battleScreen;
    public static BattleState roomScreen;
    public static SplashScreen splashScreen;
    public static LoadingOverlay progressScreen;
    public static SplashScreen2 menuScreen;
    public static SpriteSheet[] lands;
    public static ImageEntry[] decors;
    public static ImagePair[] heads;
    public static SpriteFrame[] bodies;
    public static Image dotImage;
    public static Image bonesImage;
    public static Image ramkaImage;
    public static Image ramkaFrame;
    public static Image[] uiImages;
    public static Image[] cursorImages;
    public static FrameAnimation[] sprites;
    public static PlacedSprite[] spriteSets;
    public static FrameAnimation[] actionSprites;
    public static FlagState[] animations;
    public static BitmapFont font;
    public static BitmapFont pictureSet;
    public static BitmapFont digitRedFont;
    public static BitmapFont digitGreenFont;
    public static DigitFont resourceLoader;
    public static LevelData[] characters;
    public static boolean chatOpen = false;
    public static PlayerStats battle;
    public static String playerName;
    public static int playerLevel;
    public static boolean registered = false;
    public static boolean stopRequested = false;
    public static Command mapView = new Command();
    public static WorldMap worldMap = new WorldMap();
    public static MapRenderer renderer = new MapRenderer();
    /**
     * Visible area in pixels. initCanvas and resizeView replace its size, and centerViewAt may
     * move its origin.
     */
    public static Bounds viewRect = new Bounds(0, 0, 200, 250);
    public static int[] viewOffset = new int[2];
    public static int viewMode = 0;
    public static boolean logHidden = false;
    public static int startLevel;
    public static boolean running;
    public static boolean chatPending;
    /**
     * Position of the newest entry in logLines, or -1 when the log is empty; it grows up to 19 and
     * then stays there.
     */
    public static int logIndex = -1;
    public static int lastCommand = 0;
    public static long lastChatTime = 0L;
    /**
     * Fixed 20-slot message log maintained by addLogLine, with the oldest entry at slot 0.
     */
    public static String[] logLines = new String[20];
    public static Vector chatLines = new Vector();
    public static int side = 0;
    public static String statusText = "";
    public static boolean newPrivates = false;
    public static int wonCount = 0;
    public static int timeoutCounter = 0;
    public static int lastResult = 0;
    public static int lockCount = 0;
    public static int tickCounter = 0;
    public static Vector selectedNames = new Vector();
    public static boolean mapReady;
    public static boolean autoLogin = false;
    public static boolean chatMuted = false;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int mapScale;
    public static FeastOfWar midlet;
    public static long startTime = 0L;
    public static long pendingTime = 0L;
    public static int playerRank = 0;
    public static String playerNick = "";
    public static int region = 0;
    public static String clanName = "";
    /**
     * Holds the saveId last passed to saveState, as read back by loadState; loadSession forces a
     * full network download unless it equals 3.
     */
    public static int storeVersion;
    public static String masterPlayer = "";
    public static String masterCompany = "";
    public static String downloadUrl = "";
    public static boolean oldVersion = false;
    public static int battleSlot = 0;
    public static String clientVersion = "c.ll.1.0.053";
    public static String mapName = "";
    public static int[] mapIds;
    public static String[] mapNames;
    /**
     * Indexed together with animDurations and animFrameCounts: loadCanvasFrames builds the
     * animation at position i from the image named here plus the frame count and duration at the
     * same position.
     */
    public static final String[] animNames = new String[]{"Hand", "BashR", "ArrowsR", "Klac", "Dead", "BashL", "expl", "ArrowsL", "APM1", "APH1", "Dinar", "Skull", "APM2", "APH2", "atkSurR", "atkSurL", "atkMagR", "atkMagL", "atkSwordR", "atkSwordL", "atkAxeR", "atkAxeL", "atkAsideL", "atkSnowL", "atkAsideR", "atkFireL", "atkBomb", "atkRage1L", "atkHeal", "atkRage2L", "atkRage3L", "atkDeadRune", "atkLive"};
    public static final int[] animDurations = new int[]{500, 150, 333, 95, 333, 150, 200, 333, 333, 333, 333, 333, 333, 333, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200};
    public static final int[] animFrameCounts = new int[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    public static int mapVersion;
    public static int charWidth = 7;
    public static int shieldRows = 3;
    public static int armyLimit = 15;
    public static int shieldCols = 3;
    public static int queueLimit = 15;
    public static int commandLimit = 15;
    public static String serverDate = "3 у.е.";
    public static int timeoutSec = 30;
    public static int retryCount = 5;
    public static int connectTimeout = 300;
    public static int maxRetries = 5;
    public static int reconnectDelay = 300;
    public static int hudRefresh = 15;
    public static int hudStep = 10;
    public static int minLevel = 1;
    public static int bonusStep = 1;
    public static int maxSlots = 1;
    public static int swapCount = 1;
    public static int mergeCount = 1;
    public static int splitCount = 1;
    public static int rageLimit = 25;
    public static int tier1Count = 3;
    public static int tier2Count = 3;
    public static int spawnTicks = 12;
    public static int moveRange = 5;
    public static int attackRange = 3;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int rewardTime = 30;
    public static int gridW = 8;
    public static int gridH = 8;
    public static int tickRate = 1;
    public static int buffLimit = 15;
    public static int debuffLimit = 3;
    public static int turnTime = 60;
    public static int turnTimeMax = 60;
    public static int longTimeout = 300;
    public static int actionCost = 20;
    public static int waitTime = 60;
    public static int bigDelay = 1000;
    public static int minDiff = -10;
    public static int maxDiff = 10;
    public static int damageBase = 50;
    public static int hpMax = 100;
    public static int versionCode = 2;
    public static String serverMessage = "";
    public static int prevCount = 10;
    public static int cacheLimit = 20000;
    public static int regenRate = 25;
    public static int moraleRate = 20;
    public static int luckRate = 50;
    public static int experienceRate = 200;
    public static int bonusRate = 25;
    public static int maxSpeed = 300;
    public static int[] levelCosts;
    public static int screenBaseW = 458;
    public static int screenBaseH = 278;
    public static int fadeStep = 5;
    public static int fadeOut = -5;
    public static int fadeIn = 5;
    public static int pauseTicks = 10;
    public static int maxMemory = 250000;
    public static int maxItems = 20;
    public static int[] itemPrices;
    public static int[] itemCosts;
    public static RecordStore recordStore;
    /**
     * Scratch buffers for the 4-byte length header of each frame, one used when writing and one
     * when reading.
     */
    public static byte[] intBuffer = new byte[4];
    public static byte[] readBuffer = new byte[4];
    /**
     * While true, sendRequest keeps each complete raw reply in cachedBytes so the caller can store
     * it in the record store.
     */
    public static boolean cacheWriting = false;
    public static byte[] cachedBytes;
    /**
     * Traffic counters that include the 4-byte header of each frame; loadMapFromServer prints the
     * received difference.
     */
    public static long bytesSent = 0L;
    public static long bytesReceived = 0L;
    public static int lastReply = 0;
    public static String serverNote = "";
    /**
     * Request ids for sendShop, indexed by command minus 104. The expected reply sits at the same
     * index in cmdReplies and is always the request id plus one.
     */
    public static final int[] cmdIds = new int[]{4450000, 4480000, 4490000, 4404000, 4402000, 4405000};
    public static final int[] cmdReplies = new int[]{4450001, 4480001, 4490001, 4404001, 4402001, 4405001};
    /**
     * Purchase request ids for buyGoods commands 10 to 12. The success reply is the id plus one
     * and the shortage reply is the id plus two.
     */
    public static final int[] buyIds = new int[]{1455000, 1456000, 1457000};

    /**
     * Divides and rounds away from zero when there is a remainder. 7/2 gives 3 with remainder 1
     * and becomes 4, while -7/2 gives -3 and becomes -4. An exact division such as 8/2 returns 4
     * unchanged. A zero divider throws ArithmeticException at the remainder step.
     */
    public static long divCeil(long nominator, long divider) {
        long remainder = nominator % divider;
        if (remainder == 0L) {
            return nominator / divider;
        } else {
            return (remainder < 0L) != (divider < 0L) ? nominator / divider - 1L : nominator / divider + 1L;
        }
    }

    public static void updateLabel() {
        // Shows statusText as the chat input label, with a notice in front while newPrivates is
        // set; callers refresh the label after changing either value.
        inputScreen.inputField.setLabel(newPrivates ? "(Новые приваты) " + statusText : statusText);
    }

    /**
     * Asks the server to switch to the given side with request 4500000. Only on reply 4500001 does
     * the client adopt the side, take the new status text, clear the log and open the chat screen.
     * Sides 0 and 1 select phase 0 and any higher side selects phase 1. A failed exchange leaves
     * all state untouched, and the overlay is dismissed either way.
     */
    public static void selectSide(int side) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        try {
            output.writeInt(4500000);
            output.writeInt(side);
            sendRequest();
            if(input.readInt() == 4500001) {
                GameCore.side = side;
                statusText = input.readUTF();
                logIndex = -1;
                // The private-message notice follows the main screen's current flag instead of
                // being cleared, unlike the room joins below.
                newPrivates = mainScreen.chatFlags[2];
                updateLabel();
                inputScreen.statusItem.setText("");
                running = true;
                mainScreen.setPhase(side <= 1 ? 0 : 1);
                inputScreen.open(1);
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Reads a count followed by that many entries. Each entry is a row count, a row height and a
     * length-prefixed byte block, and becomes one FrameAnimation. The stream must sit exactly at
     * the count; a short stream throws out to the caller.
     */
    private static void readSprites(DataInputStream stream) throws Exception {
        sprites = new FrameAnimation[stream.readInt()];

        for(int i = 0; i < sprites.length; ++i) {
            int rowCount = stream.readInt();
            int rowHeight = stream.readInt();
            byte[] rowData = new byte[stream.readInt()];
            stream.readFully(rowData);
            sprites[i] = new FrameAnimation(rowData, rowCount, rowHeight);
        }

    }

    /**
     * Reads a count, then lets each PlacedSprite consume its own bytes from the same stream, so
     * the entries must be read in order.
     */
    private static void readSpriteSets(DataInputStream stream) throws Exception {
        spriteSets = new PlacedSprite[stream.readInt()];

        for(int i = 0; i < spriteSets.length; ++i) {
            spriteSets[i] = new PlacedSprite(stream);
        }

    }

    /**
     * Classifies a minus b against the server-supplied thresholds: 1 when the difference is at
     * most the negated minDiff, 3 when it reaches maxDiff, and 2 in between.
     */
    public static int compareValue(int a, int b) {
        int diff = a - b;
        if (diff <= -minDiff) {
            return 1;
        } else {
            return diff >= maxDiff ? 3 : 2;
        }
    }

    /**
     * Sends a request made of an id and a single int argument, then consumes the reply code so
     * input sits at the first payload field. The reply code is not checked, so callers rely on the
     * layout of the reply they expect.
     */
    private static void sendTwoInts(int id, int value) throws IOException {
        writeHeader(id);
        output.writeInt(value);
        sendRequest();
        input.readInt();
    }

    /**
     * Paints a 9-pixel black strip along the bottom of the view, with the left text at the left
     * edge and the right text right-aligned. Text wider than half the view is cut: with width 240
     * and charWidth 7 the limit is 240/2/7 = 17, so 16 characters plus a marker character are
     * kept. An empty right string is skipped.
     */
    public static void drawStatusBar(Graphics g, String left, String right) {
        g.setColor(0);
        g.fillRect(0, viewRect.height - 9, viewRect.width, 9);
        String l = left;
        String r = right;
        if (left.length() * charWidth > viewRect.width / 2) {
            int s = viewRect.width / 2 / charWidth;
            l = left.substring(0, s - 1) + "ɪ";
        }

        if (!right.equals("") && r.length() * charWidth > viewRect.width / 2) {
            int s = viewRect.width / 2 / charWidth;
            r = right.substring(0, s - 1) + "ɪ";
        }

        font.drawText(g, l, 2, viewRect.height - 8);
        if (!right.equals("")) {
            // Right alignment puts x at width - 2 - length * charWidth, so a five-character label
            // in a 240-wide view starts at 203.
            font.drawText(g, r, viewRect.width - 2 - r.length() * charWidth, viewRect.height - 8);
        }
    }

    /**
     * Draws a one-pixel bevel just outside the rectangle, one colour on the top and left edges and
     * another on the right and bottom edges, so the frame surrounds the area without covering it.
     */
    public static void drawRaisedFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(16570685);
        g.drawLine(x - 1, y - 1, x + width - 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + height - 1);
        g.setColor(10055436);
        g.drawLine(x + width, y - 1, x + width, y + height);
        g.drawLine(x - 1, y + height, x + width, y + height);
    }

    /**
     * Fills the rectangle with the background colour, then draws the same outside bevel as
     * drawRaisedFrame.
     */
    public static void drawFilledFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(1708545);
        g.fillRect(x, y, width, height);
        g.setColor(16570685);
        g.drawLine(x - 1, y - 1, x + width - 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + height - 1);
        g.setColor(10055436);
        g.drawLine(x + width, y - 1, x + width, y + height);
        g.drawLine(x - 1, y + height, x + width, y + height);
    }

    /**
     * Builds the device description sent at login and registration: platform, profiles and
     * configuration from the MIDlet, separated by semicolons, followed by the view size, e.g.
     * "...; 240x320".
     */
    private static String platformInfo() {
        return FeastOfWar.platform + "; " + FeastOfWar.profiles + "; " + FeastOfWar.configuration + "; " + Integer.toString(viewRect.width) + "x" + Integer.toString(viewRect.height);
    }

    /**
     * Sends the text as an SMS to smsNumber through the wireless messaging API. Any failure is
     * reported with logError, without a dialog, and returns false.
     */
    public static boolean sendSms(String text) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open("sms://" + smsNumber);
            TextMessage msg = (TextMessage)conn.newMessage("text");
            msg.setPayloadText(text);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            logError("Can't send SMS", true, false);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                    ;
                }
            }
        }
    }

    /**
     * Waits until chatPending is false, sends the chat text with request 1421000 and, on reply
     * 1421001, reads an optional new status text, the chatOpen flag and a counted list of new
     * lines. The lines are appended while holding the chatLines lock and chatPending is then set,
     * so a second call blocks until that flag is cleared. Any other reply or error returns without
     * touching chat state.
     */
    public static void sendChatMessage(String text) {
        while(chatPending) {
            Thread.yield();
        }

        try {
            writeHeader(1421000);
            output.writeUTF(text);
            sendRequest();
            if(input.readInt() != 1421001) {
                return;
            }

            if(input.readBoolean()) {
                statusText = input.readUTF();
                updateLabel();
            }

            chatOpen = input.readBoolean();
            int count = input.readInt();
            synchronized(chatLines) {
                for (int i = 0; i < count; ++i) {
                    chatLines.addElement(new String(input.readUTF()));
                }
            }

            chatPending = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds the status text newest first, from logIndex down to 0, one entry per line after a
     * leading blank line, and replaces one specific character with a space before display. Nothing
     * is shown while logHidden is set.
     */
    public static void refreshLogView() {
        if(logHidden) {
            return;
        }

        StringBuffer buf = new StringBuffer();

        for(int i = logIndex; i >= 0; --i) {
            buf.append(logLines[i] + "\n");
        }

        inputScreen.statusItem.setText("\n" + buf.toString().replace('\u0259', ' '));
    }

    /**
     * Appends to the 20-entry log. Until the log is full the index advances, so the first line
     * lands in slot 0. Once logIndex is 19, every entry shifts down one slot, slot 0 is dropped,
     * and the new line overwrites slot 19.
     */
    public static void addLogLine(String line) {
        if(logIndex == 19) {
            for(int i = 0; i < 19; ++i) {
                logLines[i] = logLines[i + 1];
            }
        } else {
            ++logIndex;
        }

        logLines[logIndex] = line;
    }

    /**
     * Computes the top-left offset that centres the view on a point: a 240x320 view and point
     * (300, 200) give offset (180, 40). The view rectangle itself moves only when resetBounds is
     * true.
     */
    public static void centerViewAt(int x, int y, boolean resetBounds) {
        viewOffset[0] = x - viewRect.width / 2;
        viewOffset[1] = y - viewRect.height / 2;
        if (resetBounds) {
            viewRect.x = viewOffset[0];
            viewRect.y = viewOffset[1];
        }

    }

    /**
     * Applies a stats block from the current reply to battle and records how each counter changed,
     * for the Settings screen. The old values are snapshotted first because battle.load overwrites
     * them, and event amounts are summed before and after the load to get their total change. The
     * reply must be positioned at the stats block.
     */
    public static void applyBattleResult() {
        int oldRank = battle.rank;
        int oldPosition = battle.position;
        int oldDestination = battle.destination;
        int oldWaitTime = battle.waitTime;
        int oldPendingCount = battle.pendingCount;
        int oldShotCount = battle.shotCount;
        int oldHitCount = battle.hitCount;
        int oldTotalEvents = 0;

        for(int i = 0; i < battle.events.size(); ++i) {
            oldTotalEvents += ((Effects.ActionEffect)battle.events.elementAt(i)).amount;
        }

        battle.load(input);
        // On a level change the hit count restarts, so the old value is treated as 0: 40 hits
        // before and 5 after give a delta of 5 instead of -35.
        if(oldRank != battle.rank) {
            oldHitCount = 0;
            mainScreen.showMessage("Ты получил\rуровень!", 3000);
        }

        Flags.refreshBattle();
        Settings.deltaPosition = battle.position - oldPosition;
        Settings.deltaDestination = battle.destination - oldDestination;
        Settings.deltaWait = battle.waitTime - oldWaitTime;
        Settings.deltaPending = battle.pendingCount - oldPendingCount;
        Settings.deltaShots = battle.shotCount - oldShotCount;
        Settings.deltaHits = battle.hitCount - oldHitCount;
        int newTotalEvents = 0;

        for(int i = 0; i < battle.events.size(); ++i) {
            newTotalEvents += ((Effects.ActionEffect)battle.events.elementAt(i)).amount;
        }

        Settings.deltaEvents = newTotalEvents - oldTotalEvents;
        mainScreen.refreshStatus();
    }

    /**
     * Builds a location code with prefix "F", or "P" when spectating, and asks checkAction about
     * it, passing the battle start position as both endpoints. Only result 1 continues to
     * startBattle; results 0 and 2 return false. Settings.battleType is set to 2 before the
     * request.
     */
    public static boolean joinBattle(String code, boolean spectate) {
        String loc = "F" + code;
        if(spectate) {
            loc = "P" + code;
        }

        Settings.battleType = 2;
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        if(checkAction(loc, battle.startX, battle.startY, battle.startX, battle.startY) != 1) {
            LoadingOverlay.dismissLoading();
            return false;
        } else {
            startBattle(false, false);
            LoadingOverlay.dismissLoading();
            return true;
        }
    }

    /**
     * Joins a room by name with request 4500000 and subtype 8. On reply 4500001 the client
     * switches to side 4, resets the log and the private flag, and opens the chat in phase 2.
     * Returns true only on that reply.
     */
    public static boolean joinNamedRoom(String name) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        boolean success = false;
        try {
            output.writeInt(4500000);
            output.writeInt(8);
            output.writeUTF(name);
            sendRequest();
            if(input.readInt() == 4500001) {
                side = 4;
                statusText = input.readUTF();
                logIndex = -1;
                newPrivates = false;
                updateLabel();
                inputScreen.statusItem.setText("");
                running = true;
                mainScreen.setPhase(2);
                inputScreen.open(1);
                success = true;
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
        return success;
    }

    /**
     * Same exchange as joinNamedRoom, but with subtype 4 and a numeric room id, and no result is
     * returned.
     */
    public static void joinRoom(int roomId) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();

        try {
            output.writeInt(4500000);
            output.writeInt(4);
            output.writeInt(roomId);
            sendRequest();
            if(input.readInt() == 4500001) {
                side = 4;
                statusText = input.readUTF();
                logIndex = -1;
                newPrivates = false;
                updateLabel();
                inputScreen.statusItem.setText("");
                running = true;
                mainScreen.setPhase(2);
                inputScreen.open(1);
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Requests details about a player with 4630000. Reply 4630001 fills roomScreen in this order:
     * name, owner, two counts, an open flag and a counted member list; page 63 is then shown with
     * mapSlot stored as the tier. Any other reply shows a busy message. Stream errors propagate to
     * the caller.
     */
    public static void openPlayerInfo(int playerId, int mapSlot) throws Exception {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        writeHeader(4630000);
        output.writeInt(playerId);
        sendRequest();
        lastReply = input.readInt();
        int j;
        if(lastReply == 4630001) {
            roomScreen.roomTier = mapSlot;
            roomScreen.roomId = playerId;
            roomScreen.roomName = input.readUTF();
            roomScreen.roomOwner = input.readUTF();
            roomScreen.roomCount = input.readInt();
            roomScreen.roomCap = input.readInt();
            roomScreen.roomOpen = input.readBoolean();
            int memberCount = input.readInt();
            roomScreen.roomMembers = new String[memberCount];

            for(j = 0; j < memberCount; ++j) {
                roomScreen.roomMembers[j] = input.readUTF();
            }

            openRoom(63);
        } else {
            mainScreen.showMessage("Игрок занят", 4000);
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Sends a request with no arguments and returns the first int of the reply, or -1 when the
     * exchange throws before that int is read.
     */
    public static int sendAndReadInt(int reqId) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        int value = -1;

        try {
            writeHeader(reqId);
            sendRequest();
            value = input.readInt();
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
        return value;
    }

    /**
     * Uses the item in the given slot of the current tab. A targetable or usable item first asks
     * Settings.tryTarget; if that yields -1 and the item is consumable, Settings.tryItem is asked.
     * -3 closes the battle screen and reopens form 1, any other value except -1 shows the action
     * result and reopens form 1, and -1 remembers the slot and opens form 10 with the item's
     * flags. An empty slot only shows a message.
     */
    public static void useItemSlot(int slot) {
        if(Scenario.slots[Settings.tabIndex][slot].count > 0) {
            int apClass = -1;
            if(Scenario.slots[Settings.tabIndex][slot].item.targetable || Scenario.slots[Settings.tabIndex][slot].item.usable) {
                apClass = Settings.tryTarget(Scenario.slots[Settings.tabIndex][slot].item.targetable, Scenario.slots[Settings.tabIndex][slot].item.usable);
            }

            if(apClass == -1 && Scenario.slots[Settings.tabIndex][slot].item.consumable) {
                apClass = Settings.tryItem();
            }

            if(apClass == -3) {
                closeBattleScreen();
                battleScreen.openForm(Settings.dialogBox.origin[0], Settings.dialogBox.origin[1], 1);
            } else if(apClass != -1) {
                Settings.showBattleAction(apClass, 2, slot, "Сделано!");
                closeBattleScreen();
                battleScreen.openForm(Settings.dialogBox.origin[0], Settings.dialogBox.origin[1], 1);
            } else {
                Settings.resultText = "Сделано!";
                Settings.showResultA = Scenario.slots[Settings.tabIndex][slot].item.consumable;
                Settings.showResultB = Scenario.slots[Settings.tabIndex][slot].item.targetable;
                Settings.showResultC = Scenario.slots[Settings.tabIndex][slot].item.usable;
                battleSlot = slot;
                battleScreen.openForm(Settings.dialogBox.origin[0], Settings.dialogBox.origin[1], 10);
            }
        } else {
            mainScreen.showMessage("Предметы закончились!", 2000);
        }

    }

    /**
     * Clears the five event queues, then reads framed events from the current reply and sorts them
     * by type: 1500 to queue 0, 1600 to 1, 1100 to 2, 1000 to 3 and 1200 to 4. Events of other
     * types are read and dropped. The leading int is skipped before the first event.
     */
    private static void readBattleEvents() {
        for(int i = 0; i < Settings.eventQueues.length; ++i) {
            Settings.eventQueues[i] = null;
            Settings.eventQueues[i] = new Vector();
        }

        try {
            input.readInt();

            // reads events until the stream runs out
            while(true) {
                Event ev = new Event();
                ev.read(input);
                switch(ev.type) {
                    case 1000:
                        Settings.eventQueues[3].addElement(ev);
                        break;
                    case 1100:
                        Settings.eventQueues[2].addElement(ev);
                        break;
                    case 1200:
                        Settings.eventQueues[4].addElement(ev);
                        break;
                    case 1500:
                        Settings.eventQueues[0].addElement(ev);
                        break;
                    case 1600:
                        Settings.eventQueues[1].addElement(ev);
                }
            }
        } catch(Exception e) {
            ;
        }
    }

    /**
     * Requests a stored battle record by id and player name with 4620000. On reply 4620001 the
     * events are loaded, the map flags are cleared and the battle form opens with its first
     * argument true; any other reply shows a message that the record is missing.
     */
    public static void submitRecord(int recordId, String playerName) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();

        try {
            writeHeader(4620000);
            output.writeInt(recordId);
            output.writeUTF(playerName);
            sendRequest();
            if(input.readInt() == 4620001) {
                readBattleEvents();
                Flags.pendingLoad = false;
                Flags.refreshing = true;
                Flags.inBattle = false;
                Flags.battleActive = false;
                flushQueue();
                closeBattleScreen();
                Settings.openBattleForm(true, false);
            } else {
                mainScreen.showMessage("Запись боя отсутствует", 5000);
            }
        } catch(IOException e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Blocks until GlobalMapThread.isRunning() reports false, polling every 10 ms; most request
     * paths call it before writing to the shared output. If the check throws, the outer loop
     * starts the wait over.
     */
    public static void flushQueue() {
        boolean shouldBreak = true;

        do {
            try {
                while(GlobalMapThread.isRunning()) {
                    pauseShort();
                }

                shouldBreak = false;
                break;
            } catch(Exception e) {
                ;
            }
        } while(shouldBreak);

    }

    /**
     * Asks the server to start a battle with 1320000. On reply 1320001 the map flags are cleared,
     * the start coordinates and then the Settings reader data are read, and the battle form opens.
     * Flags.refreshing is set even when the request fails.
     */
    public static void requestBattleStart() {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        Flags.refreshing = true;
        Flags.pendingLoad = false;

        try {
            output.writeInt(1320000);
            sendRequest();
            if(input.readInt() == 1320001) {
                Flags.inBattle = false;
                Flags.battleActive = false;
                closeBattleScreen();
                battle.startX = input.readInt();
                battle.startY = input.readInt();
                Settings.reader.load(input);
                Settings.openBattleForm(false, true);
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Sends 4660000 and ignores the answer, although sendRequest still waits for and reads the
     * full reply.
     */
    public static void sendPing() {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();

        try {
            output.writeInt(4660000);
            sendRequest();
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Sends 1321000 with 0 and acts on the reply: 1300011 opens the battle form, 1300012 or
     * 1321002 returns to the map with a message, 1321003 marks that a battle is awaited, and any
     * other reply is reported with a dialog. lastTapTime is reset in every case.
     */
    public static void enterBattle() {
        Flags.refreshing = true;
        Flags.pendingLoad = false;

        try {
            output.writeInt(1321000);
            output.writeInt(0);
            sendRequest();
            int reply = input.readInt();
            if(reply == 1300011) {
                Flags.inBattle = false;
                Flags.battleActive = false;
                closeBattleScreen();
                Settings.openBattleForm(false, false);
            } else if(reply != 1300012 && reply != 1321002) {
                if(reply == 1321003) {
                    Flags.battleActive = false;
                    Flags.waitingBattle = true;
                } else {
                    logError("startInBattleJoin " + reply, true, true);
                }
            } else {
                gameCanvas.activeScreen = mainScreen;
                closeBattleScreen();
                Flags.inBattle = true;
                Flags.battleActive = true;
                battle.mode = 0;
                mainScreen.showMessage("Бой недоступен", 2000);
            }
        } catch(Exception e) {
            ;
        }

        mainScreen.lastTapTime = 0L;
    }

    /**
     * Uses checkState(0) instead of a direct request. When the server allows the start, the battle
     * form opens; otherwise battle.reflectAttack runs twelve times on the target point and the
     * client returns to the map in mode 0.
     */
    public static void enterHomeBattle() {
        Flags.refreshing = true;
        Flags.pendingLoad = false;
        if(checkState(0)) {
            Flags.inBattle = false;
            Flags.battleActive = false;
            closeBattleScreen();
            Settings.openBattleForm(false, false);
        } else {
            for(int i = 0; i < 12; ++i) {
                battle.reflectAttack(mapView, Settings.targetX, Settings.targetY, lands, decors);
            }

            gameCanvas.activeScreen = mainScreen;
            closeBattleScreen();
            Flags.inBattle = true;
            Flags.battleActive = true;
            battle.mode = 0;
        }

        mainScreen.lastTapTime = 0L;
    }

    /**
     * Sends 1310000 and, on reply 1310001, loads the battle setup through Settings.reader, reads
     * an optional timer and switches battle to mode 2. The timer is the server value plus 10000
     * ms, converted to seconds, so 50000 becomes 60; without a timer, turnTime is used. posA picks
     * the next step: enterBattle when forceOwn is set, enterHomeBattle otherwise; without posA,
     * room page 6 opens. The header write and send sit outside the try, so only the reply parsing
     * is guarded.
     */
    public static void startBattle(boolean battleId, boolean posA) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        flushQueue();
        Settings.forceOwn = battleId;
        writeHeader(1310000);
        sendRequest();

        try {
            int reply = input.readInt();
            if(reply == 1310001) {
                if(gameCanvas.frozen) {
                    ChatScreen.hideChat();
                }

                Settings.reader.load(input);
                boolean hasTimer = input.readBoolean();
                int timer = 0;
                if(hasTimer) {
                    timer = 10000 + input.readInt();
                }

                battle.mode = 2;
                mainScreen.showMessage("Приготовься\rк битве!", 200);
                Flags.startTimer(hasTimer ? timer / 1000 : turnTime, 1);
                if(posA) {
                    if(Settings.forceOwn) {
                        enterBattle();
                    } else {
                        enterHomeBattle();
                    }
                } else {
                    openRoom(6);
                }
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Attacks a map cell (mode 1) or a world node (mode 0); any other mode returns at once. The
     * target pixel is the cell centre, so column 3 with frameWidth 24 and halfWidth 12 gives x =
     * 84. Result 0 stops, 2 is an immediate win, and 1 opens a battle.
     */
    public static void attackCell(int mode, int index) {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(10);
        // The saved step marker becomes stepCount*100+1 before checkAction and goes back to
        // stepCount*100 after it, so a marker with a nonzero remainder means an attack request was
        // left unfinished; loadMapFromServer checks for this on the next map load.
        saveServerTime(battle.stepCount * 100 + 1);
        String loc;
        if(mode == 1) {
            loc = Command.cells[index].cellName;
            Settings.targetX = Command.cells[index].col * SpriteSheet.frameWidth + SpriteSheet.halfWidth;
            Settings.targetY = Command.cells[index].row * SpriteSheet.frameHeight + SpriteSheet.halfHeight;
        } else {
            if(mode != 0) {
                LoadingOverlay.dismissLoading();
                return;
            }

            loc = worldMap.nodes[index].nodeName;
            Settings.targetX = worldMap.nodes[index].posX;
            Settings.targetY = worldMap.nodes[index].posY;
        }

        Settings.battleIndex = index;
        Settings.battleType = mode;
        flushQueue();
        int result = checkAction(loc, Settings.targetX, Settings.targetY, battle.startX, battle.startY);
        saveServerTime(battle.stepCount * 100);
        if(result == 0) {
            LoadingOverlay.dismissLoading();
            return;
        }

        if(result == 2) {
            try {
                // These three values come first in a win reply; applyBattleResult then reads the
                // stats block and recomputes the same deltas from its own snapshot.
                Settings.deltaPending = input.readInt();
                Settings.deltaShots = input.readInt();
                Settings.deltaHits = input.readInt();
                applyBattleResult();
                mainScreen.showMessage("Ты\rпобедил!", 5000);
                if(mode == 1) {
                    Command.cells[index].cellState = 1;
                    mapView.markCell(Command.cells[index].col, Command.cells[index].row, Command.cells[index].cellId);
                    mainScreen.moveCursor(Settings.targetX - 8, Settings.targetY - 8);
                    Flags.rewardShown = true;
                } else if(mode == 0) {
                    worldMap.nodes[index].open = false;
                    mainScreen.moveCursor(worldMap.nodes[index].posX - 8, worldMap.nodes[index].posY - 18);
                }
            } catch(IOException e) {
                ;
            }
        } else {
            startBattle(false, mode == 0);
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Fills a bar whose colour moves from green through yellow to red as value falls. Above half
     * of max, green stays 255 and red is 510*(max-value)/max, so 75 of 100 gives red 127. At or
     * below half, red is 255 and green is 510*value/max, so 25 of 100 gives green 127. Width is 1
     * + (width-1)*value/max, so value 0 still draws one pixel; max must be nonzero.
     */
    public static void drawBar(Graphics g, int x, int y, int width, int height, int value, int max) {
        int r;
        int gr;
        if (value > max / 2) {
            gr = 255;
            r = 255 * (max - value) * 2 / max;
            if (r < 0) {
                r = 0;
            }
        } else {
            r = 255;
            gr = 255 * value * 2 / max;
            if (gr > 255) {
                gr = 255;
            }
        }

        g.setColor(r, gr, 0);
        g.fillRect(x, y, 1 + (width - 1) * value / max, height);
    }

    /**
     * Opens the room screen on the given page mask. battle.startAttack runs first, and mode 0
     * becomes 1 so that closeBattleScreen can restore it later; input is then cleared and the
     * canvas is asked to suspend for the layer change.
     */
    public static void openRoom(int mask) {
        battle.startAttack();
        if (battle.mode == 0) {
            battle.mode = 1;
        }

        battle.clearInput();
        gameCanvas.pendingLayer = roomScreen;
        gameCanvas.activeScreen = roomScreen;
        roomScreen.showPage(mask);
        gameCanvas.requestSuspend();
    }

    /**
     * Undoes openRoom: mode 1 returns to 0, endAttack runs unless battle is in mode 3, and the
     * pending layer is removed.
     */
    public static void closeBattleScreen() {
        if((battle.mode == 1)) {
            battle.mode = 0;
        }

        if(battle.mode != 3) {
            battle.endAttack();
        }

        gameCanvas.pendingLayer = null;
        gameCanvas.requestSuspend();
    }

    /**
     * Downloads the map in numbered sections, each sent as a 1200000 request with a section
     * number, and returns false after printing any exception. Section 1 resets the player stats
     * and section 10 names the cache record and its checksum. Sections 2 to 6 are map blocks that
     * may come from the cache; then come 8 (only when cached), 17, 7 and 9, and 12 finishes before
     * the splash loads. The order matters because each reply is parsed straight from input.
     */
    private static boolean loadMapFromServer() {
        try {
            long bytesBefore = bytesReceived;
            sendTwoInts(1200000, 1);
            int stepIndex = input.readInt();
            int rank = input.readInt();
            int stepCount = input.readInt();
            battle.reset(stepIndex, rank);
            battle.load(input);
            Flags.refreshBattle();
            battle.stepCount = stepCount;
            int serverTime = loadServerTime();
            Flags.mapLoaded = false;
            // A saved marker of 701 with stepCount 7 means attackCell stopped between its two
            // writes; mapLoaded is set and the marker is reset to 700.
            if(battle.stepCount == serverTime / 100 && serverTime % 100 > 0) {
                Flags.mapLoaded = true;
                saveServerTime(stepCount * 100);
            }

            progressScreen.progress = 10;
            sendTwoInts(1200000, 10);
            String recName = input.readUTF();
            int checksum = input.readInt();
            boolean writeCache = false;
            boolean cached = false;
            String cacheName = "";
            Adler32 adler = new Adler32();
            adler.update(recName.getBytes());
            // Cache store names are this prefix plus "@" plus the server checksum, where the
            // prefix hashes the record name with Adler32.
            String prefix = "ll@" + String.valueOf(adler.getChecksum());
            String[] stores;
            // A store is kept when the number after its last '@' equals the current checksum;
            // every other store with this prefix is deleted, so at most the matching one survives.
            // With checksum 12345, a store ending in "@12345" is kept and one ending in "@777" is
            // removed.
            if((stores = CacheStore.listStores(prefix)) != null && stores.length > 0) {
                for(int i = 0; i < stores.length; ++i) {
                    int cs = Integer.parseInt(stores[i].substring(stores[i].lastIndexOf(64) + 1));
                    if(cs == checksum) {
                        cached = true;
                        cacheName = stores[i];
                    } else {
                        CacheStore.deleteStore(stores[i], true);
                    }
                }
            }

            long crc = 0L;
            if(cached) {
                // Index 4 is the last block the loop below writes; if it is missing, the store is
                // incomplete and is dropped.
                if(CacheStore.readRecord(cacheName, 4) == null) {
                    cached = false;
                    CacheStore.deleteStore(cacheName, true);
                } else {
                    // The integrity sum covers the blocks stored at indexes 1 and 3, skipping each
                    // record's first 4 bytes, which hold the reply code.
                    Adler32 recordSum = new Adler32();
                    byte[] record;
                    if((record = CacheStore.readRecord(cacheName, 1)) == null) {
                        cached = false;
                        CacheStore.deleteStore(cacheName, true);
                    } else {
                        recordSum.update(record, 4, record.length - 4);
                        if((record = CacheStore.readRecord(cacheName, 3)) == null) {
                            cached = false;
                            CacheStore.deleteStore(cacheName, true);
                        } else {
                            recordSum.update(record, 4, record.length - 4);
                            crc = recordSum.getChecksum();
                        }
                    }
                }
            }

            if(cached) {
                // Section 11 returns the server's long checksum for the cached data; on a mismatch
                // the blocks are downloaded instead.
                sendTwoInts(1200000, 11);
                if(crc != input.readLong()) {
                    cached = false;
                    System.out.println("Wrong crc, loading map from server");
                }
            }

            String storeName = prefix + "@" + checksum;
            // When the cache is not used, space for a new store is reserved. If that succeeds,
            // cacheWriting captures every block reply and each is written at indexes 0 to 4.
            cacheWriting = cached ? false : (writeCache = CacheStore.reserveSpace(storeName, 200000));

            // input is swapped to each cached record during the loop and must be restored
            // afterwards, so that later sections read from network replies.
            DataInputStream original = input;
            long cacheUsed = 0L;

            for(int blockIdx = 2; blockIdx <= 6; ++blockIdx) {
                if(!cached) {
                    sendTwoInts(1200000, blockIdx);
                } else {
                    byte[] record = CacheStore.readRecord(cacheName, blockIdx - 2);
                    cacheUsed += (long)record.length;
                    // A cached record is the raw reply, so its first int is the reply code that
                    // sendTwoInts would otherwise have consumed.
                    input = new DataInputStream(new ByteArrayInputStream(record));
                    input.readInt();
                }

                // Each block is passed numbered one lower than its section, so section 2 is block
                // 1; sections 8, 17 and 7 below follow the same rule.
                mapView.readBlock(input, font, blockIdx - 1);
                if(writeCache) {
                    CacheStore.writeRecord(storeName, cachedBytes, blockIdx - 2);
                }
            }

            input = original;
            cacheWriting = false;
            System.out.println("economy " + cacheUsed);

            if(cached) {
                // Section 8 is requested only on the cached path.
                for(int blockIdx = 8; blockIdx <= 8; ++blockIdx) {
                    sendTwoInts(1200000, blockIdx);
                    mapView.readBlock(input, font, blockIdx - 1);
                }
            }

            sendTwoInts(1200000, 17);
            mapView.readBlock(input, font, 16);
            sendTwoInts(1200000, 7);
            mapView.readBlock(input, font, 6);
            sendTwoInts(1200000, 9);
            // Section 9 carries, in this order, the player level and name, one ignored string, the
            // SMS number, the reconnect delay and a server message.
            playerLevel = input.readInt();
            playerName = input.readUTF();
            input.readUTF();
            smsNumber = input.readUTF();
            reconnectDelay = input.readInt();
            serverMessage = input.readUTF();
            System.out.println("from net " + (bytesReceived - bytesBefore));
            sendTwoInts(1200000, 12);
            gameCanvas.loadSplash();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a refresh request with 4100000, guarded by mainScreen.loading so further calls are
     * ignored until startGame clears the flag. The reply body is not parsed here.
     */
    public static void requestRefresh() {
        if(mainScreen.loading) {
            return;
        }
        mainScreen.loading = true;
        progressScreen.showLoadingSimple(false, true);
        progressScreen.setProgress(30);
        flushQueue();
        writeHeader(4100000);
        sendRequest();
        LoadingOverlay.dismissLoading();
    }

    /**
     * Starts a game session: request 1200000 with 0 must answer 1200001, then loadMapFromServer
     * pulls the map and the renderer scrolls to the view. A wrong reply or an exception returns
     * early, before the view and screens are reset.
     */
    public static void startGame() {
        progressScreen.showLoadingSimple(false, true);
        progressScreen.progress = 10;
        mainScreen.loading = false;
        pendingTime = 0L;
        startTime = System.currentTimeMillis();

        try {
            writeHeader(1200000);
            output.writeInt(0);
            sendRequest();
            if(input.readInt() != 1200001) {
                return;
            }
            if(!loadMapFromServer()) {
                return;
            }
        } catch(Exception e) {
            return;
        }

        progressScreen.progress = 100;
        battle.setView(viewRect, mapView);
        renderer.reset();
        renderer.scrollTo(viewRect, mapView, lands, decors);
        mainScreen.hideAll();
        gameCanvas.resetScreens();
        LoadingOverlay.dismissLoading();
        roomScreen.selectedIndex = -1;
        mainScreen.setFlags(true, true);
        mainScreen.showBubble(battle.startX, battle.startY, 2000);
    }

    /**
     * Applies a new screen size and saves it at once with saveState(3), then recreates the
     * off-screen buffer and lays out the battle settings. Map buffers are rebuilt and rescrolled
     * only when mapReady is set.
     */
    public static void resizeView(int width, int height) {
        screenHeight = height;
        screenWidth = width;
        saveState(3);
        viewRect.width = width;
        viewRect.height = height;
        Engine.createBuffer(viewRect.width, viewRect.height);
        roomScreen.reset();
        Settings.screenLayout.layout(viewRect, (byte) 3, (byte) 0, 0, 0, 1);
        if(mapReady) {
            renderer.initBuffers(viewRect);
            battle.setView(viewRect, mapView);
            renderer.reset();
            renderer.scrollTo(viewRect, mapView, lands, decors);
        }

    }

    /**
     * Stores the map scale and persists it along with the other settings.
     */
    public static void setDisplayMode(int mode) {
        mapScale = mode;
        saveState(3);
    }

    /**
     * Adds the name to the recent list unless an equal string is already there, then saves the
     * settings either way.
     */
    public static void addRecentName(String name) {
        boolean add = true;

        for(int i = 0; i < selectedNames.size(); ++i) {
            if(selectedNames.elementAt(i).equals(name)) {
                add = false;
                break;
            }
        }

        if(add) {
            selectedNames.addElement(name);
        }

        saveState(3);
    }

    /**
     * Writes the settings record in format 30008: port, screen size, map scale, nickname, saveId,
     * keepRecords and the recent names. The bytes are copied into a zero-filled 2048-byte array
     * and stored as record 1, replacing it if present. The serialized form must fit in 2048 bytes,
     * otherwise the copy throws and the save is dropped. Any error is ignored.
     */
    public static void saveState(int saveId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getStoreName(), true);
            ByteArrayOutputStream dos2 = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dos2);
            dos.writeInt(30008);
            dos.writeInt(serverIndex);
            dos.writeInt(screenWidth);
            dos.writeInt(screenHeight);
            dos.writeInt(mapScale);
            dos.writeUTF(playerNick);
            // loadState reads this slot back into storeVersion, which loadSession compares with 3.
            dos.writeInt(saveId);
            dos.writeBoolean(keepRecords);
            dos.writeInt(selectedNames.size());

            for(int out = 0; out < selectedNames.size(); ++out) {
                dos.writeUTF((String)selectedNames.elementAt(out));
            }

            dos.flush();
            byte[] padded;
            byte[] data = dos2.toByteArray();
            padded = new byte[2048];

            int i;
            for(i = 0; i < data.length; ++i) {
                padded[i] = data[i];
            }

            if(rs.getNumRecords() >= 1) {
                rs.setRecord(1, padded, 0, padded.length);
            } else {
                rs.addRecord(padded, 0, padded.length);
            }

            dos.close();
            dos2.close();
            rs.closeRecordStore();
        } catch(Exception e) {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(Exception ex) {
                    ;
                }
            }
        }

    }

    /**
     * All persistent data shares one record store under this name.
     */
    private static String getStoreName() {
        return "FeastOfWar";
    }

    /**
     * Keeps the step marker as a 4-byte record 2, replacing it when at least two records exist and
     * appending it otherwise.
     */
    private static void saveServerTime(int stepCount) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getStoreName(), true);
            ByteArrayOutputStream dos2 = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(dos2);
            dos.writeInt(stepCount);
            dos.flush();
            byte[] data = dos2.toByteArray();
            if(rs.getNumRecords() >= 2) {
                rs.setRecord(2, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            dos2.close();
            rs.closeRecordStore();
        } catch(Exception e) {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(Exception ex) {
                    ;
                }
            }
        }

    }

    /**
     * Reads record 2 as an int. It returns 0 when the store has fewer than two records, when the
     * record is empty or when reading fails.
     */
    private static int loadServerTime() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getStoreName(), true);
            if(rs.getNumRecords() >= 2) {
                byte[] record;
                if((record = rs.getRecord(2)).length > 0) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                    int value = dis.readInt();
                    rs.closeRecordStore();
                    return value;
                }

                rs.closeRecordStore();
            } else {
                rs.closeRecordStore();
            }
        } catch(Exception e) {
            e.printStackTrace();
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(Exception ex) {
                    ;
                }
            }
        }

        return 0;
    }

    /**
     * Restores settings from record 1. A store offering less than 512000 bytes in total disables
     * caching. Format 30008 restores everything, including the recent names. Older formats 30007
     * down to 30003 restore fewer fields and, like an unknown format, cause all records above 1 to
     * be removed. The settings are then rewritten in the current format with saveId 2; an empty or
     * missing record only triggers that rewrite.
     */
    private static void loadState() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getStoreName(), true);
            if(rs.getSize() + rs.getSizeAvailable() < 512000) {
                cacheEnabled = false;
            }

            // Default for when there is no record or an older format leaves the field unread; any
            // value other than 3 makes loadSession download everything.
            storeVersion = 1;
            if(rs.getNumRecords() >= 1) {
                byte[] record;
                if((record = rs.getRecord(1)).length <= 0) {
                    rs.closeRecordStore();
                    saveState(2);
                    return;
                }

                ByteArrayInputStream where = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(where);
                int format = dis.readInt();
                keepRecords = true;
                boolean needClean = false;
                int code = 0;
                if(format == 30008) {
                    serverIndex = dis.readInt();
                    screenWidth = dis.readInt();
                    screenHeight = dis.readInt();
                    mapScale = dis.readInt();
                    playerNick = dis.readUTF();
                    storeVersion = dis.readInt();
                    keepRecords = dis.readBoolean();
                    int in = dis.readInt();

                    for(code = 0; code < in; ++code) {
                        selectedNames.addElement(dis.readUTF());
                    }
                } else {
                    if(format == 30007) {
                        needClean = true;
                        serverIndex = dis.readInt();
                        screenWidth = dis.readInt();
                        screenHeight = dis.readInt();
                        mapScale = dis.readInt();
                        playerNick = dis.readUTF();
                        storeVersion = dis.readInt();
                        keepRecords = dis.readBoolean();
                    } else if(format == 30006) {
                        needClean = true;
                        screenWidth = dis.readInt();
                        screenHeight = dis.readInt();
                        mapScale = dis.readInt();
                        playerNick = dis.readUTF();
                        storeVersion = dis.readInt();
                        keepRecords = dis.readBoolean();
                    } else if(format == 30005) {
                        needClean = true;
                        screenWidth = dis.readInt();
                        screenHeight = dis.readInt();
                        mapScale = dis.readInt();
                        playerNick = dis.readUTF();
                        storeVersion = dis.readInt();
                    } else if(format == 30004) {
                        needClean = true;
                        screenWidth = dis.readInt();
                        screenHeight = dis.readInt();
                        playerNick = dis.readUTF();
                        storeVersion = dis.readInt();
                    } else if(format == 30003) {
                        needClean = true;
                        screenWidth = dis.readInt();
                        screenHeight = dis.readInt();
                        playerNick = dis.readUTF();
                    } else {
                        needClean = true;
                    }
                }

                dis.close();
                where.close();
                if(needClean) {
                    // Deletes from the highest id down to 2, keeping the settings record.
                    for(format = rs.getNumRecords(); format > 1; --format) {
                        rs.deleteRecord(format);
                    }
                }

                rs.closeRecordStore();
                saveState(2);
            } else {
                rs.closeRecordStore();
                saveState(2);
            }
        } catch(Exception e) {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch(Exception ex) {
                    ;
                }
            }
        }

    }

    /**
     * Opens record id, skips its first int (the reply code saved with the raw reply) and returns a
     * stream over the remaining bytes, or null when the store has fewer records than id. The store
     * is closed before returning; the stream reads from the byte array already fetched.
     */
    private static DataInputStream openRecord(int id) throws Exception {
        recordStore = RecordStore.openRecordStore(getStoreName(), true);
        if(recordStore.getNumRecords() >= id) {
            byte[] buf = recordStore.getRecord(id);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            dis.readInt();
            recordStore.closeRecordStore();
            return dis;
        } else {
            recordStore.closeRecordStore();
            return null;
        }
    }

    /**
     * Replaces record id when the store already holds that many records, otherwise appends the
     * data as a new record.
     */
    private static void writeRecord(int id, byte[] data) throws Exception {
        recordStore = RecordStore.openRecordStore(getStoreName(), true);
        if(recordStore.getNumRecords() >= id) {
            recordStore.setRecord(id, data, 0, data.length);
        } else {
            recordStore.addRecord(data, 0, data.length);
        }

        recordStore.closeRecordStore();
    }

    /**
     * Nested length-prefixed arrays from input: a count, then that many matrices, each of which is
     * a count followed by int arrays.
     */
    private static int[][][] readTripleArray() throws Exception {
        int[][][] arr = new int[input.readInt()][][];

        for(int i = 0; i < arr.length; ++i) {
            arr[i] = readMatrix();
        }

        return arr;
    }

    private static int[][] readMatrix() throws Exception {
        int[][] arr = new int[input.readInt()][];

        for(int i = 0; i < arr.length; ++i) {
            arr[i] = readIntArray();
        }

        return arr;
    }

    /**
     * Reads a count followed by that many ints, so the ints 2, 5, 9 give {5, 9}.
     */
    private static int[] readIntArray() throws Exception {
        int[] arr = new int[input.readInt()];

        for(int i = 0; i < arr.length; ++i) {
            arr[i] = input.readInt();
        }

        return arr;
    }

    /**
     * Parses the game parameter reply in a fixed field order, storing values here and in Scenario,
     * Settings, BattleUnit, PathFinder, PatrolMob, PlayerStats and BattleState. Reads whose result
     * is dropped keep the stream aligned past fields the client does not keep. Any failure stops
     * parsing silently, leaving the remaining fields at their previous values.
     */
    private static void loadParams() {
        try {
            mapIds = readIntArray();
            mapName = input.readUTF();
            input.readBoolean();
            input.readUTF();
            input.readUTF();
            input.readUTF();
            mapNames = new String[input.readInt()];

            for(int idx = 0; idx < mapNames.length; ++idx) {
                mapNames[idx] = input.readUTF();
            }

            // The name and hint tables for level group 19 each hold one entry more than mapNames.
            BattleState.levelNames[19] = new String[mapNames.length + 1];

            for(int idx = 0; idx < mapNames.length + 1; ++idx) {
                BattleState.levelNames[19][idx] = input.readUTF();
            }

            BattleState.levelHints[19] = new String[mapNames.length + 1];

            for(int idx = 0; idx < mapNames.length + 1; ++idx) {
                BattleState.levelHints[19][idx] = input.readUTF();
            }

            mapVersion = input.readInt();
            Scenario.startCol = input.readInt();
            Scenario.startRow = input.readInt();
            input.readInt();
            Scenario.mapWidth = input.readInt();
            Scenario.spawnGrid = readMatrix();
            Settings.spawnPoint = new int[2];
            Settings.spawnPoint[0] = input.readInt();
            Settings.spawnPoint[1] = input.readInt();
            BattleUnit.cellWidth = input.readInt();
            BattleUnit.cellHeight = input.readInt();
            input.readInt();
            BattleUnit.unitHp = input.readInt();
            BattleUnit.unitArmor = input.readInt();
            BattleUnit.unitAttack = input.readInt();
            BattleUnit.unitDefense = input.readInt();
            BattleUnit.unitSpeed = input.readInt();
            BattleUnit.unitCost = input.readInt();
            PathFinder.height = input.readInt();
            PathFinder.width = input.readInt();
            PathFinder.offsetX = input.readInt();
            PathFinder.offsetY = input.readInt();
            input.readInt();
            PathFinder.scratch = readIntArray();
            PathFinder.scratchGrid = readMatrix();
            PatrolMob.patrolSpeed = input.readInt();
            PatrolMob.patrolDelay = input.readInt();
            PatrolMob.patrolRange = input.readInt();
            PatrolMob.pathRoutes = readTripleArray();
            input.readInt();
            PlayerStats.globalTickA = input.readInt();
            PlayerStats.globalTickB = input.readInt();
            commandLimit = input.readInt();
            timeoutSec = input.readInt();
            input.readInt();
            retryCount = input.readInt();
            connectTimeout = input.readInt();
            maxRetries = input.readInt();
            reconnectDelay = input.readInt();
            input.readInt();
            serverDate = input.readUTF();
            minDiff = input.readInt();
            maxDiff = input.readInt();
            gridW = input.readInt();
            Scenario.maxTurns = input.readInt();
            rewardTime = input.readInt();
            input.readUTF();
            input.readUTF();
            debuffLimit = input.readInt();
            buffLimit = input.readInt();
            tickRate = input.readInt();
            damageBase = input.readInt();
            hpMax = input.readInt();
            cacheLimit = input.readInt();
            regenRate = input.readInt();
            moraleRate = input.readInt();
            luckRate = input.readInt();
            experienceRate = input.readInt();
            bonusRate = input.readInt();
            maxSpeed = input.readInt();
            hudRefresh = input.readInt();
            hudStep = input.readInt();
            minLevel = input.readInt();
            mergeCount = input.readInt();
            splitCount = input.readInt();
            rageLimit = input.readInt();
            tier1Count = input.readInt();
            tier2Count = input.readInt();
            spawnTicks = input.readInt();
            moveRange = input.readInt();
            input.readInt();
            input.readInt();
            shieldRows = input.readInt();
            armyLimit = input.readInt();
            shieldCols = input.readInt();
            queueLimit = input.readInt();
            startLevel = input.readInt();
            prevCount = input.readInt();
            longTimeout = input.readInt();
            levelCosts = new int[input.readInt()];

            for(int idx = 0; idx < levelCosts.length; ++idx) {
                levelCosts[idx] = input.readInt();
            }

            bonusStep = input.readInt();
            maxSlots = input.readInt();
            swapCount = input.readInt();
            attackRange = input.readInt();
            pauseTicks = input.readInt();
            maxMemory = input.readInt();
            maxItems = input.readInt();
            itemPrices = new int[input.readInt()];

            for(int idx = 0; idx < itemPrices.length; ++idx) {
                itemPrices[idx] = input.readInt();
            }

            itemCosts = new int[input.readInt()];

            for(int idx = 0; idx < itemCosts.length; ++idx) {
                itemCosts[idx] = input.readInt();
            }

            versionCode = input.readInt();
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Loads five asset groups in order: lands, decorations, characters, heads and bodies. With
     * fromCache, each group's stream comes from records 7 to 11; otherwise it is fetched with
     * request 1000000 and subtypes 4 to 8, and the raw reply is stored in the matching record when
     * caching is on. Each list is a count followed by entries, and every entry except a character
     * is preceded by an int that is skipped. A failure is reported with a dialog.
     */
    private static void loadAssets(boolean fromCache) {
        try {
            progressScreen.setMessage("Получение\rземель");
            if(fromCache) {
                // loadSession reaches the fromCache path only when caching is enabled, so this
                // check always holds there.
                if(cacheEnabled) {
                    input = openRecord(7);
                }
            } else {
                sendTwoInts(1000000, 4);
                if(cacheEnabled) {
                    writeRecord(7, cachedBytes);
                }
            }

            progressScreen.setMessage("Земли\rполучены");
            lands = new SpriteSheet[input.readInt()];

            for(int idx = 0; idx < lands.length; ++idx) {
                progressScreen.setMessage("Земля\r" + idx + "/" + lands.length);
                input.readInt();
                lands[idx] = new SpriteSheet(input, idx);
            }

            progressScreen.setMessage("Получение\rдекораций");
            if(fromCache) {
                if(cacheEnabled) {
                    input = openRecord(8);
                }
            } else {
                sendTwoInts(1000000, 5);
                if(cacheEnabled) {
                    writeRecord(8, cachedBytes);
                }
            }

            progressScreen.setMessage("Декорации\rполучены");
            decors = new ImageEntry[input.readInt()];

            for(int idx = 0; idx < decors.length; ++idx) {
                progressScreen.setMessage("Декорация\r" + idx + "/" + decors.length);
                input.readInt();
                decors[idx] = new ImageEntry(input, idx);
            }

            progressScreen.setMessage("Получение\rперсонажей");
            if(fromCache) {
                if(cacheEnabled) {
                    input = openRecord(9);
                }
            } else {
                sendTwoInts(1000000, 6);
                if(cacheEnabled) {
                    writeRecord(9, cachedBytes);
                }
            }

            progressScreen.setMessage("Персонажи\rполучены");
            characters = new LevelData[input.readInt()];

            for(int idx = 0; idx < characters.length; ++idx) {
                progressScreen.setMessage("Персонаж\r" + idx + "/" + characters.length);
                characters[idx] = new LevelData(input);
            }

            progressScreen.setMessage("Получение\rголов");
            if(fromCache) {
                if(cacheEnabled) {
                    input = openRecord(10);
                }
            } else {
                sendTwoInts(1000000, 7);
                if(cacheEnabled) {
                    writeRecord(10, cachedBytes);
                }
            }

            progressScreen.setMessage("Головы\rполучены");
            heads = new ImagePair[input.readInt()];

            for(int idx = 0; idx < heads.length; ++idx) {
                progressScreen.setMessage("Голова\r" + idx + "/" + heads.length);
                input.readInt();
                heads[idx] = new ImagePair(input, idx);
            }

            progressScreen.setMessage("Получение\rтел");
            if(fromCache) {
                if(cacheEnabled) {
                    input = openRecord(11);
                }
            } else {
                sendTwoInts(1000000, 8);
                if(cacheEnabled) {
                    writeRecord(11, cachedBytes);
                }
            }

            progressScreen.setMessage("Тела\rполучены");
            bodies = new SpriteFrame[input.readInt()];

            for(int idx = 0; idx < bodies.length; ++idx) {
                progressScreen.setMessage("Тело\r" + idx + "/" + bodies.length);
                input.readInt();
                bodies[idx] = new SpriteFrame(input, idx);
            }
        } catch(Exception e) {
            logError("ERROR in loadSomeData " + fromCache + " " + e.toString(), true, true);
        }

    }

    /**
     * Identifies the data version and loads game data either from the network or from cached
     * records. With caching on, the server id from request 10 is compared with the id in record 3
     * and then stored back; a match skips the download unless storeVersion differs from 3. The
     * download path fetches skills, units with sprites, parameters and assets, storing each raw
     * reply in records 4 to 11 while cacheWriting captures them. The cached path points input at
     * those records in the same order, then restores the network stream and sends request 11.
     */
    private static void loadSession() throws Exception {
        boolean needLoad = true;
        progressScreen.setMessage("Идентификация");
        int storedId;
        DataInputStream reqs;
        if(cacheEnabled) {
            storedId = -1;
            if((reqs = openRecord(3)) != null) {
                storedId = reqs.readInt();
            }

            // cacheWriting makes sendRequest keep the identification reply, so it can be written
            // to record 3 unchanged.
            cacheWriting = true;
            sendTwoInts(1000000, 10);
            // storedId stays -1 when record 3 is missing, and the server id must match it exactly
            // to skip the download.
            if(input.readInt() == storedId) {
                needLoad = false;
            }

            writeRecord(3, cachedBytes);
            cacheWriting = false;
        }

        progressScreen.setMessage("Шрифты");
        // The picture font is fetched from the network on both paths.
        sendTwoInts(1000000, 13);
        pictureSet = new BitmapFont(input, 7);
        if(storeVersion != 3) {
            needLoad = true;
        }

        progressScreen.progress = 70;
        if(needLoad) {
            if(cacheEnabled) {
                cacheWriting = true;
            }

            progressScreen.setMessage("Получение\rнавыков");
            writeHeader(1000000);
            output.writeInt(1);
            output.writeUTF("lastlimit053");
            sendRequest();
            input.readInt();
            if(cacheEnabled) {
                writeRecord(4, cachedBytes);
            }

            progressScreen.setMessage("Навыки\rполучены");
            SkillTable.loadAll();
            progressScreen.progress = 75;
            progressScreen.setMessage("Получение\rсуществ");
            sendTwoInts(1000000, 2);
            if(cacheEnabled) {
                writeRecord(5, cachedBytes);
            }

            progressScreen.setMessage("Существа\rполучены");
            Unit.loadUnits();
            readSprites(input);
            readSpriteSets(input);
            progressScreen.progress = 80;
            progressScreen.setMessage("Получение\rпараметров");
            sendTwoInts(1000000, 3);
            if(cacheEnabled) {
                writeRecord(6, cachedBytes);
            }

            progressScreen.setMessage("Загрузка\rпараметров");
            loadParams();
            progressScreen.progress = 85;
            loadAssets(false);
            progressScreen.progress = 95;
            cachedBytes = null;
            cacheWriting = false;
        } else {
            progressScreen.setMessage("Получение\rнавыков");
            // The network stream is parked in reqs while input reads from records, and it is put
            // back before request 11.
            reqs = input;
            input = openRecord(4);
            SkillTable.loadAll();
            progressScreen.setMessage("Получение\rсуществ");
            input = openRecord(5);
            Unit.loadUnits();
            readSprites(input);
            readSpriteSets(input);
            progressScreen.setMessage("Получение\rпараметров");
            input = openRecord(6);
            loadParams();
            loadAssets(true);
            input = reqs;
            sendTwoInts(1000000, 11);
        }

        progressScreen.setMessage("Данные\rполучены");
    }

    /**
     * Creates the canvas and splash screen, clamps the canvas size to 116..320 in both directions,
     * and loads saved settings, which may replace the screen size. The saved size is clamped the
     * same way, and success becomes false when it exceeds the canvas: a 240x320 canvas with a
     * saved 320x320 size returns false, while the view still takes 320x320. The font and
     * off-screen buffer follow.
     */
    public static boolean initCanvas() {
        boolean success = true;
        gameCanvas = new Screen();
        splashScreen = new SplashScreen();
        // Default map scale, overwritten by loadState when the saved format includes one.
        mapScale = 8;
        canvasWidth = gameCanvas.getWidth();
        canvasHeight = gameCanvas.getHeight();
        if(canvasWidth < 116) {
            canvasWidth = 116;
        }

        if(canvasWidth > 320) {
            canvasWidth = 320;
        }

        if(canvasHeight < 116) {
            canvasHeight = 116;
        }

        if(canvasHeight > 320) {
            canvasHeight = 320;
        }

        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        viewRect.width = screenWidth;
        viewRect.height = screenHeight;
        loadState();
        if(screenWidth < 116) {
            screenWidth = 116;
        }

        if(screenWidth > 320) {
            screenWidth = 320;
        }

        if(screenHeight < 116) {
            screenHeight = 116;
        }

        if(screenHeight > 320) {
            screenHeight = 320;
        }

        if(viewRect.width < screenWidth || viewRect.height < screenHeight) {
            success = false;
        }

        viewRect.width = screenWidth;
        viewRect.height = screenHeight;
        font = new BitmapFont("/Data/All/Font2.png", "/Data/All/Font2.bin", 7);
        Engine.createBuffer(viewRect.width, viewRect.height);
        splashScreen.loadImages();
        return success;
    }

    // each byte of the length header is stored shifted by -128
    private static boolean writeLength(int value) {
        // Bytes go out least significant first: 300 becomes 44, 1, 0, 0, each minus 128, so -84,
        // -127, -128, -128.
        intBuffer[0] = (byte)((value >> 0 & 255) - 128);
        intBuffer[1] = (byte)((value >> 8 & 255) - 128);
        intBuffer[2] = (byte)((value >> 16 & 255) - 128);
        intBuffer[3] = (byte)((value >> 24 & 255) - 128);

        try {
            outputStream.write(intBuffer);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Reads the 4-byte reply length and undoes the -128 shift, so -84, -127, -128, -128 gives back
     * 300. Each read that yields data resets the timer. After every 100 reads that return -1, it
     * checks whether 100 seconds have passed since the last data and returns -1 if so. An
     * exception is reported with a dialog and also returns -1.
     */
    private static int readLength() {
        try {
            int readBytes = 0;
            long readStartTime = System.currentTimeMillis();
            int attempts = 0;

            while(readBytes < 4) {
                int currentRead;
                if((currentRead = inputStream.read(readBuffer, readBytes, 4 - readBytes)) > -1) {
                    readStartTime = System.currentTimeMillis();
                    readBytes += currentRead;
                } else if(++attempts >= 100) {
                    attempts = 0;
                    if(System.currentTimeMillis() - readStartTime >= 100000L) {
                        return -1;
                    }
                }

                Thread.yield();
            }
        } catch(Exception e) {
            logError("ERROR in read int is " + e.toString(), true, true);
            return -1;
        }

        return readBuffer[0] + 128 << 0 | readBuffer[1] + 128 << 8 | readBuffer[2] + 128 << 16 | readBuffer[3] + 128 << 24;
    }

    /**
     * Writes the request id as the first int of the request; failures are reported with a dialog
     * instead of being thrown.
     */
    public static void writeHeader(int sessionId) {
        try {
            output.writeInt(sessionId);
        } catch(Exception e) {
            logError("ERROR in WriteSessionID is " + e.toString(), true, true);
        }

    }

    /**
     * Performs one request and reply exchange. The buffered request is sent behind its length
     * header and the buffer is replaced by a new one. The reply length must be between 1 and
     * 500000; the whole reply is then read and becomes the new input. Any failure shows the
     * lost-connection dialog and returns false, in which case input still holds the previous
     * reply.
     */
    public static boolean sendRequest() {
        boolean ok = true;
        int length = -10000;

        try {
            bytesSent += (long)(outBuffer.size() + 4);
            if(!writeLength(outBuffer.size())) {
                ok = false;
            } else {
                length = -11000;
                byte[] data = outBuffer.toByteArray();
                outBuffer.reset();
                outputStream.write(data, 0, data.length);
                outputStream.flush();
                outBuffer.close();
                output.close();
                outBuffer = null;
                output = null;
                outBuffer = new ByteArrayOutputStream();
                output = new DataOutputStream(outBuffer);
                // The sentinels -10000, -11000 and -12000 record how far the exchange got, and the
                // value ends up in the failure report.
                if((length = readLength()) < 1) {
                    ok = false;
                } else if(length > 500000) {
                    ok = false;
                } else {
                    bytesReceived += (long)(length + 4);
                    byte[] reply = new byte[length];
                    int read = 0;
                    long lastReadTime = System.currentTimeMillis();
                    int wait = 0;

                    while(read < length) {
                        int r;
                        if((r = inputStream.read(reply, read, length - read)) > -1) {
                            lastReadTime = System.currentTimeMillis();
                            read += r;
                        } else if(++wait >= 100) {
                            wait = 0;
                            if(System.currentTimeMillis() - lastReadTime >= 100000L) {
                                length = -12000;
                                ok = false;
                                logError("TIMEOUT!!!!!!!", true, false);
                                break;
                            }
                        }

                        Thread.yield();
                    }

                    if(ok) {
                        // With cacheWriting on, the raw reply array, including its leading reply
                        // code, is kept for the caller to store.
                        if(cacheWriting) {
                            cachedBytes = null;
                            cachedBytes = reply;
                        }

                        if(inBuffer != null) {
                            inBuffer.close();
                        }

                        if(input != null) {
                            input.close();
                        }

                        inBuffer = null;
                        input = null;
                        inBuffer = new ByteArrayInputStream(reply);
                        input = new DataInputStream(inBuffer);
                    }
                }
            }
        } catch(Exception e) {
            ok = false;
            logError("ERROR in SendRequest is " + e.toString(), true, false);
        }

        if(!ok) {
            logError("BAD in SendRequest is " + length, true, false);
            showError("Соединение с сервером потеряно. Перезапустите игру.");
        }

        return ok;
    }

    /**
     * Abandons the current screen and shows an error page over menuScreen. The loading state is
     * cleared, the chat is hidden if the canvas is frozen, and roomScreen is set up as page 14
     * with code 21, back and close enabled, and the message text.
     */
    public static void showError(String error) {
        Flags.pendingLoad = false;
        LoadingOverlay.dismissLoading();
        if(gameCanvas.frozen) {
            ChatScreen.hideChat();
        }

        gameCanvas.resetScreens();
        gameCanvas.nextScreen = menuScreen;
        gameCanvas.nextLayer = roomScreen;
        gameCanvas.nextHandler = roomScreen;
        roomScreen.errorCode = 21;
        roomScreen.showBack = true;
        roomScreen.showClose = true;
        roomScreen.okLabel = "Ок";
        roomScreen.errorText = error;
        roomScreen.showPage(14);
        gameCanvas.requestTransition();
    }

    /**
     * Optionally sends the message over a separate socket, prefixed with the nickname and the
     * client version tag, and then optionally shows it with showError. Failures to send the report
     * are ignored, so logging never throws.
     */
    public static void logError(String error, boolean sendReport, boolean showDialog) {
        String s = error;

        StreamConnection conn = null;
        DataOutputStream dos = null;
        try {
            if(sendReport) {
                conn = (StreamConnection)Connector.open("socket://game.server.example:54000");
                dos = ((OutputConnection)conn).openDataOutputStream();
                dos.writeUTF(playerNick + " || " + "lastlimit053" + " || " + s + "");
                dos.flush();
                dos.close();
                conn.close();
            }
        } catch(Exception e) {
            if(dos != null) {
                try {
                    dos.close();
                } catch(IOException ex) {
                    ;
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(IOException ex) {
                    ;
                }
            }
        }

        if(showDialog) {
            showError(error);
        }

    }

    private static void pauseShort() {
        try {
            Thread.sleep(10L);
        } catch(Exception e) {
            ;
        }

        Thread.yield();
    }

    /**
     * Picks the server port. With no saved port it starts from the first entry in PORTS. If that
     * port fails to connect (code 1), every port is scanned; the first that connects is saved and
     * 4 is returned so the user restarts, and if all fail an error is shown and 1 is returned.
     * Otherwise the code from tryPort is passed on: 3 for an accepted handshake and 2 for a
     * rejected version.
     */
    private static int connectServer() {
        boolean needScan = false;
        int code = 0;

        try {
            // A fresh request buffer is needed before tryPort writes the handshake.
            outBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(outBuffer);
            if(serverIndex == -1) {
                serverIndex = PORTS[0];
            }

            if(serverIndex != -1) {
                if((code = tryPort(serverIndex)) == 1) {
                    serverIndex = -1;
                    needScan = true;
                }
            } else {
                needScan = true;
            }

            if(needScan) {
                for(int i = 0; i < PORTS.length; ++i) {
                    if((code = tryPort(PORTS[i])) != 1) {
                        serverIndex = PORTS[i];
                        saveState(2);
                        return 4;
                    }
                }

                showError("Не удалось выполнить соединение");
                return code;
            }

            return code;
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * Connects to one port on a worker thread, polling every second for up to 30 seconds until the
     * worker connects or gives up. On connection it opens the raw streams, sends handshake 8000000
     * with the client version tag, and maps reply 1 to 3 and any other reply to 2. No connection,
     * or a failure before the reply is read, returns 1.
     */
    private static int tryPort(int port) {
        int resultCode = 1;

        try {
            progressScreen.setMessage("Соединение\rна порт " + port);
            GameCore.PortConnector worker = new GameCore.PortConnector(port);
            Thread t = new Thread(worker);
            long connectStart = System.currentTimeMillis();
            t.start();

            while(System.currentTimeMillis() - connectStart < 30000L && !worker.connected && worker.running) {
                Thread.sleep(1000L);
            }

            if(!worker.connected) {
                return resultCode;
            }

            outputStream = ((OutputConnection)connection).openOutputStream();
            inputStream = ((InputConnection)connection).openInputStream();
            int val;
            output.writeInt(8000000);
            output.writeUTF("lastlimit053");
            sendRequest();
            val = input.readInt();
            resultCode = val == 1 ? 3 : 2;
            lastPingTime = System.currentTimeMillis();
        } catch(Exception e) {
            ;
        }

        return resultCode;
    }

    /**
     * Second startup stage after initCanvas. It builds the map buffers and room screen, loads
     * frames, fonts, UI images, cursors and animations from the JAR, reads three application
     * properties, and then connects. Only on connection code 3 are the main and battle screens
     * created, the game data loaded and the player stats object built. The other codes show an
     * error page, with code 2 also setting oldVersion. Any exception is reported with a dialog.
     */
    public static void loadCanvasFrames() {
        renderer.initBuffers(viewRect);
        roomScreen = new BattleState();

        try {
            ramkaImage = Image.createImage("/Data/All/FullRamka(7x1).png");
            ramkaFrame = ramkaImage;
            dotImage = Image.createImage("/Data/All/Dot.png");
            bonesImage = Image.createImage("/Data/All/GrindBones.png");
        } catch(Exception e) {
            ;
        }

        progressScreen = new LoadingOverlay();
        progressScreen.showLoadingSimple(false, true);
        progressScreen.progress = 10;

        try {
            BorderedPanel.loadBorderImages();
            progressScreen.progress = 20;
            progressScreen.setMessage("Шрифт");
            digitRedFont = new BitmapFont("/Data/All/DigitRed.png", "/Data/All/DigitColor.bin", 7);
            digitGreenFont = new BitmapFont("/Data/All/DigitGreen.png", "/Data/All/DigitColor.bin", 7);
            resourceLoader = new DigitFont("/Data/All/");
            BattleUnit.fontRenderer = resourceLoader;
            BattleUnit.labelFont = font;
            BattleUnit.greenDigits = digitGreenFont;
            BattleUnit.redDigits = digitRedFont;
            progressScreen.progress = 30;
            progressScreen.setMessage("Рисунки\rиз клиента");
            uiImages = new Image[42];
            cursorImages = new Image[9];

            try {
                String path = "/Data/All/";
                uiImages[0] = Image.createImage(path + "s_up.png");
                uiImages[1] = Image.createImage(path + "s_down.png");
                uiImages[2] = Image.createImage(path + "s_point.png");
                uiImages[3] = Image.createImage(path + "chRam.png");
                uiImages[4] = Image.createImage(path + "Clock.png");
                uiImages[5] = Image.createImage(path + "lifeBar.png");
                uiImages[6] = Image.createImage(path + "chelovek.png");
                // Slots 7 to 9 reuse the up-arrow image.
                uiImages[7] = uiImages[0];
                uiImages[8] = uiImages[0];
                uiImages[9] = uiImages[0];
                uiImages[10] = Image.createImage(path + "FriendsCover.png");
                uiImages[11] = Image.createImage(path + "EnemysCover.png");
                uiImages[12] = Image.createImage(path + "MyCover.png");
                uiImages[13] = Image.createImage(path + "ch_stop.png");
                uiImages[14] = Image.createImage(path + "cht_cloud.png");
                uiImages[15] = Image.createImage(path + "str_head.png");
                uiImages[16] = Image.createImage(path + "swords2.png");
                uiImages[17] = Image.createImage(path + "d1.png");
                uiImages[18] = Image.createImage(path + "d2.png");
                uiImages[19] = Image.createImage(path + "d3.png");
                uiImages[20] = Image.createImage(path + "swords3.png");
                uiImages[21] = Image.createImage(path + "post1.png");
                uiImages[22] = Image.createImage(path + "aspFire1.png");
                uiImages[23] = Image.createImage(path + "aspFire2.png");
                uiImages[24] = Image.createImage(path + "aspFire3.png");
                uiImages[25] = Image.createImage(path + "aspIce1.png");
                uiImages[26] = Image.createImage(path + "aspIce2.png");
                uiImages[27] = Image.createImage(path + "aspIce3.png");
                uiImages[29] = Image.createImage(path + "layerRage.png");
                uiImages[30] = Image.createImage(path + "orientFire.png");
                uiImages[31] = Image.createImage(path + "orientIce.png");
                uiImages[32] = Image.createImage(path + "orientNorm.png");
                uiImages[33] = Image.createImage(path + "post2.png");
                uiImages[34] = Image.createImage(path + "post3.png");
                uiImages[35] = Image.createImage(path + "n1.png");
                uiImages[36] = Image.createImage(path + "n2.png");
                uiImages[37] = Image.createImage(path + "n3.png");
                uiImages[38] = Image.createImage(path + "n4.png");
                uiImages[39] = Image.createImage(path + "n5.png");
                uiImages[40] = Image.createImage(path + "n6.png");
                uiImages[41] = Image.createImage(path + "CoverChoo.png");
                cursorImages[0] = Image.createImage(path + "Cursors/Fist.png");
                cursorImages[1] = Image.createImage(path + "Cursors/Hand.png");
                cursorImages[2] = Image.createImage(path + "Cursors/Sword.png");
                cursorImages[3] = Image.createImage(path + "Cursors/Walk.png");
                cursorImages[4] = Image.createImage(path + "Cursors/Jaw.png");
                cursorImages[5] = Image.createImage(path + "Cursors/NoWalk.png");
                cursorImages[6] = Image.createImage(path + "Cursors/Flag.png");
                cursorImages[7] = Image.createImage(path + "Cursors/Rage.png");
                cursorImages[8] = Image.createImage(path + "Cursors/Item.png");
            } catch (Exception ex) {}

            // These offsets centre an image the size of uiImages[12] on a point.
            offsetX = -uiImages[12].getWidth() / 2;
            offsetY = -uiImages[12].getHeight() / 2;
            progressScreen.progress = 40;
            progressScreen.setMessage("Анимации\rиз клиента");
            actionSprites = new FrameAnimation[animNames.length];
            animations = new FlagState[animNames.length];

            // Each animation uses the frame count and duration at the same index as its name.
            for(int i = 0; i < animNames.length; ++i) {
                actionSprites[i] = new FrameAnimation(animFrameCounts[i], animDurations[i], "/Data/All/" + animNames[i] + ".png");
                animations[i] = new FlagState(i);
                animations[i].reset();
            }

            progressScreen.progress = 50;
            Unit.loadImages();
            progressScreen.setMessage("Получение\rid");
            try {
                // A missing property, or a failure to read it, leaves an empty string.
                masterPlayer = midlet.getAppProperty("Master-Player");
                if(masterPlayer == null) {
                    masterPlayer = "";
                }
            } catch (Exception ex) {
                masterPlayer = "";
            }

            try {
                masterCompany = midlet.getAppProperty("Master-Company");
                if(masterCompany == null) {
                    masterCompany = "";
                }
            } catch (Exception ex) {
                masterCompany = "";
            }

            try {
                downloadUrl = midlet.getAppProperty("Download-Url");
                if(downloadUrl == null) {
                    downloadUrl = "";
                }
            } catch (Exception ex) {
                downloadUrl = "";
            }

            progressScreen.progress = 60;
            progressScreen.setMessage("Установка\rсоединения");
            int connectResult = connectServer();
            mapReady = false;
            menuScreen = new SplashScreen2();
            if(connectResult == 3) {
                mainScreen = new Flags();
                battleScreen = new Settings();
                progressScreen.setMessage("Данные с сервера");
                // Rewrites record 2 with its own value, which also creates the record when it is
                // absent, before data loading begins.
                saveServerTime(loadServerTime());
                loadSession();
                saveState(3);
                battle = new PlayerStats(240, 240, PlayerStats.globalTickB, PlayerStats.globalTickA, PlayerStats.globalTickA / 2, PlayerStats.globalTickB / 2 + 1);
            }

            progressScreen.progress = 100;
            LoadingOverlay.dismissLoading();
            if(connectResult == 3) {
                menuScreen.enter();
                roomScreen.open(1);
            } else if(connectResult == 2) {
                oldVersion = true;
                showError("Файл игры устарел. Нажми \"ок\"\nдля получения новой версии игры,\nили скачай её на\nwww.server.example");
            } else if(connectResult == 4) {
                showError("Сканирование открытых портов провайдера завершено. Пожалуйста, перезапустите приложение для оптимальной работы.");
            } else {
                showError("Нет с соединения с сервером. Подробности на \rwww.server.example");
            }
        } catch (Exception e) {
            logError("Exception in StartMIDlet " + e.toString(), true, true);
        }

    }

    /**
     * Draws the up arrow at the top and the down arrow at the bottom of a column at the right
     * edge, with the thumb in the track between them. The thumb sits at y + upH + (height - downH
     * - upH - barH) * scrollPos / maxScroll: with height 100, arrows 10 high, a thumb 8 high and
     * position 5 of 10, it lands at y + 46. No thumb is drawn when maxScroll is 0 or less.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int scrollPos, int maxScroll) {
        int upH = uiImages[0].getHeight();
        int downH = uiImages[1].getHeight();
        int barH = uiImages[2].getHeight();
        int barX = x + width - uiImages[0].getWidth();
        g.drawImage(uiImages[0], barX, y, 0);
        g.drawImage(uiImages[1], barX, y + height - downH, 0);
        if(maxScroll > 0) {
            g.drawImage(uiImages[2], barX, y + upH + (height - downH - upH - barH) * scrollPos / maxScroll, 0);
        }

    }

    /**
     * Sends 1300010 with the action and returns true only for reply 1300011; reply 1300012, any
     * other reply and errors all give false. lastReply keeps the raw code.
     */
    private static boolean checkState(int action) {
        boolean canStart = false;

        try {
            writeHeader(1300010);
            output.writeInt(action);
            sendRequest();
            lastReply = input.readInt();
            if(lastReply != 1300011 && lastReply != 1300012) {
                return false;
            }

            if(lastReply == 1300011) {
                canStart = true;
            } else if(lastReply == 1300012) {
                canStart = false;
            }
        } catch(Exception e) {
            ;
        }

        return canStart;
    }

    /**
     * Asks with 1300000 whether the location can be entered, sending its code and two coordinate
     * pairs. Reply 1300001 maps to 1 and 1300004 to 2, while 1300002, unknown replies and errors
     * map to 0; the raw code stays in lastReply.
     */
    private static int checkAction(String point, int startX, int startY, int endX, int endY) {
        int result = 0;

        try {
            writeHeader(1300000);
            output.writeUTF(point);
            output.writeInt(startX);
            output.writeInt(startY);
            output.writeInt(endX);
            output.writeInt(endY);
            sendRequest();
            lastReply = input.readInt();
            if(lastReply == 1300001) {
                result = 1;
            } else if(lastReply == 1300002) {
                result = 0;
            } else if(lastReply == 1300004) {
                result = 2;
            }
        } catch(Exception e) {
            ;
        }

        return result;
    }

    /**
     * Logs in with the saved nickname, clan, device info, fixed flags, the client version tag and
     * the recent names. Reply 1100001 skips one int, marks the player registered and returns 1.
     * Reply 1100002 returns the int the server sends, also reading a note when that int is 4. Any
     * other reply returns 0, and a communication error shows a dialog and returns 0.
     */
    public static int login() {
        chatOpen = false;
        int result = 0;

        try {
            progressScreen.showLoadingSimple(false, true);
            progressScreen.setProgress(10);
            writeHeader(1100000);
            output.writeUTF(playerNick);
            output.writeUTF(clanName);
            output.writeUTF(platformInfo());
            output.writeBoolean(false);
            output.writeUTF("lastlimit053");
            output.writeBoolean(true);
            output.writeInt(selectedNames.size());

            for(int i = 0; i < selectedNames.size(); ++i) {
                String name = (String)selectedNames.elementAt(i);
                output.writeUTF(name);
            }

            sendRequest();
            lastReply = input.readInt();
            if(lastReply != 1100001 && lastReply != 1100002) {
                return 0;
            }

            if(lastReply == 1100001) {
                result = 1;
                input.readInt();
                registered = true;
            } else if(lastReply == 1100002) {
                result = input.readInt();
                if(result == 4) {
                    serverNote = input.readUTF();
                }
            }
        } catch(Exception e) {
            showError("Ошибка связи. Перезапустите приложение и повторите попытку.");
        }

        LoadingOverlay.dismissLoading();
        return result;
    }

    /**
     * Registers a new player with nickname, clan, region, rank, device info, the version tag, the
     * two MIDlet properties and the recent names. Reply 1100011 returns 1; 1100012 replaces the
     * nickname with the one the server sends and returns 2; anything else returns 0.
     */
    public static int register() {
        chatOpen = false;
        int result = 0;

        try {
            progressScreen.showLoadingSimple(false, true);
            progressScreen.setProgress(10);
            writeHeader(1100010);
            output.writeUTF(playerNick);
            output.writeUTF(clanName);
            output.writeInt(0);
            output.writeInt(region);
            output.writeInt(playerRank);
            output.writeUTF(platformInfo());
            output.writeBoolean(false);
            output.writeUTF("lastlimit053");
            output.writeBoolean(true);
            output.writeUTF(masterPlayer);
            output.writeUTF(masterCompany);
            output.writeInt(selectedNames.size());

            for(int i = 0; i < selectedNames.size(); ++i) {
                String name = (String)selectedNames.elementAt(i);
                output.writeUTF(name);
            }

            sendRequest();
            lastReply = input.readInt();
            if(lastReply == 1100011) {
                result = 1;
            } else if(lastReply == 1100012) {
                playerNick = input.readUTF();
                result = 2;
            }
        } catch(Exception e) {
            showError("Ошибка связи. Перезапустите приложение и повторите попытку.");
        }

        LoadingOverlay.dismissLoading();
        return result;
    }

    /**
     * Sends a shop command numbered 104 to 109, indexing cmdIds with cmd minus 104, so 107 sends
     * 4404000. Commands 106 to 109 add the id of the entry under the room cursor. The stats are
     * reloaded only when the reply matches the paired entry in cmdReplies. A number outside
     * 104..109 throws inside the try before anything is written, and is ignored.
     */
    public static final void sendShop(int cmd) {
        progressScreen.setProgress(10);
        flushQueue();

        try {
            writeHeader(cmdIds[cmd - 104]);
            if(cmd == 107 || cmd == 108 || cmd == 106 || cmd == 109) {
                output.writeInt(roomScreen.cursor.entry.entryId);
            }

            sendRequest();
            if(input.readInt() == cmdReplies[cmd - 104]) {
                battle.load(input);
            }
        } catch(Exception e) {
            ;
        }

        LoadingOverlay.dismissLoading();
    }

    /**
     * Buys with crystals counted in battle.stepIndex. Commands 67, 68 and 69 use fixed ids with
     * prices taken from rewardTime, hudRefresh and minLevel, and 68 also sends the player rank.
     * Commands 10 to 12 take the price from retryCount, maxRetries or timeoutSec and the id from
     * buyIds, so 11 costs maxRetries and sends 1456000. A price above the balance is refused
     * locally; otherwise the reply either reloads the stats or, at the id plus two, reports the
     * shortage.
     */
    public static final void buyGoods(int cmd) {
        int[] prices = new int[]{retryCount, maxRetries, timeoutSec};
        int cost;
        int reqId;
        int repId;
        int param = -1;
        if(cmd == 68) {
            cost = hudRefresh;
            reqId = 1457200;
            repId = 1457201;
            param = playerRank;
        } else if(cmd == 69) {
            cost = minLevel;
            reqId = 1457300;
            repId = 1457301;
        } else if(cmd == 67) {
            cost = rewardTime;
            reqId = 1457100;
            repId = 1457101;
        } else {
            cost = prices[cmd - 10];
            reqId = buyIds[cmd - 10];
            repId = buyIds[cmd - 10] + 1;
        }

        if(cost > battle.stepIndex) {
            mainScreen.showMessage("Не хватает кристаллов!", 2000);
        } else {
            progressScreen.showLoadingSimple(false, true);
            progressScreen.setProgress(10);
            flushQueue();
            writeHeader(reqId);
            if(param >= 0) {
                try {
                    output.writeInt(param);
                } catch(IOException e) {
                    ;
                }
            }

            sendRequest();

            try {
                int reply = input.readInt();
                if(reply == repId) {
                    int oldKind = battle.kind;
                    battle.load(input);
                    // When the purchase changes the character kind, the cursor moves relative to
                    // the new character's column count.
                    if(battle.kind != oldKind) {
                        mainScreen.moveCursor(battle.startX - characters[battle.kind].cols, battle.startY - 20);
                    }
                } else if(reply == repId + 1) {
                    mainScreen.showMessage("Не хватает кристаллов!", 2000);
                }
            } catch(Exception e) {
                ;
            }

            LoadingOverlay.dismissLoading();
        }
    }

    public static final Vector toVector(String[] items) {
        Vector vec = new Vector();

        for(int i = 0; i < items.length; ++i) {
            vec.addElement(items[i]);
        }

        return vec;
    }

    /**
     * Splits on '|' and keeps empty pieces: "a|b|" gives "a", "b" and "", and a string with no
     * separator gives one element.
     */
    public static final Vector splitToVector(String text) {
        Vector vec = new Vector();
        int idx = 0;

        while(true) {
            int nextIdx;
            if((nextIdx = text.indexOf('|', idx)) == -1) {
                vec.addElement(text.substring(idx));
                return vec;
            }

            vec.addElement(text.substring(idx, nextIdx));
            idx = nextIdx + 1;
        }
    }

    // replaces the first '%' of the template with the value
    private static String formatText(Object template, String value) {
        String sTemplate = template.toString();
        int percentIdx;
        // A template without '%' is returned unchanged.
        if((percentIdx = sTemplate.indexOf(37)) < 0) {
            return sTemplate;
        } else {
            return sTemplate.substring(0, percentIdx) + value + sTemplate.substring(percentIdx + 1);
        }
    }

    public static final String formatInt(Object template, int value) {
        return formatText(template, Integer.toString(value));
    }

    /**
     * Fills two placeholders in order, because the first call consumes the first '%': "% of %"
     * with 3 and 5 gives "3 of 5".
     */
    public static final String formatTwo(Object template, int value1, int value2) {
        return formatInt(formatInt(template, value1), value2);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, leaving out zero hours and zero
     * minutes; seconds are always shown. For 3725000 ms the total is 3725, giving 1 hour, (125 -
     * 5)/60 = 2 minutes and 5 seconds.
     */
    public static final String formatTime(long timeMs) {
        int total = (int)timeMs / 1000;
        int seconds = total % 60;
        int h = total / 3600;
        int m = (total % 3600 - seconds) / 60;
        return (h != 0 ? h + "ч " : "") + (m != 0 ? m + "м " : "") + seconds + "с";
    }

    /**
     * Runnable that opens the socket, so tryPort can give up on time without blocking inside
     * Connector.open. connected becomes true only after the open succeeds, and running drops to
     * false when the attempt ends either way, which lets tryPort stop polling early.
     */
    private static final class PortConnector implements Runnable {
        private int port;
        public boolean connected;
        public boolean running;

        PortConnector(int serverPort) {
            this.port = serverPort;
            this.connected = false;
            this.running = true;
        }

        /**
         * Stores the opened socket in the shared connection field, which tryPort reads once it
         * sees connected.
         */
        public final void run() {
            this.running = true;

            try {
                connection = (StreamConnection)Connector.open("socket://game.server.example:" + Integer.toString(this.port));
                this.connected = true;
            } catch (IOException e) {
                ;
            }

            this.running = false;
        }
    }

    /**
     * One framed event from a battle record reply, holding its type and a reader over its payload.
     */
    private static final class Event {
        public int type;
        public byte[] data;
        public DataInputStream reader;

        Event() {
        }

        /**
         * Reads a length that covers the type int plus the payload, so length 12 means a type
         * followed by 8 payload bytes. The payload is copied and wrapped in a reader for later
         * parsing.
         */
        public final void read(DataInputStream dataInputStream) throws Exception {
            int length = dataInputStream.readInt();
            this.type = dataInputStream.readInt();
            this.data = new byte[length - 4];
            dataInputStream.readFully(this.data);
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.data);
            this.reader = new DataInputStream(bytes);
        }
    }
}
