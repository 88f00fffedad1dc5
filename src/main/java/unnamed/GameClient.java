/*
 * Holds the client's shared state in static fields and runs its exchanges with the game server.
 * Those exchanges cover connecting over a socket with a port scan, logging in or registering,
 * fetching game data or reading it back from the record store, loading the world map and starting
 * battles. Each exchange builds a Packet and hands it to sendPacket, which sends a length-prefixed
 * request on the one game socket under requestLock and fills packet.input with the reply; the
 * caller then compares the reply's first int with the code that marks success. Settings live in
 * record 1 of one record store and downloaded data in later records of it, while world-map layers
 * go to separate stores keyed by a checksum of the map key. startMidlet has to run first: it
 * connects, loads the server data that fills the tunable fields here, and builds battlefield,
 * which most screen and battle methods then read. The remaining helpers draw bars, frames and
 * labels and format text with markers, decimals and durations.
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
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameClient {
    /**
     * Ports tried by connect, in this order, once the saved port fails to open. The first entry is
     * also tried directly when no port has been saved yet.
     */
    public static final int[] ports = new int[] {5190, 5050, 50000, 10000, 2000};
    /**
     * Host of the game socket and of the error reports; the system property feastofwar.host
     * replaces it.
     */
    public static String serverHost = System.getProperty("feastofwar.host") != null ? System.getProperty("feastofwar.host") : "server.game.example";
    public static Vector messages = new Vector();
    public static boolean musicOn = true;
    public static boolean inBattle = false;
    /**
     * These settings are saved as bytes by saveSettings. loadGraphics sends volume, speed,
     * mapType, weather or difficulty as the second value of its data requests.
     */
    public static int difficulty = 0;
    public static int speed = 0;
    public static int mapType = 0;
    public static int volume = 0;
    public static int weather = 0;
    public static int viewMode = 1;
    /**
     * Picks the label-bar tier in getTierLimit: 0 gives 1, 1 gives 3, and 2 depends on the screen
     * height.
     */
    public static int gameMode = 2;
    /**
     * initDisplay and loadWorld also read this value as a cache mode: 3 turns caching off, 2 turns
     * it on, and 1 enables it only when the record store is large enough.
     */
    public static int languageId = 1;
    /**
     * Whether downloaded game data is written to and read from the record store. initDisplay sets
     * it before loadSettings runs.
     */
    public static boolean cacheEnabled = true;
    /**
     * When set, loadServerData takes the download path even when the cached data id matches.
     */
    public static boolean debugMode = false;
    public static boolean notifyEnabled = true;
    public static boolean autoReconnect = true;
    /**
     * Saved in the settings record behind a presence flag. When it is non-null and autoReconnect
     * holds, startMidlet copies it into accountName and logs in without asking.
     */
    public static String savedToken = null;
    public static Display display;
    /**
     * Assigned by PortOpener's thread. tryPort then opens the two streams below, which sendPacket,
     * writeRawInt and readRawInt use.
     */
    public static StreamConnection socket;
    private static InputStream socketIn;
    private static OutputStream socketOut;
    /**
     * Holds a port number taken from ports, not a position in it, with -1 meaning none saved.
     * connect replaces -1 with ports[0] and saves the port found by a scan.
     */
    public static int portIndex = -1;
    /**
     * Set when the handshake in tryPort completes.
     */
    public static long lastPingTime = 0L;
    public static String playerTitle = "";
    public static MainCanvas gameCanvas;
    public static MessageForm loginForm = new MessageForm();
    public static TextInputBox menuScreen = new TextInputBox();
    public static BattleScreen2 battleScreen;
    public static BattleScreen battleState;
    public static GameCanvas2 mainMenu;
    public static SplashScreen2 effects;
    public static ProgressBar loadingIndicator;
    public static SplashScreen dialog;
    /**
     * Sprite sets filled by loadGraphics, each from its own record or request. lands and
     * decorations are passed on to the world-map code.
     */
    public static Widget[] lands;
    public static MapState[] decorations;
    public static int[] decorationIndexes;
    /**
     * Extents across all decorations, reset and recomputed every time loadGraphics reads them.
     */
    public static int maxDecorationHeight = 0;
    public static int maxDecorationSpan = 0;
    public static int maxDecorationOffset = 0;
    public static int maxDecorationRemainder = 0;
    public static RegionPair[] heads;
    public static MapObject2[] bodies;
    public static MapObject[] units;
    /**
     * font is built in initDisplay from packaged images, smallFont in loadServerData from the
     * server, and the digit fonts in startMidlet.
     */
    public static SpriteFont font;
    public static SpriteFont smallFont;
    public static SpriteFont redDigitFont;
    public static SpriteFont greenDigitFont;
    public static NumberRenderer resources;
    public static CharacterSprite[] characters;
    /**
     * Cleared by sendLogin and register before each attempt, and set from the reply in
     * fetchProfile.
     */
    public static boolean inSession = false;
    /**
     * Built in startMidlet only after connect returns 3 and the server constants are loaded. Until
     * then, methods that read hero fields through it have no object to work on.
     */
    public static Strategy battlefield;
    public static String cityName;
    /**
     * Set when the login reply is 1100001.
     */
    public static boolean safeMode = false;
    public static boolean ready = false;
    public static SpriteMap worldMap = new SpriteMap();
    public static SpatialGrid unitList = new SpatialGrid();
    public static TileMapView mapRenderer = new TileMapView();
    /**
     * Visible part of the map in pixels. x and y are the scroll position that clampViewport keeps
     * inside the map, and width and height are the screen size chosen by initDisplay or
     * setScreenSize.
     */
    public static Rect viewport = new Rect(0, 0, 200, 250);
    /**
     * Unclamped top-left corner last computed by clampViewport, kept even when the viewport is not
     * moved.
     */
    public static int[] viewOffset = new int[2];
    public static int tickCount = 0;
    public static boolean paused = false;
    public static boolean needRedraw;
    /**
     * Set by fetchProfile after it has filled nameList. fetchProfile also waits while this flag is
     * true, so whoever consumes nameList has to clear it before the next fetch can start.
     */
    public static boolean listLoading;
    /**
     * Index of the newest entry in history, -1 when empty. pushHistory never lets it pass 29.
     */
    public static int historyIndex = -1;
    public static int pendingCode = 0;
    public static long lastMessageTime = 0L;
    /**
     * Last 30 lines, with entry 0 the oldest and historyIndex the newest.
     */
    public static String[] history = new String[30];
    /**
     * Filled by fetchProfile while it holds this vector's lock.
     */
    public static final Vector nameList = new Vector();
    /**
     * Slot 4 is used for chats opened by name or id.
     */
    public static int selectedSlot = 0;
    public static String statusText = "";
    public static boolean newSession = false;
    public static int slotCount = 0;
    public static int battleSlot = 0;
    public static int state = 0;
    /**
     * Saved logins as SavedLogin entries with a name and a last-use time. saveSettings persists
     * them, and every login and registration sends them.
     */
    public static Vector friends = new Vector();
    /**
     * startMidlet clears it. setScreenSize refreshes the map renderer only while it is true.
     */
    public static boolean sessionOpen;
    public static boolean offline = false;
    /**
     * Real canvas size clamped to 116..640 pixels per side. viewWidth and viewHeight below hold
     * the chosen, saved size.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * initDisplay presets this before loadSettings may replace it with the saved value.
     */
    public static int serverId;
    public static FeastOfWar midlet;
    /**
     * Both are reset or stamped in enterWorld.
     */
    public static long connectStart = 0L;
    public static long lastBattleTime = 0L;
    public static int rank = 0;
    /**
     * Sent by sendLogin and register. A 1100012 registration reply replaces playerName with the
     * server's name.
     */
    public static String playerName = "";
    public static int energy = 0;
    public static String accountName = "";
    public static String friendCode = "";
    /**
     * Counter slot of the settings record, where saveSettings writes its argument. loadSettings
     * and the port scan write 2, while a completed data load, a login and a changed size or server
     * write 3. loadServerData reuses cached data only when the value read back is 3.
     */
    public static int dayCounter;
    public static int clanId = 0;
    public static int clanRank = 0;
    public static String worldName = "";
    /**
     * Tile size and padding of the world-map picture, overwritten by loadGraphics together with
     * mapImage.
     */
    public static int mapTileWidth = 137;
    public static int mapTileHeight = 46;
    public static int mapPadX = 11;
    public static int mapPadY = 11;
    public static Image mapImage = null;
    /**
     * Application descriptor properties read in startMidlet, each an empty string when absent.
     * register sends masterPlayer and masterCompany.
     */
    public static String masterPlayer = "";
    public static String masterCompany = "";
    public static String downloadUrl = "";
    /**
     * Set by startMidlet when the handshake reply is not 1.
     */
    public static boolean outdated = false;
    public static String fireIceClient = "";
    public static int pendingAction = 0;
    public static String serverGroup = "";
    /**
     * Read at the start of loadConstants.
     */
    public static int[] startPositions;
    public static String[] skillNames;
    /**
     * Pixel width of one unit returned by SpriteFont.measure in drawTwoLabels, which also uses it
     * for the text's vertical position.
     */
    public static int fontWidth = 8;
    public static int fontHeight = 8;
    public static int startLives = 3;
    public static int maxHealth = 15;
    public static int baseDamage = 3;
    public static int maxMana = 15;
    public static int reserveSlots = 15;
    public static String priceLabel = "3 \u0443.\u0435.";
    /**
     * Many of the numeric fields from here on are defaults that loadConstants overwrites in the
     * order the server sends them. Fields it does not read keep these values.
     */
    public static int totalRounds = 30;
    public static int defaultCost = 5;
    public static int roundTime = 300;
    public static int crystalCost = 15;
    public static int gemCost = 1;
    public static int level2Cost = 1;
    public static int level3Cost = 1;
    public static int reinforceCost = 1;
    public static int repairCost = 1;
    public static int moveCost = 1;
    public static int buildCost = 25;
    public static int tradeFee = 3;
    public static int shieldCost = 12;
    public static int scoutCost = 5;
    public static int iconOffsetX = 0;
    public static int iconOffsetY = 0;
    public static int rallyCost = 30;
    public static boolean pvpEnabled = false;
    public static long lastUpdate = 0L;
    public static long sessionTimeout = 180000L;
    public static int idleLimit = 9;
    public static int minLevel = 1;
    public static int repeatDelay = 15;
    public static int refreshInterval = 60;
    public static int sessionLength = 300;
    public static int pollSeconds = 20;
    public static int retryLimit = 60;
    public static int tickMillis = 1000;
    /**
     * Threshold for compareLevels, overwritten by the last value loadConstants reads.
     */
    public static int minDelta = -5;
    public static int maxDelta = 50;
    public static int retryDelay = 10;
    public static int timeoutMillis = 20000;
    public static int rewardA = 25;
    public static int rewardB = 20;
    public static int rewardC = 50;
    public static int rewardD = 200;
    public static int rewardE = 25;
    public static int rewardF = 300;
    public static int[] unitCosts;
    public static int mapScale = 458;
    public static int bonusA = 5;
    public static int bonusB = -5;
    public static int bonusC = 5;
    public static int maxGold = 250000;
    public static int maxEnergy = 500;
    public static int maxGems = 1500;
    public static int maxLevel = 20;
    public static int[] dropRates;
    public static int[] dropWeights;
    public static long dayMillis = 86400000L;
    public static long halfHourMillis = 1800000L;
    public static int[] defaultLevels = {10};
    public static String[] stringsA = new String[0];
    public static String[] stringsB = new String[0];
    public static String[] stringsC = new String[0];
    public static int aiLevel = 12;
    public static int aiBudget = 20;
    public static int aiLimit = 50;
    public static int aiCount = 5;
    public static int[] cooldowns = {5};
    /**
     * Marker strings with a one-character default. loadConstants replaces each with the string
     * that follows the table next to it.
     */
    public static String separator = "\u02b8";
    public static int[] costTable = {15};
    /**
     * Per-level tables that loadConstants replaces with arrays of whatever length the server
     * sends. valueAt clamps an index into the ends of any such table.
     */
    public static int[] hitChances = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static int[] dodgeChances = {95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95, 95};
    public static int[] levelRanges = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static int[] toughness = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    public static int[] attackRates = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static int[] armorTable = {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
    public static int[] healthTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerA = "\u02b8";
    public static int[] rangeTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerB = "\u02b8";
    public static int[] speedTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerC = "\u02b8";
    public static int[] moraleTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerD = "\u02b8";
    public static int[] supplyTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerE = "\u02b8";
    public static int[] ammoTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerF = "\u02b8";
    public static int[] fuelTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerG = "\u02b8";
    public static int[] repairTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200};
    public static String markerH = "\u02b8";
    /**
     * resetSynced clears it at the start of startMidlet. The branch that rebuilds downloadUrl and
     * masterCompany runs only while it is true.
     */
    public static boolean synced = false;
    public static boolean connected = false;
    public static String sessionTag = "";
    public static int lastSelection = -1;
    /**
     * Defaults for five values read near the end of loadConstants.
     */
    public static int retryCount = 10;
    public static int maxConnections = 1;
    public static int timeoutSeconds = 1000;
    public static int heartbeatSeconds = 10;
    public static long heartbeatMillis = 7000L;

    static
    {
        int[] unusedDefaults = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        new Hashtable();
    }

    /**
     * Last store opened by readCachedRecord or writeCachedRecord. Both close it before returning.
     */
    public static RecordStore recordStore;
    /**
     * Scratch buffers for writeRawInt and readRawInt. Only sendPacket calls those, inside
     * requestLock.
     */
    public static byte[] writeBuffer = new byte[4];
    public static byte[] readBuffer = new byte[4];
    /**
     * Traffic counters that include the 4-byte length prefix of each request and reply.
     */
    public static long bytesSent = 0L;
    public static long bytesReceived = 0L;
    /**
     * sendPacket stamps this and sets requestBusy at the start of each exchange, and again in its
     * finally block.
     */
    public static long lastRequestTime = System.currentTimeMillis();
    public static boolean requestBusy = false;
    /**
     * Held by sendPacket across the write and the read, so each request is paired with its own
     * reply.
     */
    private static final Object requestLock = new Object();
    /**
     * Last reply code seen by showPlayerInfo, sendLoginRequest, sendLogin or register.
     */
    public static int lastResultCode = 0;
    /**
     * Text that sendLogin reads for results 4 and 6 and that login shows.
     */
    public static String errorText = "";
    /**
     * Request codes for sendTownAction, indexed by action - 104. errorCodesB at the same index
     * holds the reply that carries a hero update.
     */
    public static final int[] errorCodesA = new int[] {
        4450000, 4480000, 4490000, 4404000, 4402000, 4405000, 4490010
    };
    public static final int[] errorCodesB = new int[] {
        4450001, 4480001, 4490001, 4404001, 4402001, 4405001, 4490011
    };
    /**
     * Requests for buyWithCrystals items 10 to 12. The success reply is the request plus 1.
     */
    public static final int[] errorCodesC = new int[] {1455000, 1456000, 1457000};

    /**
     * Clamps the index to the array's ends before reading: valueAt({5, 6, 7}, 9) returns 7 and
     * valueAt({5, 6, 7}, -2) returns 5. An empty array clamps the index to -1, and the read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int valueAt(int arr[], int index)
    {
        if(index < 0)
            index = 0;
        if(index > arr.length - 1)
            index = arr.length - 1;
        return arr[index];
    }

    /**
     * Returns how many 10-pixel rows the bottom label bar in drawTwoLabels takes. Mode 0 gives 1
     * and mode 1 gives 3. Mode 2 gives 3 only when the viewport is taller than 360 pixels, so a
     * 240x320 screen gets a 10-pixel bar and a 480x640 one a 30-pixel bar. Any other mode falls
     * back to 1.
     */
    public static int getTierLimit()
    {
        switch(gameMode)
        {
        case 0: // '\0'
            return 1;

        case 1: // '\001'
            return 3;

        case 2: // '\002'
            if(viewport.height > 360)
                return 3;
            return 1;
        }
        return 1;
    }

    /**
     * Returns 2 for every gameMode; each branch of the switch and the fallback hold the same
     * value.
     */
    public static int getMaxTier()
    {
        switch(gameMode)
        {
        case 0: // '\0'
            return 2;

        case 1: // '\001'
            return 2;

        case 2: // '\002'
            return 2;
        }
        return 2;
    }

    // Left-pads s with c up to the given width.
    public static String padLeft(String s, char c, int width)
    {
        // count is how many fill characters are missing. padLeft("7", '0', 3) gives "007", and a
        // string already at or past width comes back as the same object.
        int count = width - s.length();
        if(count <= 0)
            return s;
        // count only sets the buffer's starting capacity; the buffer grows when s is appended.
        StringBuffer sb = new StringBuffer(count);
        for(int n = 0; n < count; n++)
            sb.append(c);

        sb.append(s);
        return sb.toString();
    }

    private static void resetSynced()
    {
        synced = false;
    }

    public static boolean isSynced()
    {
        return synced;
    }

    public static boolean isConnected()
    {
        return connected;
    }

    public static int getLastSelection()
    {
        return lastSelection;
    }

    private static String getSessionTag()
    {
        return sessionTag;
    }

    // Division that rounds away from zero when there is a remainder.
    public static long divideRoundUp(long a, long b)
    {
        // Exact division returns the plain quotient. Otherwise Java truncates the quotient toward
        // zero, and it is moved one step outward. 7 / 2 gives 3, which becomes 4. -7 / 2 gives -3,
        // which becomes -4 because the signs differ. A b of zero throws ArithmeticException at the
        // modulo.
        if(a % b == 0L)
            return a / b;
        long quotient = a / b;
        if((a < 0L) != (b < 0L))
            return quotient - 1L;
        else
            return quotient + 1L;
    }

    public static String getBlankLabel()
    {
        return "";
    }

    /**
     * Writes statusText as the label of loginForm's input field, with a fixed prefix in front when
     * newSession is set. Callers set both fields first and then call this.
     */
    public static void refreshNameLabel()
    {
        if(newSession)
            loginForm.input.setLabel(new StringBuffer().append("(\u041d\u043e\u0432\u044b\u0435 \u043f\u0440\u0438\u0432\u0430\u0442\u044b) ").append(statusText).toString());
        else
            loginForm.input.setLabel(statusText);
    }

    /**
     * Asks the server to switch to a chat slot. On reply 4500001 it stores the slot, takes
     * statusText from the reply, empties the history view and opens loginForm in mode 1. Any other
     * reply changes nothing, an exception is swallowed, and the progress indicator is reset on
     * every path.
     */
    public static void selectSlot(int slot)
    {
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet = new Packet();
        try
        {
            // Request layout: the request code, then the slot number.
            packet.output.writeInt(4500000);
            packet.output.writeInt(slot);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 4500001)
            {
                selectedSlot = slot;
                statusText = packet.input.readUTF();
                historyIndex = -1;
                // newSession comes from flag 2 of battleScreen.chatFlags and is set before
                // refreshNameLabel, so the label prefix matches the new slot.
                newSession = battleScreen.chatFlags[2];
                refreshNameLabel();
                loginForm.status.setText("");
                needRedraw = true;
                BattleScreen2 screen;
                int tab;
                // Slot 1 and every lower number open tab 0, slot 5 opens tab 3, and every other
                // slot opens tab 1.
                if(slot <= 1)
                {
                    screen = battleScreen;
                    tab = 0;
                } else
                if(slot == 5)
                {
                    screen = battleScreen;
                    tab = 3;
                } else
                {
                    screen = battleScreen;
                    tab = 1;
                }
                screen.setTab(tab);
                loginForm.open(1);
            }
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
    }

    /**
     * Reads an int count and then that many MapObject records from the same stream, in order. Each
     * MapObject constructor consumes its own bytes, so the stream must hold exactly count records
     * at this point. A negative count throws NegativeArraySizeException.
     */
    private static void readUnits(DataInputStream stream)
        throws Exception
    {
        units = new MapObject[stream.readInt()];
        for(int i = 0; i < units.length; i++)
            units[i] = new MapObject(stream);
    }

    /**
     * Returns 1 when a - b is at most minDelta and 2 otherwise. With the default minDelta of -5,
     * compareLevels(10, 16) gives 1 because 10 - 16 = -6, while compareLevels(10, 14) gives 2.
     * loadConstants replaces minDelta, so the threshold follows the server.
     */
    public static int compareLevels(int a, int b)
    {
        if(a - b <= minDelta)
            return 1;
        else
            return 2;
    }

    // Sends a request with one int argument and skips the reply code.
    private static Packet sendSimpleRequest(int id, int value, boolean z)
        throws IOException
    {
        Packet packet;
        (packet = new Packet(z)).writeInt(id);
        packet.output.writeInt(value);
        sendPacket(packet);
        // The reply code is read and dropped without a check. Callers read the payload straight
        // from packet.input.
        packet.input.readInt();
        return packet;
    }

    // Sends a request with two int arguments and skips the reply code.
    private static Packet sendTwoValueRequest(int id, int value1, int value2, boolean z)
        throws IOException
    {
        Packet packet;
        (packet = new Packet(z)).writeInt(id);
        packet.output.writeInt(value1);
        packet.output.writeInt(value2);
        sendPacket(packet);
        packet.input.readInt();
        return packet;
    }

    // Draws two labels in the bottom bar, each cut to half the screen width.
    public static void drawTwoLabels(Graphics graphics, String first, String second)
    {
        // The bar is 10 pixels per tier from getTierLimit, painted black across the full width at
        // the bottom of the viewport before any text.
        int height = 10 * getTierLimit();
        graphics.setColor(0);
        graphics.fillRect(0, viewport.height - height, viewport.width, height);
        String firstText = first;
        String secondText = second;
        // Width is measured in font-width units. With a 200-pixel viewport and fontWidth 8, half
        // the width is 100 pixels and maxChars is 12. A label measuring 15 units (120 pixels) is
        // therefore cut to 11 characters plus one ending marker character.
        if(SpriteFont.measure(firstText) * fontWidth > viewport.width / 2)
        {
            int maxChars = viewport.width / 2 / fontWidth;
            firstText = new StringBuffer().append(firstText.substring(0, maxChars - 1)).append("\u026a").toString();
        }
        // The second label is optional: an empty string skips both its shortening and its drawing.
        if(!second.equals("") && SpriteFont.measure(secondText) * fontWidth > viewport.width / 2)
        {
            int maxChars = viewport.width / 2 / fontWidth;
            secondText = new StringBuffer().append(secondText.substring(0, maxChars - 1)).append("\u026a").toString();
        }
        // Vertical position is the viewport height minus half of fontWidth + 1 + bar height. With
        // a 250-pixel viewport, fontWidth 8 and a 10-pixel bar that is 250 - 19 / 2 = 241.
        font.drawString(graphics, firstText, 2, viewport.height - (fontWidth + 1 + height) / 2);
        if(!second.equals(""))
            font.drawString(graphics, secondText, viewport.width - 2 - SpriteFont.measure(secondText) * fontWidth, viewport.height - (fontWidth + 1 + height) / 2);
    }

    // Draws a light/dark bevel around the rectangle.
    public static void drawBevelFrame(Graphics graphics, int x, int y, int w, int h)
    {
        // The frame lies one pixel outside the w by h rectangle. The first colour draws the top
        // and left edges starting at (x - 1, y - 1), and the second draws the right edge at x + w
        // and the bottom edge at y + h, so the rectangle's own pixels are left untouched.
        graphics.setColor(16570685);
        graphics.drawLine(x - 1, y - 1, x + w - 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + h - 1);
        graphics.setColor(10055436);
        graphics.drawLine(x + w, y - 1, x + w, y + h);
        graphics.drawLine(x - 1, y + h, x + w, y + h);
    }

    /**
     * Black panel with the same bevel as drawBevelFrame.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h)
    {
        drawFilledPanel(graphics, x, y, w, h, 0);
    }

    public static void drawFilledPanel(Graphics graphics, int x, int y, int w, int h, int color)
    {
        // The fill comes first. The bevel lines that follow repeat drawBevelFrame's geometry and
        // lie outside the filled area.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(16570685);
        graphics.drawLine(x - 1, y - 1, x + w - 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + h - 1);
        graphics.setColor(10055436);
        graphics.drawLine(x + w, y - 1, x + w, y + h);
        graphics.drawLine(x - 1, y + h, x + w, y + h);
    }

    /**
     * Builds the device description sent with login and registration. It joins the MIDlet class's
     * platform, profiles and configuration fields with "; " and ends with the viewport size, for
     * example "; 240x320".
     */
    private static String buildClientInfo()
    {
        return new StringBuffer().append(FeastOfWar.platform).append("; ").append(FeastOfWar.profiles).append("; ").append(FeastOfWar.configuration).append("; ").append(Integer.toString(viewport.width)).append("x").append(Integer.toString(viewport.height)).toString();
    }

    /**
     * Sends one text message to the given number through the wireless messaging API. Returns true
     * only when send completes. Any failure is printed and reported to the server by logError
     * without a dialog, and false is returned. The finally block closes the connection on both
     * paths.
     */
    public static boolean sendSms(String number, String text)
    {
        MessageConnection connection = null;
        try
        {
            TextMessage message;
            (message = (TextMessage)(connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(number).toString())).newMessage("text")).setPayloadText(text);
            connection.send(message);
            return true;
        }
        catch(Exception e)
        {
            logError("Can't send SMS", true, false, e);
        }
        finally
        {
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(IOException ioexception) { }
        }
        return false;
    }

    public static void fetchProfile(String name)
    {
        // Yields in a loop while listLoading is true, so a second fetch cannot start until the
        // consumer of nameList clears the flag. On reply 1421001 it may refresh statusText, sets
        // inSession and appends the returned names to those already in nameList.
        while(listLoading)
            Thread.yield();
        try
        {
            Packet packet;
            (packet = new Packet()).writeInt(1421000);
            packet.output.writeUTF(name);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 1421001)
            {
                // A leading flag says whether a new status text follows. Without it the current
                // label is kept.
                if(packet.input.readBoolean())
                {
                    statusText = packet.input.readUTF();
                    refreshNameLabel();
                }
                inSession = packet.input.readBoolean();
                int count = packet.input.readInt();
                // The names are appended while holding nameList's lock, so a reader that locks the
                // same vector sees either none or all of them.
                synchronized(nameList)
                {
                    for(int i = 0; i < count; i++)
                        nameList.addElement(new String(packet.input.readUTF()));

                }
                // listLoading is set only after the last name has been added, marking the list as
                // complete.
                listLoading = true;
            }
        }
        catch(Exception exception) { }
        return;
    }

    // Shows the history buffer, newest line first.
    public static void refreshLog()
    {
        // Does nothing while paused. The text starts with a blank line, and a placeholder
        // character inside the entries is shown as a space.
        if(paused)
            return;
        StringBuffer buffer = new StringBuffer();
        for(int o = historyIndex; o >= 0; o--)
            buffer.append(new StringBuffer().append(history[o]).append("\n").toString());
        loginForm.status.setText(new StringBuffer().append("\n").append(buffer.toString().replace('\u0259', ' ')).toString());
    }

    // Appends a line to the 30-entry history, dropping the oldest when full.
    public static void pushHistory(String text)
    {
        // When history is full (index 29), every entry moves down one slot, losing history[0], and
        // the new text goes into slot 29. Otherwise the index advances first. Starting from -1,
        // the first push writes slot 0 and the 31st push drops the first line.
        if(historyIndex == 29)
        {
            int i;
            for(i = 0; i < 29;)
            {
                history[i] = history[i + 1];
                i++;
            }

        } else
        {
            historyIndex++;
        }
        history[historyIndex] = text;
    }

    // Centers the view on (x, y), optionally applies it, and keeps the viewport inside the map.
    public static void clampViewport(int x, int y, boolean apply)
    {
        // viewOffset always receives the unclamped centring offset. With a 200x250 viewport and
        // target (150, 100) it holds (50, -25); with apply set, the viewport moves there and y is
        // then clamped to 0. The clamp below also runs when apply is false, pulling back a
        // viewport that lies outside the map.
        viewOffset[0] = x - viewport.width / 2;
        viewOffset[1] = y - viewport.height / 2;
        if(apply)
        {
            viewport.x = viewOffset[0];
            viewport.y = viewOffset[1];
        }
        // Each axis is brought into the range 0 to map size minus view size, with the lower bound
        // checked first.
        if(viewport.x < 0)
            viewport.x = 0;
        else
        if(viewport.x > worldMap.pixelWidth - viewport.width)
            viewport.x = worldMap.pixelWidth - viewport.width;
        if(viewport.y < 0)
            viewport.y = 0;
        else
        if(viewport.y > worldMap.pixelHeight - viewport.height)
            viewport.y = worldMap.pixelHeight - viewport.height;
    }

    // Applies a hero update and stores the differences for the result screen.
    public static void applyBattleResult(Packet packet)
    {
        // Snapshots the hero's fields and the sum of its command counts before battlefield.load
        // replaces them from the packet, so the differences can be worked out afterwards. The
        // packet has to be positioned at a hero record.
        int oldLevel = battlefield.range;
        int oldStartX = battlefield.startPos;
        int oldEndX = battlefield.endPos;
        int oldSpeed = battlefield.speed;
        int oldHp = battlefield.hp;
        int oldTurnTimer = battlefield.turnTimer;
        int oldQueued = battlefield.queued;
        int oldGold = battlefield.gold;
        byte oldEffect = battlefield.effectId;
        boolean oldHasTimer = battlefield.hasTimer;
        int oldTotal = 0;
        for(int i = 0; i < battlefield.commands.size(); i++)
            oldTotal += ((Strategy.CommandEntry)battlefield.commands.elementAt(i)).count;

        battlefield.load(packet.input);
        // A changed range shows a message and zeroes oldQueued, so enemyCount below reports the
        // whole new queued value. Queued going from 7 to 3 with a range change gives 3 rather than
        // -4.
        if(oldLevel != battlefield.range)
        {
            oldQueued = 0;
            battleScreen.showMessage("\u0422\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u043b\r\u0443\u0440\u043e\u0432\u0435\u043d\u044c!", 3000);
        }
        // A changed effectId shows one of two messages, picked by whether the new id is
        // non-negative. A changed hasTimer likewise shows one of two messages, picked by the new
        // flag.
        if(oldEffect != battlefield.effectId)
            battleScreen.showMessage(battlefield.effectId >= 0 ? "\u0413\u0435\u0440\u043e\u0438\u0437\u043c\r\u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442" : "\u0413\u0435\u0440\u043e\u0438\u0437\u043c\r\u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f", 3000);
        if(oldHasTimer != battlefield.hasTimer)
            battleScreen.showMessage(battlefield.hasTimer ? "\u0422\u044b \u0442\u0435\u043f\u0435\u0440\u044c\r\u0432 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!" : "\u0422\u044b \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\r\u0432 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!", 3000);

        BattleScreen2.updateStats();
        // Result-screen deltas, each the new value minus the snapshot: gold going from 120 to 150
        // sets goldGained to 30.
        BattleScreen.unitCount = battlefield.startPos - oldStartX;
        BattleScreen.supplyCount = battlefield.endPos - oldEndX;
        BattleScreen.scoreValue = battlefield.speed - oldSpeed;
        BattleScreen.allyCount = battlefield.hp - oldHp;
        BattleScreen.waveCount = battlefield.turnTimer - oldTurnTimer;
        BattleScreen.enemyCount = battlefield.queued - oldQueued;
        BattleScreen.goldGained = battlefield.gold - oldGold;
        // itemsGained is the change in the total of all command counts. Adding an entry of count 2
        // and removing one of count 1 gives 1.
        int newTotal = 0;
        for(int i = 0; i < battlefield.commands.size(); i++)
            newTotal += ((Strategy.CommandEntry)battlefield.commands.elementAt(i)).count;

        BattleScreen.itemsGained = newTotal - oldTotal;
        battleScreen.refreshStats();
    }

    // Requests a fight with a player given by name or, when code >= 0, by id.
    public static void startFight(String text, boolean isException, int code, boolean retry)
    {
        // When code is negative, the name sent is "F" followed by the text, or "P" followed by it
        // for isException. Otherwise it is "IF" or "IP" followed by the decimal code, so
        // startFight("x", false, 42, r) sends "IF42".
        String message;
        if(code < 0)
        {
            message = new StringBuffer().append("F").append(text).toString();
            if(isException)
                message = new StringBuffer().append("P").append(text).toString();
        } else
        {
            message = new StringBuffer().append("IF").append(code).toString();
            if(isException)
                message = new StringBuffer().append("IP").append(code).toString();
        }
        // Stage 2 marks a fight started here. attackTarget stores the target kind, 0 or 1,
        // instead.
        BattleScreen.battleStage = 2;
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        showWait(8800007);
        Packet packet = new Packet();
        int result;
        // Target and own coordinates are both the hero's position. Result 1 goes on to
        // connectToBattle with retry as its start flag. Result 6 shows a message and returns to
        // the main menu, 5 shows a message, and 0 and 2 only hide the wait screen.
        if((result = sendLoginRequest(packet, message, battlefield.posX, battlefield.posY, battlefield.posX, battlefield.posY)) == 1)
        {
            connectToBattle(false, retry);
            ProgressBar.resetAll();
            return;
        }
        if(result == 6)
        {
            ProgressBar.resetAll();
            battleScreen.showMessage("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0430 \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u043e\u0441\u0442\u044c", 4000);
            returnToMainMenu();
            return;
        } else
        if(result == 5)
            battleScreen.showMessage("\u0410\u0432\u0442\u043e\u043e\u0442\u043a\u0430\u0437 \u043e\u0442 \u0431\u043e\u044f!", 3000);
        hideWait();
        ProgressBar.resetAll();
    }

    // Attacks a map object (kind 1) or a unit (kind 0).
    public static void attackTarget(int kind, int index)
    {
        // Kind 1 aims at SpriteMap.mapObjects[index] and kind 0 at unitList.units[index]. Any
        // other kind resets the indicator and returns before anything is sent.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        String name;
        if(kind == 1)
        {
            name = SpriteMap.mapObjects[index].name;
            // Cell to pixel: an object at cell (3, 2) with 16-pixel cells and 8-pixel half sizes
            // gets the cursor at (56, 40).
            BattleScreen.cursorX = SpriteMap.mapObjects[index].x * Widget.cellWidth + Widget.halfWidth;
            BattleScreen.cursorY = SpriteMap.mapObjects[index].y * Widget.cellHeight + Widget.halfHeight;
        } else
        {
            if(kind != 0)
            {
                ProgressBar.resetAll();
                return;
            }
            name = unitList.units[index].label;
            BattleScreen.cursorX = unitList.units[index].posX;
            BattleScreen.cursorY = unitList.units[index].posY;
        }
        BattleScreen.battleIndex = index;
        BattleScreen.battleStage = kind;
        showWait(8800006);
        Packet packet;
        int result;
        // Result 6 returns to the main menu, 5 shows a message and 0 does nothing more. Result 2
        // means the fight was decided at once. Result 1 opens the battle connection, going
        // straight into battle only for units.
        if((result = sendLoginRequest(packet = new Packet(), name, BattleScreen.cursorX, BattleScreen.cursorY, battlefield.posX, battlefield.posY)) == 6)
        {
            ProgressBar.resetAll();
            battleScreen.showMessage("\u041d\u0430\u0440\u0443\u0448\u0435\u043d\u0430 \u0446\u0435\u043b\u043e\u0441\u0442\u043d\u043e\u0441\u0442\u044c", 4000);
            returnToMainMenu();
            return;
        }
        if(result == 5)
        {
            battleScreen.showMessage("\u0410\u0432\u0442\u043e\u043e\u0442\u043a\u0430\u0437 \u043e\u0442 \u0431\u043e\u044f!", 3000);
        } else
        if(result != 0)
        {
            if(result != 2)
            {
                connectToBattle(false, kind == 0);
                ProgressBar.resetAll();
                return;
            }
            // The three ints are read first so that applyBattleResult starts reading at the hero
            // record.
            try
            {
                BattleScreen.allyCount = packet.input.readInt();
                BattleScreen.waveCount = packet.input.readInt();
                BattleScreen.enemyCount = packet.input.readInt();
                applyBattleResult(packet);
                battleScreen.showMessage("\u0422\u044b\r\u043f\u043e\u0431\u0435\u0434\u0438\u043b!", 5000);
                // After the win, a map object gets rank 1, is placed on worldMap again and sets
                // BattleScreen2.mapChanged, while a unit is made non-passive. Both play an effect,
                // for a unit 19 pixels above its position.
                if(kind == 1)
                {
                    SpriteMap.mapObjects[index].rank = 1;
                    worldMap.placeEntity(SpriteMap.mapObjects[index].x, SpriteMap.mapObjects[index].y, SpriteMap.mapObjects[index].height, SpriteMap.mapObjects[index].level);
                    battleScreen.showEffectAt(BattleScreen.cursorX, BattleScreen.cursorY);
                    BattleScreen2.mapChanged = true;
                } else
                {
                    unitList.units[index].passive = false;
                    battleScreen.showEffectAt(unitList.units[index].posX, unitList.units[index].posY - 19);
                }
            }
            catch(IOException exception) { }
        }
        hideWait();
        ProgressBar.resetAll();
    }

    public static boolean openChatWithName(String name)
    {
        // Opens a private chat by player name: request 4500000 with mode 8 and the name. On reply
        // 4500001 it does what selectSlot does, with slot 4 and tab 2, and returns true. Any other
        // reply or an exception returns false.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet = new Packet();
        boolean opened = false;
        try
        {
            packet.output.writeInt(4500000);
            packet.output.writeInt(8);
            packet.output.writeUTF(name);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 4500001)
            {
                selectedSlot = 4;
                statusText = packet.input.readUTF();
                historyIndex = -1;
                newSession = false;
                refreshNameLabel();
                loginForm.status.setText("");
                needRedraw = true;
                battleScreen.setTab(2);
                loginForm.open(1);
                opened = true;
            }
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
        return opened;
    }

    public static void openChatWithId(int id)
    {
        // Same as openChatWithName, but addressed by player id with mode 4 and without a result.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet = new Packet();
        try
        {
            packet.output.writeInt(4500000);
            packet.output.writeInt(4);
            packet.output.writeInt(id);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 4500001)
            {
                selectedSlot = 4;
                statusText = packet.input.readUTF();
                historyIndex = -1;
                newSession = false;
                refreshNameLabel();
                loginForm.status.setText("");
                needRedraw = true;
                battleScreen.setTab(2);
                loginForm.open(1);
            }
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
    }

    public static void showPlayerInfo(int playerId, int tab)
        throws Exception
    {
        // Fetches a player card with request 4630000. On reply 4630001 it copies name, clan,
        // level, rating, online flag, a counted list of lines and a status text into mainMenu's
        // info fields, in that order, and shows screen 63. Any other reply shows a message.
        // Exceptions reach the caller.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet;
        (packet = new Packet()).writeInt(4630000);
        packet.output.writeInt(playerId);
        sendPacket(packet);
        lastResultCode = packet.input.readInt();
        if(lastResultCode == 4630001)
        {
            mainMenu.infoTab = tab;
            mainMenu.infoPlayerId = playerId;
            mainMenu.infoName = packet.input.readUTF();
            mainMenu.infoClan = packet.input.readUTF();
            mainMenu.infoLevel = packet.input.readInt();
            mainMenu.infoRating = packet.input.readInt();
            mainMenu.infoOnline = packet.input.readBoolean();
            int count = packet.input.readInt();
            mainMenu.infoLines = new String[count];
            for(int i = 0; i < count; i++)
                mainMenu.infoLines[i] = packet.input.readUTF();

            mainMenu.infoStatus = packet.input.readUTF();
            showMenu(63);
        } else
        {
            battleScreen.showMessage("\u0418\u0433\u0440\u043e\u043a \u0437\u0430\u043d\u044f\u0442", 4000);
        }
        ProgressBar.resetAll();
    }

    // Sends a bare request and returns the reply code, or -1 on failure.
    public static int sendCommand(int id)
    {
        // Only the reply code is returned; the rest of the reply is not read.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet = new Packet();
        int code = -1;
        try
        {
            packet.writeInt(id);
            sendPacket(packet);
            code = packet.input.readInt();
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
        return code;
    }

    public static void requestExit()
    {
        // Sends request 1408000 and, on reply 1408001, starts effect 3 on the splash effects. The
        // indicator is reset before the reply code is checked, and any exception is swallowed.
        try
        {
            loadingIndicator.show(false, true);
            loadingIndicator.setProgress(10);
            showWait(5600000);
            Packet packet;
            (packet = new Packet()).writeInt(1408000);
            sendPacket(packet);
            ProgressBar.resetAll();
            if(packet.input.readInt() == 1408001)
                effects.start(3);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public static void returnToMainMenu()
    {
        // Activates the splash dialog and then shows menu screen 1 through showMenu, which also
        // updates the hero's pose and mode.
        dialog.activate();
        showMenu(1);
    }

    /**
     * gameCanvas.setKeyHandler is null while the login request runs. Result 2 opens screen 1, 3 opens
     * screen 30, 4 and 6 show the server's errorText, and 5 shows a message. Result 0 returns with
     * setKeyHandler set back to mainMenu and no screen change.
     */
    public static void login(String message)
    {
        gameCanvas.setKeyHandler = null;
        int result;
        // Result 1 adds the player name to the saved logins, rewrites the settings with counter 3
        // and enters the world. setKeyHandler is not restored on this path.
        if(1 == (result = sendLogin(message)))
        {
            rememberName(playerName);
            saveSettings(3);
            enterWorld();
            return;
        }
        gameCanvas.setKeyHandler = mainMenu;
        int screen;
        if(result == 2)
        {
            battleScreen.showMessage("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0438\u043c\u044f");
            screen = 1;
        } else
        if(result == 3)
        {
            battleScreen.showMessage("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c!");
            screen = 30;
        } else
        {
            if(result == 4 || result == 6)
            {
                battleScreen.showMessage(errorText, 5000);
            } else
            {
                if(result != 5)
                    return;
                battleScreen.showMessage("\u042d\u0442\u043e\u0442 \u0433\u0435\u0440\u043e\u0439\r\u0441\u0435\u0439\u0447\u0430\u0441 \u0432 \u0438\u0433\u0440\u0435");
            }
            screen = 1;
        }
        mainMenu.showScreen(screen);
    }

    public static void playBattleRecord(int id, String name)
    {
        // Requests a recorded battle with request 4620000, an id and a name. On 4620001 one int is
        // skipped, the rest of the reply stream is kept in BattleScreen.savedStream, and
        // startBattle gets the packet with true. Otherwise a message is shown and the wait screen
        // hidden.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        showWait(4600000);
        Packet packet = new Packet();
        try
        {
            packet.writeInt(4620000);
            packet.output.writeInt(id);
            packet.output.writeUTF(name);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 4620001)
            {
                packet.input.readInt();
                BattleScreen.savedStream = packet.input;
                BattleScreen2.battleRunning = false;
                BattleScreen2.battleMode = true;
                BattleScreen2.idle = false;
                closeMenu();
                BattleScreen.startBattle(packet, true);
                ProgressBar.resetAll();
                return;
            }
            battleScreen.showMessage("\u0417\u0430\u043f\u0438\u0441\u044c \u0431\u043e\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442", 5000);
        }
        catch(IOException exception) { }
        hideWait();
        ProgressBar.resetAll();
    }

    public static void showWait(int id)
    {
        NetworkThread.instance.show(id);
    }

    public static void hideWait()
    {
        NetworkThread.instance.hide();
    }

    public static void resumeBattle()
    {
        // Rejoins a running battle with request 1320000. On reply 1320001 the hero position, the
        // session data and the battle stream follow, in that order. battleMode and battleRunning
        // are set before the request, so they stay that way even when the reply is refused.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        showWait(8800009);
        Packet packet = new Packet();
        BattleScreen2.battleMode = true;
        BattleScreen2.battleRunning = false;
        try
        {
            packet.output.writeInt(1320000);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 1320001)
            {
                BattleScreen2.idle = false;
                closeMenu();
                battlefield.posX = packet.input.readInt();
                battlefield.posY = packet.input.readInt();
                BattleScreen.sessionData.read(packet.input);
                BattleScreen.startBattle(packet, false);
                ProgressBar.resetAll();
                return;
            }
        }
        catch(Exception exception) { }
        hideWait();
        ProgressBar.resetAll();
    }

    public static void joinBattle()
    {
        // Request 1321000 with a zero argument. Reply 1300011 starts the battle from the stream,
        // and 1300012 or 1321002 fall back to the idle map view with a message. Reply 1321003 sets
        // waitingForJoin, and any other code is reported and shown by logError. Exceptions are
        // swallowed, and lastTick is reset on every path.
        BattleScreen2.battleMode = true;
        BattleScreen2.battleRunning = false;
        try
        {
            Packet packet;
            (packet = new Packet()).output.writeInt(1321000);
            packet.output.writeInt(0);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 1300011)
            {
                BattleScreen2.idle = false;
                closeMenu();
                BattleScreen.startBattle(packet, false);
            } else
            if(code != 1300012 && code != 1321002)
            {
                if(code == 1321003)
                    BattleScreen2.waitingForJoin = true;
                else
                    logError(new StringBuffer().append("startInBattleJoin ").append(code).toString(), true, true, null);
            } else
            {
                gameCanvas.setKeyHandler = battleScreen;
                closeMenu();
                BattleScreen2.idle = true;
                hideWait();
                battlefield.mode = 0;
                battleScreen.showMessage("\u0411\u043e\u0439 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", 2000);
            }
        }
        catch(Exception exception) { }
        battleScreen.lastTick = 0L;
    }

    public static void startBattle()
    {
        // Like joinBattle but with request 1300010, where anything other than reply 1300011,
        // including an exception, counts as not joined.
        BattleScreen2.battleMode = true;
        BattleScreen2.battleRunning = false;
        Packet packet = new Packet();
        boolean joined = false;
        try
        {
            packet.writeInt(1300010);
            packet.output.writeInt(0);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == 1300011)
                joined = true;
        }
        catch(Exception exception)
        {
            joined = false;
        }
        if(joined)
        {
            BattleScreen2.idle = false;
            closeMenu();
            BattleScreen.startBattle(packet, false);
        } else
        {
            // Without a battle, the hero is pushed back from the cursor position through twelve
            // calls to battlefield.pushBack before the idle map view returns.
            for(int n = 0; n < 12; n++)
                battlefield.pushBack(worldMap, BattleScreen.cursorX, BattleScreen.cursorY, lands, decorations);

            gameCanvas.setKeyHandler = battleScreen;
            closeMenu();
            BattleScreen2.idle = true;
            hideWait();
            battlefield.mode = 0;
        }
        battleScreen.lastTick = 0L;
    }

    public static void connectToBattle(boolean joining, boolean start)
    {
        // Opens the battle phase with request 1310000. joining is stored in
        // BattleScreen.retreatRequested, where it later picks joinBattle over startBattle. start
        // decides whether to go straight into the battle or to show menu screen 6 first.
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        showWait(8800002);
        Packet packet = new Packet();
        BattleScreen.retreatRequested = joining;
        try
        {
            packet.writeInt(1310000);
        }
        catch(Exception e)
        {
            // A failure while writing the request code becomes an unchecked exception, which this
            // method does not catch.
            throw new RuntimeException(e.toString());
        }
        // sendPacket sits outside the try. Its own failure path shows the connection-lost dialog,
        // and the reply read below runs inside the try.
        sendPacket(packet);
        try
        {
            int code;
            if((code = packet.input.readInt()) == 1310001)
            {
                if(gameCanvas.skipPaint)
                {
                    MessageForm.closeForm();
                    TextInputBox.restoreScreen();
                }
                BattleScreen.sessionData.read(packet.input);
                boolean timed = packet.input.readBoolean();
                int delay = 0;
                // A timed battle waits 10000 ms plus the server's value. A server value of 5000
                // gives 15000 ms, so startTimer gets 15 seconds; an untimed battle uses
                // refreshInterval seconds.
                if(timed)
                    delay = 10000 + packet.input.readInt();
                battlefield.mode = 2;
                battleScreen.showMessage("\u041f\u0440\u0438\u0433\u043e\u0442\u043e\u0432\u044c\u0441\u044f\r\u043a \u0431\u0438\u0442\u0432\u0435!", 200);
                BattleScreen2.startTimer(timed ? delay / 1000 : refreshInterval, 1);
                if(start)
                {
                    if(BattleScreen.retreatRequested)
                        joinBattle();
                    else
                        startBattle();
                } else
                {
                    showMenu(6);
                }
                ProgressBar.resetAll();
                return;
            }
        }
        catch(Exception exception) { }
        hideWait();
        ProgressBar.resetAll();
    }

    public static void drawBar(Graphics graphics, int x, int y, int w, int h, long value, long max)
    {
        // Draws without clearing the area first.
        drawBar(graphics, x, y, w, h, value, max, false);
    }

    // Draws a bar filled by value / max, coloured from red to green.
    public static void drawBar(Graphics graphics, int x, int y, int w, int h, long value, long max, boolean clear)
    {
        // clear paints the whole w by h area black before the fill, so a bar that got shorter
        // leaves no old pixels behind.
        if(clear)
        {
            graphics.setColor(0);
            graphics.fillRect(x, y, w, h);
        }
        // A max below 1 counts as 1, and value is clamped to 0..limit. Up to half the limit, red
        // stays 255 while green rises; above half, green stays 255 while red falls. Value 30 of
        // 100 gives red 255 and green 153, and value 80 gives red 51 and green 255.
        long limit = Math.max(1L, max);
        long filled;
        int green;
        int red;
        if((filled = Math.max(0L, Math.min(value, limit))) > limit / 2L)
        {
            green = 255;
            if((red = Math.max(0, (int)(-filled * 255L / limit + 255L))) < 0)
                red = 0;
        } else
        {
            red = 255;
            if((green = Math.max(0, (int)(filled * 255L * 2L / limit))) > 255)
                green = 255;
        }
        graphics.setColor(red, green, 0);
        // With w = 50, value 30 of 100 fills 1 + 49 * 30 / 100 = 15 pixels. A full bar fills 50,
        // and an empty one still shows 1 pixel.
        graphics.fillRect(x, y, Math.max(0, (int)(1L + (long)(w - 1) * filled / limit)), h);
    }

    public static void showMenu(int screen)
    {
        // Switches input and painting to mainMenu. The hero takes its attack pose, mode 0 becomes
        // 1, held keys are cleared, and mainMenu becomes both the pending and the current key
        // handler before the screen is shown.
        battlefield.setAttackPose();
        if(battlefield.mode == 0)
            battlefield.mode = 1;
        battlefield.clearKeys();
        gameCanvas.pendingScreenSetKey = mainMenu;
        gameCanvas.setKeyHandler = mainMenu;
        mainMenu.showScreen(screen);
        gameCanvas.setPaused();
    }

    public static void closeMenu()
    {
        // Undoes showMenu: mode 1 goes back to 0, the hero returns to its idle pose unless mode is
        // 3, and the pending key handler is cleared. Modes 2 and 3 are left as they are.
        if(battlefield.mode == 1)
            battlefield.mode = 0;
        if(battlefield.mode != 3)
            battlefield.setIdlePose();
        gameCanvas.pendingScreenSetKey = null;
        gameCanvas.setPaused();
    }

    // Loads the hero and the world map, using the local map cache when it matches the server.
    private static boolean loadWorld()
    {
        new Packet();
        boolean cacheNew = false;
        try
        {
            Packet packet;
            // Sub-request 1 returns the hero as x, y, world id and then the hero record, which
            // have to be read in that order.
            int x = (packet = sendSimpleRequest(1200000, 1, false)).input.readInt();
            int y = packet.input.readInt();
            int worldId = packet.input.readInt();
            battlefield.setPosition(x, y);
            battlefield.load(packet.input);
            BattleScreen2.updateStats();
            battlefield.worldId = worldId;
            loadingIndicator.progress = 10;
            Packet layerPacket;
            // Sub-request 10 returns the map key and its version. The key's checksum and the
            // version make up the cache store name.
            String mapKey = (layerPacket = sendSimpleRequest(1200000, 10, false)).input.readUTF();
            int mapVersion = layerPacket.input.readInt();
            boolean useCache = true;
            // languageId 3 keeps this map out of the cache for both reading and writing.
            if(languageId == 3)
                useCache = false;
            boolean storeCache = false;
            String cacheName = "";
            boolean cached = false;
            String cachedName = "";
            if(useCache)
            {
                Adler32Checksum checksum;
                (checksum = new Adler32Checksum()).update(mapKey.getBytes());
                String prefix;
                String[] names;
                // Stores are named "ll@", the checksum, "@" and the version. Every store with this
                // map's prefix but another version is deleted, and one with the current version
                // becomes the cache candidate.
                if((names = CacheStore.listStores(prefix = new StringBuffer().append("ll@").append(String.valueOf(checksum.getValue())).toString())) != null && names.length > 0)
                {
                    for(int n = 0; n < names.length; n++)
                    {
                        int version;
                        if((version = Integer.parseInt(names[n].substring(names[n].lastIndexOf(64) + 1))) == mapVersion)
                        {
                            cached = true;
                            cachedName = names[n];
                        } else
                        {
                            CacheStore.deleteStore(names[n], true);
                        }
                    }

                }
                long storedSum = 0L;
                // A candidate needs records 4, 0, 1 and 3, and a missing one deletes the store.
                // The checksum runs over records 0, 1 and 3, each without its first 4 bytes, which
                // hold the stored reply code.
                if(cached)
                {
                    if(CacheStore.readRecord(cachedName, 4) == null)
                    {
                        cached = false;
                        CacheStore.deleteStore(cachedName, true);
                    } else
                    {
                        Adler32Checksum sum = new Adler32Checksum();
                        byte[] part0;
                        if((part0 = CacheStore.readRecord(cachedName, 0)) == null)
                        {
                            cached = false;
                            CacheStore.deleteStore(cachedName, true);
                        } else
                        {
                            sum.updateRange(part0, 4, part0.length - 4);
                            byte[] part1;
                            if((part1 = CacheStore.readRecord(cachedName, 1)) == null)
                            {
                                cached = false;
                                CacheStore.deleteStore(cachedName, true);
                            } else
                            {
                                sum.updateRange(part1, 4, part1.length - 4);
                                byte[] part3;
                                if((part3 = CacheStore.readRecord(cachedName, 3)) == null)
                                {
                                    cached = false;
                                    CacheStore.deleteStore(cachedName, true);
                                } else
                                {
                                    sum.updateRange(part3, 4, part3.length - 4);
                                    storedSum = sum.getValue();
                                }
                            }
                        }
                    }
                }
                // Sub-request 11 is sent only while the cached records have passed these checks,
                // and its long must equal the local sum. A mismatch switches to downloading
                // without deleting the store here.
                if(cached && storedSum != (layerPacket = sendSimpleRequest(1200000, 11, false)).input.readLong())
                    cached = false;
                cacheName = new StringBuffer().append(prefix).append("@").append(mapVersion).toString();
                // A fresh download is kept only when CacheStore.reserveSpace grants 200000 bytes.
                // cacheNew then goes to the layer requests as the Packet flag, and storeCache
                // makes their raw replies get written.
                cacheNew = cached ? false : (storeCache = CacheStore.reserveSpace(cacheName, 200000));
            }
            // Layers 2 to 6 map to cache records 0 to 4 and to worldMap chunks 1 to 5, so layer 4
            // is record 2 and chunk 3. A cached record's leading reply code is skipped, leaving
            // the stream where sendSimpleRequest would leave it.
            for(int part = 2; part <= 6; part++)
            {
                if(!cached)
                {
                    layerPacket = sendSimpleRequest(1200000, part, cacheNew);
                } else
                {
                    byte[] data = CacheStore.readRecord(cachedName, part - 2);
                    layerPacket.input = new DataInputStream(new ByteArrayInputStream(data));
                    layerPacket.input.readInt();
                }
                worldMap.readChunk(layerPacket, layerPacket.input, font, part - 1);
                if(storeCache)
                    CacheStore.writeRecord(cacheName, layerPacket.rawResponse, part - 2);
            }

            if(cached)
            {
                // Layer 8, chunk 7, is fetched from the server only when the map came from the
                // cache.
                for(int part = 8; part <= 8; part++)
                {
                    Packet extraPacket = sendSimpleRequest(1200000, part, false);
                    worldMap.readChunk(extraPacket, extraPacket.input, font, part - 1);
                }

            }
            // On every path, layer 17 (chunk 16), info block 9 and finally layer 7 (chunk 6) then
            // come from the server, in this order.
            Packet objectPacket = sendSimpleRequest(1200000, 17, false);
            worldMap.readChunk(objectPacket, objectPacket.input, font, 16);
            Packet infoPacket;
            (infoPacket = sendSimpleRequest(1200000, 9, false)).input.readInt();
            cityName = infoPacket.input.readUTF();
            infoPacket.input.readUTF();
            playerTitle = infoPacket.input.readUTF();
            infoPacket.input.readUTF();
            pvpEnabled = infoPacket.input.readBoolean();
            infoPacket.input.readBoolean();
            clanId = infoPacket.input.readInt();
            clanRank = infoPacket.input.readInt();
            worldName = infoPacket.input.readUTF();
            Packet lastPacket = sendSimpleRequest(1200000, 7, false);
            worldMap.readChunk(lastPacket, lastPacket.input, font, 6);
            return true;
        }
        catch(Exception e)
        {
            // Any failure is reported and shown. The false result makes enterWorld return before
            // it touches the renderer.
            logError("\u041a\u0435\u0448 \u043d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u0438\u0433\u0440\u0443 \u0438 \u043f\u043e\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u0437\u0430\u043d\u043e\u0432\u043e. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u041d\u0415\u0422 \u043f\u0440\u0438 \u0432\u043e\u043f\u0440\u043e\u0441\u0435 \u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0441\u0442\u0430\u0440\u044b\u0445 \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u0438\u043b\u0438 \u0441\u043e\u0442\u0440\u0438\u0442\u0435 \u043f\u0430\u043f\u043a\u0443 temp", true, true, e);
        }
        return false;
    }

    public static void sendExit()
    {
        // Sends request 4100000 once per world session: exitRequested blocks repeats until
        // enterWorld clears it. sendPacket reads the reply, but nothing inspects it.
        if(battleScreen.exitRequested)
            return;
        battleScreen.exitRequested = true;
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(30);
        Packet packet;
        (packet = new Packet()).writeInt(4100000);
        sendPacket(packet);
        ProgressBar.resetAll();
    }

    /**
     * The renderer is rebuilt only after loadWorld succeeds, since it reads the loaded map. A reply
     * other than 1200001, an exception or a failed loadWorld returns before that.
     */
    public static void enterWorld()
    {
        loadingIndicator.show(false, true);
        loadingIndicator.progress = 10;
        showWait(8800008);
        Packet packet = new Packet();
        // exitRequested is cleared and the connect time noted before request 1200000 with argument
        // 0. That request must answer 1200001 before loadWorld fetches the world.
        battleScreen.exitRequested = false;
        lastBattleTime = 0L;
        connectStart = System.currentTimeMillis();
        try
        {
            packet.writeInt(1200000);
            packet.output.writeInt(0);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) != 1200001)
                return;
            if(!loadWorld())
                return;
        }
        catch(Exception exception)
        {
            return;
        }
        loadingIndicator.progress = 100;
        // With the map loaded, the hero is centred within the map bounds and the renderer is
        // rebuilt for the current viewport. scrollTo then gets the hero's position and 2000 before
        // the battle screen is activated.
        battlefield.centerInBounds(viewport, worldMap);
        mapRenderer.resetBounds();
        mapRenderer.updateView(viewport, worldMap, lands);
        battleScreen.reset();
        gameCanvas.clearState();
        ProgressBar.resetAll();
        mainMenu.selection = -1;
        battleScreen.scrollTo(battlefield.posX, battlefield.posY, 2000);
        battleScreen.dragging = false;
        battleScreen.zooming = false;
        lastUpdate = System.currentTimeMillis();
        battleScreen.activate(true);
    }

    public static void setScreenSize(int width, int height)
    {
        // Stores the chosen size and saves settings with counter 3. It then resizes the viewport
        // and the offscreen buffer and lays out both screens again. The map renderer is refreshed
        // only while sessionOpen is set.
        viewHeight = height;
        viewWidth = width;
        saveSettings(3);
        viewport.width = width;
        viewport.height = height;
        OffscreenBuffer.createBuffer(viewport.width, viewport.height);
        mainMenu.layout();
        BattleScreen.screen.layout(viewport, (byte)3, (byte)0, 0, 0, 1);
        if(sessionOpen)
        {
            mapRenderer.setViewport(viewport);
            battlefield.centerInBounds(viewport, worldMap);
            mapRenderer.resetBounds();
            mapRenderer.updateView(viewport, worldMap, lands);
        }
    }

    public static void setServerId(int id)
    {
        // Persists the server choice at once, with counter 3.
        serverId = id;
        saveSettings(3);
    }

    // Adds the name to the saved logins or refreshes its timestamp.
    public static void rememberName(String name)
    {
        // Names are matched exactly. An existing entry gets the current time instead of a second
        // entry, so the list does not grow duplicates, and a new name is appended. Settings are
        // saved with counter 3 either way.
        boolean add = true;
        for(int n = 0; n < friends.size(); n++)
        {
            if(((SavedLogin)friends.elementAt(n)).name.equals(name))
            {
                ((SavedLogin)friends.elementAt(n)).time = System.currentTimeMillis();
                add = false;
                break;
            }
        }

        if(add)
            friends.addElement(new SavedLogin(name));
        saveSettings(3);
    }

    // Writes the settings record (format 30016), padded to 2048 bytes.
    public static void saveSettings(int counter)
    {
        RecordStore store = null;
        try
        {
            // Format 30016 holds, in order, the format id, port, view width and height, server id,
            // player name and the counter argument. Then come two flags, a presence flag with the
            // optional token, and ten byte or boolean settings. A count and each saved login's
            // name and time close it. loadSettings reads these fields in the same order.
            store = openStore(getStoreName(), true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data;
            (data = new DataOutputStream(output)).writeInt(30016);
            data.writeInt(portIndex);
            data.writeInt(viewWidth);
            data.writeInt(viewHeight);
            data.writeInt(serverId);
            data.writeUTF(playerName);
            data.writeInt(counter);
            data.writeBoolean(notifyEnabled);
            data.writeBoolean(autoReconnect);
            if(savedToken != null)
            {
                data.writeBoolean(true);
                data.writeUTF(savedToken);
            } else
            {
                data.writeBoolean(false);
            }
            data.writeByte(volume);
            data.writeByte(speed);
            data.writeByte(mapType);
            data.writeByte(weather);
            data.writeByte(difficulty);
            data.writeByte(languageId);
            data.writeBoolean(inBattle);
            data.writeBoolean(musicOn);
            data.writeByte(gameMode);
            data.writeByte(viewMode);
            data.writeInt(friends.size());
            for(int n = 0; n < friends.size(); n++)
            {
                data.writeUTF(((SavedLogin)friends.elementAt(n)).name);
                data.writeLong(((SavedLogin)friends.elementAt(n)).time);
            }

            data.flush();
            byte[] bytes = output.toByteArray();
            byte[] record;
            // The record is always 2048 bytes: shorter data is followed by zero bytes, and
            // anything past 2048 bytes is cut off.
            int length = Math.min((record = new byte[2048]).length, bytes.length);
            for(int n = 0; n < length; n++)
                record[n] = bytes[n];

            // Record 1 is replaced when it exists and otherwise added. In an empty store,
            // addRecord gives id 1.
            if(store.getNumRecords() >= 1)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
            data.close();
            output.close();
            closeStore(store);
            return;
        }
        catch(Exception exception)
        {
            // An error is swallowed after an attempt to close the store, so a failed save leaves
            // the previous record in place.
            if(store != null)
                try
                {
                    closeStore(store);
                }
                catch(Exception e) { }
            return;
        }
    }

    public static String getStoreName()
    {
        // One store holds the settings record and the cached game data records.
        return "NewFOWOL";
    }

    // Reads the settings record in any of the known formats and rewrites it as the current one.
    public static void loadSettings()
    {
        // gameMode and viewMode are reset to their defaults first, since older formats do not
        // carry them.
        gameMode = 2;
        viewMode = 1;
        RecordStore store = null;
        try
        {
            store = openStore(getStoreName(), true);
            Profiler.logElapsed("LoadMainData openRecordStore");
            // dayCounter starts at 1, so without a stored record loadServerData takes the download
            // path.
            dayCounter = 1;
            if(store.getNumRecords() >= 1)
            {
                Profiler.logElapsed("LoadMainData getNumRecords");
                byte[] record = store.getRecord(1);
                Profiler.logElapsed("LoadMainData getRecord");
                if(record.length > 0)
                {
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    DataInputStream data;
                    int version = (data = new DataInputStream(input)).readInt();
                    // Fields missing from older formats get these defaults. Fields a format does
                    // not list keep their current values.
                    notifyEnabled = true;
                    autoReconnect = true;
                    savedToken = null;
                    boolean outdatedFormat = false;
                    musicOn = true;
                    Profiler.logElapsed(new StringBuffer().append("LoadMainData read ver ").append(version).toString());
                    // 30016 is the format saveSettings writes. Each older branch reads the subset
                    // its format held, in the same relative order.
                    if(version == 30016)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        autoReconnect = data.readBoolean();
                        savedToken = data.readBoolean() ? data.readUTF() : null;
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        musicOn = data.readBoolean();
                        gameMode = data.readByte();
                        viewMode = data.readByte();
                        Profiler.logElapsed("LoadMainData read base data");
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                        Profiler.logElapsed("LoadMainData read names");
                    } else
                    if(version == 30015)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        musicOn = data.readBoolean();
                        gameMode = data.readByte();
                        viewMode = data.readByte();
                        Profiler.logElapsed("LoadMainData read base data");
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                        Profiler.logElapsed("LoadMainData read names");
                    } else
                    if(version == 30014)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        musicOn = data.readBoolean();
                        gameMode = data.readByte();
                        Profiler.logElapsed("LoadMainData read base data");
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                        Profiler.logElapsed("LoadMainData read names");
                    } else
                    if(version == 30013)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        musicOn = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                    } else
                    if(version == 30012)
                    {
                        portIndex = data.readInt();
                        // Formats 30012 and 30011 take the view size from the canvas and skip the
                        // two stored ints in its place.
                        viewWidth = ((Displayable)gameCanvas).getWidth();
                        viewHeight = ((Displayable)gameCanvas).getHeight();
                        data.readInt();
                        data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        musicOn = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                    } else
                    if(version == 30011)
                    {
                        portIndex = data.readInt();
                        viewWidth = ((Displayable)gameCanvas).getWidth();
                        viewHeight = ((Displayable)gameCanvas).getHeight();
                        data.readInt();
                        data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        volume = data.readByte();
                        speed = data.readByte();
                        mapType = data.readByte();
                        weather = data.readByte();
                        difficulty = data.readByte();
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                    } else
                    if(version == 30010)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        // Format 30010 stored volume one higher, so it is shifted down by one.
                        volume = data.readByte() - 1;
                        languageId = data.readByte();
                        inBattle = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                    } else
                    if(version == 30009)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF(), data.readLong()));

                    } else
                    if(version == 30008)
                    {
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                        int count = data.readInt();
                        for(int n = 0; n < count; n++)
                            friends.addElement(new SavedLogin(data.readUTF()));

                    } else
                    if(version == 30007)
                    {
                        // Formats 30007 and older, and any unknown id, mark the record as
                        // outdated.
                        outdatedFormat = true;
                        portIndex = data.readInt();
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                    } else
                    if(version == 30006)
                    {
                        outdatedFormat = true;
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                        notifyEnabled = data.readBoolean();
                    } else
                    if(version == 30005)
                    {
                        outdatedFormat = true;
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        serverId = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                    } else
                    if(version == 30004)
                    {
                        outdatedFormat = true;
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        playerName = data.readUTF();
                        dayCounter = data.readInt();
                    } else
                    if(version == 30003)
                    {
                        outdatedFormat = true;
                        viewWidth = data.readInt();
                        viewHeight = data.readInt();
                        playerName = data.readUTF();
                    } else
                    {
                        outdatedFormat = true;
                    }
                    data.close();
                    input.close();
                    if(outdatedFormat)
                    {
                        // For an outdated record, every record above 1 is deleted, counting down,
                        // which drops the cached game data.
                        for(int n = store.getNumRecords(); n > 1; n--)
                            store.deleteRecord(n);

                    }
                    Profiler.logElapsed("LoadMainData removeAll");
                    // Removes later duplicates by name, keeping the first occurrence, so [a, b, a,
                    // c, b] becomes [a, b, c]. n steps back after a removal so the element that
                    // slid into slot n is checked too.
                    for(int n = 0; n < friends.size(); n++)
                    {
                        for(int m = 0; m < n; m++)
                        {
                            if(((SavedLogin)friends.elementAt(n)).name.equals(((SavedLogin)friends.elementAt(m)).name))
                            {
                                friends.removeElementAt(n);
                                n--;
                                break;
                            }
                        }

                    }

                    Profiler.logElapsed("LoadMainData proc names");
                    closeStore(store);
                    Profiler.logElapsed("LoadMainData closeRecordStore");
                    // The record is rewritten in the current format with counter 2. The two
                    // branches below do the same when the record is empty or absent.
                    saveSettings(2);
                    Profiler.logElapsed("LoadMainData SaveMainData");
                } else
                {
                    closeStore(store);
                    saveSettings(2);
                }
            } else
            {
                closeStore(store);
                saveSettings(2);
            }
        }
        catch(Exception exception)
        {
            // A failure closes the store and keeps the fields read so far, without rewriting the
            // record.
            if(store != null)
                try
                {
                    closeStore(store);
                }
                catch(Exception e) { }
        }
        Profiler.logElapsed("LoadMainData exit");
    }

    public static RecordStore openStore(String name, boolean create)
        throws RecordStoreException
    {
        return RecordStore.openRecordStore(name, create);
    }

    public static void closeStore(RecordStore store)
        throws RecordStoreException
    {
        store.closeRecordStore();
    }

    // Returns a stream over the cached record, positioned after its reply code, or null.
    public static DataInputStream readCachedRecord(int id)
        throws Exception
    {
        // The store is closed before returning. The returned stream reads from the byte array
        // returned by getRecord, not from the store.
        recordStore = openStore(getStoreName(), true);
        // An id above the record count gives null instead of a stream.
        if(recordStore.getNumRecords() >= id)
        {
            byte[] record = recordStore.getRecord(id);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream data;
            (data = new DataInputStream(input)).readInt();
            closeStore(recordStore);
            return data;
        } else
        {
            closeStore(recordStore);
            return null;
        }
    }

    public static void writeCachedRecord(int id, byte data[])
        throws Exception
    {
        // Replaces record id when the store already has that many records; otherwise it appends,
        // and the record lands at the next free id. Writes to a new store therefore have to come
        // in increasing id order for each record to end up at the id asked for. The store is
        // closed in finally on both paths.
        recordStore = openStore(getStoreName(), true);
        try
        {
            if(recordStore.getNumRecords() >= id)
                recordStore.setRecord(id, data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
        }
        finally
        {
            closeStore(recordStore);
        }
    }

    private static int[][][] readIntArray3(Packet packet)
        throws Exception
    {
        // Each level is a count followed by that many elements: a three-level array is a count of
        // two-level arrays, each a count of int arrays, each a count of ints.
        int[][][] result = new int[packet.input.readInt()][][];
        for(int i = 0; i < result.length; i++)
            result[i] = readIntArray2(packet);

        return result;
    }

    private static int[][] readIntArray2(Packet packet)
        throws Exception
    {
        int[][] result = new int[packet.input.readInt()][];
        for(int i = 0; i < result.length; i++)
            result[i] = readIntArray(packet);

        return result;
    }

    private static int[] readIntArray(Packet packet)
        throws Exception
    {
        int[] result = new int[packet.input.readInt()];
        for(int i = 0; i < result.length; i++)
            result[i] = packet.input.readInt();

        return result;
    }

    // Reads the game constants sent by the server.
    private static void loadConstants(Packet packet)
    {
        // Reads the constants reply field by field in a fixed order, and each discarded read keeps
        // the stream aligned with the server's layout. Adding or removing a read therefore shifts
        // every later field. After an exception, the fields read so far keep their new values and
        // the rest their old ones, and an error is shown without a server report.
        try
        {
            startPositions = readIntArray(packet);
            packet.input.readUTF();
            packet.input.readBoolean();
            packet.input.readUTF();
            packet.input.readUTF();
            packet.input.readUTF();
            skillNames = new String[packet.input.readInt()];
            for(int n = 0; n < skillNames.length; n++)
                skillNames[n] = packet.input.readUTF();

            // Help group 19 holds one title and one text per skill, plus one more of each, so both
            // arrays have skillNames.length + 1 entries.
            GameCanvas2.helpTitles[19] = new String[skillNames.length + 1];
            for(int n = 0; n < skillNames.length + 1; n++)
                GameCanvas2.helpTitles[19][n] = packet.input.readUTF();

            GameCanvas2.helpTexts[19] = new String[skillNames.length + 1];
            for(int n = 0; n < skillNames.length + 1; n++)
                GameCanvas2.helpTexts[19][n] = packet.input.readUTF();

            Enemy.retreatScale = packet.input.readInt();
            Enemy.idleRange = packet.input.readInt();
            Enemy.wakeRange = packet.input.readInt();
            Enemy.routes = readIntArray3(packet);
            packet.input.readInt();
            Strategy.totalKills = packet.input.readInt();
            Strategy.totalTurns = packet.input.readInt();
            reserveSlots = packet.input.readInt();
            totalRounds = packet.input.readInt();
            packet.input.readInt();
            defaultCost = packet.input.readInt();
            roundTime = packet.input.readInt();
            packet.input.readInt();
            priceLabel = packet.input.readUTF();
            packet.input.readInt();
            packet.input.readInt();
            rallyCost = packet.input.readInt();
            packet.input.readUTF();
            packet.input.readUTF();
            packet.input.readInt();
            repeatDelay = packet.input.readInt();
            minLevel = packet.input.readInt();
            maxDelta = packet.input.readInt();
            packet.input.readInt();
            timeoutMillis = packet.input.readInt();
            rewardA = packet.input.readInt();
            rewardB = packet.input.readInt();
            rewardC = packet.input.readInt();
            rewardD = packet.input.readInt();
            rewardE = packet.input.readInt();
            rewardF = packet.input.readInt();
            crystalCost = packet.input.readInt();
            packet.input.readInt();
            gemCost = packet.input.readInt();
            repairCost = packet.input.readInt();
            moveCost = packet.input.readInt();
            buildCost = packet.input.readInt();
            packet.input.readInt();
            tradeFee = packet.input.readInt();
            shieldCost = packet.input.readInt();
            scoutCost = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            startLives = packet.input.readInt();
            maxHealth = packet.input.readInt();
            baseDamage = packet.input.readInt();
            maxMana = packet.input.readInt();
            packet.input.readInt();
            retryDelay = packet.input.readInt();
            sessionLength = packet.input.readInt();
            unitCosts = new int[packet.input.readInt()];
            for(int n = 0; n < unitCosts.length; n++)
                unitCosts[n] = packet.input.readInt();

            level2Cost = packet.input.readInt();
            level3Cost = packet.input.readInt();
            reinforceCost = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            maxGold = packet.input.readInt();
            maxLevel = packet.input.readInt();
            dropRates = new int[packet.input.readInt()];
            for(int n = 0; n < dropRates.length; n++)
                dropRates[n] = packet.input.readInt();

            dropWeights = new int[packet.input.readInt()];
            for(int n = 0; n < dropWeights.length; n++)
                dropWeights[n] = packet.input.readInt();

            packet.input.readInt();
            maxEnergy = packet.input.readInt();
            maxGems = packet.input.readInt();
            defaultLevels = new int[packet.input.readInt()];
            for(int n = 0; n < defaultLevels.length; n++)
                defaultLevels[n] = packet.input.readInt();

            aiLevel = packet.input.readInt();
            aiBudget = packet.input.readInt();
            halfHourMillis = packet.input.readLong();
            dayMillis = packet.input.readLong();
            sessionTimeout = packet.input.readLong();
            // Each colour entry is a name followed by three ints, stored in SpriteFont.colors
            // under that name. A repeated name replaces the earlier entry.
            int glyphCount = packet.input.readInt();
            for(int n = 0; n < glyphCount; n++)
                SpriteFont.colors.put(packet.input.readUTF(), new int[] {
                    packet.input.readInt(), packet.input.readInt(), packet.input.readInt()
                });

            packet.input.readInt();
            aiLimit = packet.input.readInt();
            int skipped = packet.input.readInt();
            for(int n = 0; n < skipped; n++)
                packet.input.readUTF();

            aiCount = packet.input.readInt();
            toughness = readIntArray(packet);
            attackRates = readIntArray(packet);
            armorTable = readIntArray(packet);
            healthTable = readIntArray(packet);
            // From healthTable on, each table is followed by a discarded int and the marker string
            // that goes with the next table.
            packet.input.readInt();
            markerA = packet.input.readUTF();
            rangeTable = readIntArray(packet);
            packet.input.readInt();
            markerB = packet.input.readUTF();
            speedTable = readIntArray(packet);
            packet.input.readInt();
            markerC = packet.input.readUTF();
            moraleTable = readIntArray(packet);
            packet.input.readInt();
            markerD = packet.input.readUTF();
            supplyTable = readIntArray(packet);
            packet.input.readInt();
            markerE = packet.input.readUTF();
            ammoTable = readIntArray(packet);
            packet.input.readInt();
            markerF = packet.input.readUTF();
            fuelTable = readIntArray(packet);
            packet.input.readInt();
            markerG = packet.input.readUTF();
            repairTable = readIntArray(packet);
            packet.input.readInt();
            markerH = packet.input.readUTF();
            separator = packet.input.readUTF();
            cooldowns = readIntArray(packet);
            costTable = readIntArray(packet);
            hitChances = readIntArray(packet);
            dodgeChances = readIntArray(packet);
            readIntArray(packet);
            levelRanges = readIntArray(packet);
            stringsA = new String[packet.input.readInt()];
            for(int n = 0; n < stringsA.length; n++)
                stringsA[n] = packet.input.readUTF();

            stringsB = new String[packet.input.readInt()];
            for(int n = 0; n < stringsB.length; n++)
                stringsB[n] = packet.input.readUTF();

            stringsC = new String[packet.input.readInt()];
            for(int n = 0; n < stringsC.length; n++)
                stringsC[n] = packet.input.readUTF();

            ClanConfig.createCost = packet.input.readInt();
            ClanConfig.renameCost = packet.input.readInt();
            ClanConfig.levelCosts = readIntArray(packet);
            ClanConfig.levelLimits = readIntArray(packet);
            ClanConfig.minLevel = packet.input.readInt();
            ClanConfig.maxMembers = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            ClanConfig.taxRate = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            readIntArray2(packet);
            Balance.size = new int[2];
            Balance.size[0] = packet.input.readInt();
            Balance.size[1] = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            ClanConfig.warCost = packet.input.readInt();
            packet.input.readInt();
            packet.input.readInt();
            ClanConfig.baseIncome = packet.input.readInt();
            ClanConfig.towerCost = packet.input.readInt();
            ClanConfig.wallCost = packet.input.readInt();
            ClanConfig.gateCost = packet.input.readInt();
            ClanConfig.guardCost = packet.input.readInt();
            packet.input.readInt();
            readIntArray(packet);
            readIntArray2(packet);
            ClanConfig.maxTowns = packet.input.readInt();
            ClanConfig.rewards = readIntArray(packet);
            refreshInterval = packet.input.readInt();
            retryCount = packet.input.readInt();
            maxConnections = packet.input.readInt();
            timeoutSeconds = packet.input.readInt();
            heartbeatSeconds = packet.input.readInt();
            serverGroup = packet.input.readUTF();
            heartbeatMillis = packet.input.readLong();
            // minDelta closes the block. compareLevels compares level differences against it.
            minDelta = packet.input.readInt();
            return;
        }
        catch(Exception e)
        {
            logError("Can't load constants", false, true, e);
        }
    }

    // Loads sprite data from the server or, when fromCache is set, from the record store.
    private static void loadGraphics(boolean fromCache)
    {
        try
        {
            Packet packet = new Packet();
            // The nested loadImages calls run innermost first, because Java evaluates arguments
            // before each call. Each call gets two labels, a record number, a settings value, both
            // cache flags and a number from 900 to 950. The innermost call gets 5 as its record
            // number, and each result goes into the next call in that position. record ends up
            // holding the last call's result.
            int record = ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432",
                "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u044d\u0444\u0444\u0435\u043a\u0442\u0430",
                ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0433\u043e\u043b\u043e\u0432",
                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0433\u043e\u043b\u043e\u0432\u044b",
                    ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u0435\u043b\u044c",
                        "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0437\u0435\u043c\u043b\u0438",
                        ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0434\u0435\u043a\u043e\u0440\u0430",
                            "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0434\u0435\u043a\u043e\u0440\u0430",
                            ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0442\u0435\u043b",
                                "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u0442\u0435\u043b\u0430",
                                ImageLoader.loadImages("\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0435\u0439",
                                    "\u0413\u0440\u0430\u0444\u0438\u043a\u0430\r\u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0430",
                                    5, volume, fromCache, cacheEnabled, 900),
                                speed, fromCache, cacheEnabled, 910),
                            mapType, fromCache, cacheEnabled, 920),
                        weather, fromCache, cacheEnabled, 930),
                    speed, fromCache, cacheEnabled, 940),
                0, fromCache, cacheEnabled, 950);
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0435\u0439").toString());
            // Every group below follows this pattern. From the cache, it reads record number
            // record when caching is on. From the network, it sends request 1000000 with a group
            // id and a setting and, with caching on, stores the raw reply at the same record
            // number. Characters use group 960 with volume.
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 960, volume, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\u0438\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            characters = new CharacterSprite[packet.input.readInt()];
            for(int n = 0; n < characters.length; n++)
            {
                loadingIndicator.setMessage(new StringBuffer().append("\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436\r").append(n).append("/").append(characters.length).toString());
                characters[n] = new CharacterSprite(packet.input);
            }

            // record advances by one per group, so characters, bodies, decorations, lands, heads,
            // creatures and the world map take seven consecutive records.
            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0442\u0435\u043b").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 961, speed, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u0422\u0435\u043b\u0430\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            bodies = new MapObject2[packet.input.readInt()];
            for(int n = 0; n < bodies.length; n++)
            {
                loadingIndicator.setMessage(new StringBuffer().append("\u0422\u0435\u043b\u043e\r").append(n).append("/").append(bodies.length).toString());
                bodies[n] = new MapObject2(packet.input);
            }

            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0434\u0435\u043a\u043e\u0440\u0430").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 962, mapType, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u0414\u0435\u043a\u043e\u0440\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d");
            // The extent fields are reset so that a reload with fewer or smaller decorations does
            // not keep old maxima.
            maxDecorationHeight = 0;
            maxDecorationSpan = 0;
            maxDecorationOffset = 0;
            maxDecorationRemainder = 0;
            Vector vector = new Vector();
            decorations = new MapState[packet.input.readInt()];
            for(int n = 0; n < decorations.length; n++)
            {
                loadingIndicator.setMessage(new StringBuffer().append("\u0414\u0435\u043a\u043e\u0440\u0430\u0446\u0438\u044f\r").append(n).append("/").append(decorations.length).toString());
                decorations[n] = new MapState(packet.input);
                MapState decoration;
                // maxDecorationHeight and maxDecorationSpan both track height and end equal.
                // maxDecorationOffset is the largest halfWidth, and maxDecorationRemainder is the
                // largest tileCols minus halfWidth, so a decoration 10 tiles wide with halfWidth 4
                // gives 6.
                if((decoration = decorations[n]).height > maxDecorationHeight)
                    maxDecorationHeight = decoration.height;
                if(decoration.height > maxDecorationSpan)
                    maxDecorationSpan = decoration.height;
                if(decoration.halfWidth > maxDecorationOffset)
                    maxDecorationOffset = decoration.halfWidth;
                if(decoration.tileCols - decoration.halfWidth > maxDecorationRemainder)
                    maxDecorationRemainder = decoration.tileCols - decoration.halfWidth;
                // decorationIndexes lists the decorations with flags >= 0, in load order.
                if(decoration.flags >= 0)
                    vector.addElement(new Integer(n));
            }

            decorationIndexes = new int[vector.size()];
            for(int n = 0; n < vector.size(); n++)
                decorationIndexes[n] = ((Integer)vector.elementAt(n)).intValue();

            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0437\u0435\u043c\u0435\u043b\u044c").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 963, weather, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u0417\u0435\u043c\u043b\u0438\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            lands = new Widget[packet.input.readInt()];
            for(int n = 0; n < lands.length; n++)
            {
                loadingIndicator.setMessage(new StringBuffer().append("\u0417\u0435\u043c\u043b\u044f\r").append(n).append("/").append(lands.length).toString());
                lands[n] = new Widget(packet.input);
            }

            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0433\u043e\u043b\u043e\u0432").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 964, speed, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u0413\u043e\u043b\u043e\u0432\u044b\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            heads = new RegionPair[packet.input.readInt()];
            for(int n = 0; n < heads.length; n++)
            {
                loadingIndicator.setMessage(new StringBuffer().append("\u0413\u043e\u043b\u043e\u0432\u0430\r").append(n).append("/").append(heads.length).toString());
                heads[n] = new RegionPair(packet.input);
            }

            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u0441\u0443\u0449\u0435\u0441\u0442\u0432").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendTwoValueRequest(1000000, 965, difficulty, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0430\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            // The creatures record holds three consecutive parts, read by UnitRenderer.loadTypes,
            // Resources.readSprites and readUnits in that order.
            UnitRenderer.loadTypes(packet);
            Resources.readSprites(packet.input);
            readUnits(packet.input);
            record++;
            loadingIndicator.setMessage(new StringBuffer().append(fromCache ? "[\u041a\u044d\u0448]" : "[\u0421\u0435\u0442\u044c]").append("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043a\u0430\u0440\u0442\u044b \u043c\u0438\u0440\u0430").toString());
            if(fromCache)
            {
                if(cacheEnabled)
                    packet.input = readCachedRecord(record);
            } else
            {
                packet = sendSimpleRequest(1000000, 71, cacheEnabled);
                if(cacheEnabled)
                    writeCachedRecord(record, packet.rawResponse);
            }
            loadingIndicator.setMessage("\u041a\u0430\u0440\u0442\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430");
            // The world map record carries tile width, tile height, two padding values and a
            // length-prefixed image file that Image.createImage decodes.
            mapTileWidth = packet.input.readInt();
            mapTileHeight = packet.input.readInt();
            mapPadX = packet.input.readInt();
            mapPadY = packet.input.readInt();
            byte[] bytes = new byte[packet.input.readInt()];
            packet.input.read(bytes);
            mapImage = Image.createImage(bytes, 0, bytes.length);
            return;
        }
        catch(Exception e)
        {
            // A failure is reported and shown, with the cache flag in the text. Arrays loaded
            // before the failure keep their new contents.
            logError(new StringBuffer().append("ERROR in loadSomeData ").append(fromCache).append(" ").append(e.toString()).toString(), true, true, e);
        }
    }

    // Downloads skills, constants and graphics, or reads them from the cache when the server data id is unchanged.
    private static void loadServerData()
        throws Exception
    {
        boolean reload = true;
        loadingIndicator.setMessage("[\u0421\u0435\u0442\u044c]\r\u0418\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f");
        // With caching on, the data id stored in record 2, after its reply code, is compared with
        // the id the server returns for sub-request 10, and equal ids allow the cached path. The
        // new reply is stored in record 2 either way.
        if(cacheEnabled)
        {
            DataInputStream cached;
            int storedId = (cached = readCachedRecord(2)) != null ? cached.readInt() : -1;
            Packet packet;
            int id;
            if((id = (packet = sendSimpleRequest(1000000, 10, true)).input.readInt()) == storedId)
                reload = false;
            writeCachedRecord(2, packet.rawResponse);
        }
        loadingIndicator.setMessage("[\u0421\u0435\u0442\u044c]\u0428\u0440\u0438\u0444\u0442\u044b");
        // The small font comes from the server on both paths.
        Packet fontPacket = sendSimpleRequest(1000000, 13, false);
        smallFont = new SpriteFont(fontPacket.input, 8);
        // dayCounter is the counter read from the settings record. Any value but 3, or debugMode,
        // forces the download path even when the ids match.
        if(dayCounter != 3)
            reload = true;
        if(debugMode)
            reload = true;
        loadingIndicator.progress = 70;
        if(reload)
        {
            boolean cache = false;
            if(cacheEnabled)
                cache = true;
            // The skill request is sub-request 1 with the client id string, and its whole reply,
            // code included, goes to record 3. The constants reply, from sub-request 3 with false,
            // goes to record 4. The cached path below reads the same two records back.
            Packet skillPacket = new Packet(cache);
            loadingIndicator.setMessage("[\u0421\u0435\u0442\u044c]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043d\u0430\u0432\u044b\u043a\u043e\u0432");
            skillPacket.writeInt(1000000);
            skillPacket.output.writeInt(1);
            skillPacket.output.writeUTF("newgameclient053");
            sendPacket(skillPacket);
            skillPacket.input.readInt();
            if(cacheEnabled)
                writeCachedRecord(3, skillPacket.rawResponse);
            loadingIndicator.setMessage("\u041d\u0430\u0432\u044b\u043a\u0438\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
            UnitType.load(skillPacket);
            loadingIndicator.progress = 75;
            loadingIndicator.progress = 80;
            Packet constantsPacket = new Packet(cache);
            loadingIndicator.setMessage("[\u0421\u0435\u0442\u044c]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            constantsPacket.writeInt(1000000);
            constantsPacket.output.writeInt(3);
            constantsPacket.output.writeBoolean(false);
            sendPacket(constantsPacket);
            constantsPacket.input.readInt();
            if(cacheEnabled)
                writeCachedRecord(4, constantsPacket.rawResponse);
            loadingIndicator.setMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            loadConstants(constantsPacket);
            loadingIndicator.progress = 85;
            // loadGraphics(false) downloads every sprite group and, with caching on, stores each
            // one.
            loadGraphics(false);
            loadingIndicator.progress = 95;
        } else
        {
            Packet packet = new Packet();
            loadingIndicator.setMessage("[\u041a\u044d\u0448]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043d\u0430\u0432\u044b\u043a\u043e\u0432");
            // On the cached path, records 3 and 4 feed the same loaders and loadGraphics reads its
            // records from the cache. Sub-request 11 is then sent, and everything after its reply
            // code goes unread.
            packet.input = readCachedRecord(3);
            UnitType.load(packet);
            loadingIndicator.setMessage("[\u041a\u044d\u0448]\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\r\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
            packet.input = readCachedRecord(4);
            loadConstants(packet);
            loadGraphics(true);
            sendSimpleRequest(1000000, 11, false);
        }
        loadingIndicator.setMessage("\u0414\u0430\u043d\u043d\u044b\u0435\r\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u044b");
    }

    // Sets up the screen size and cache mode; returns false when the saved size does not fit the screen.
    public static boolean initDisplay()
    {
        boolean fits = true;
        effects = new SplashScreen2();
        serverId = 8;
        // The canvas size is clamped to 116..640 pixels per side and used as the viewport size, so
        // a 100x700 canvas becomes 116x640.
        canvasWidth = ((Displayable)gameCanvas).getWidth();
        canvasHeight = ((Displayable)gameCanvas).getHeight();
        if(canvasWidth < 116)
            canvasWidth = 116;
        if(canvasWidth > 640)
            canvasWidth = 640;
        if(canvasHeight < 116)
            canvasHeight = 116;
        if(canvasHeight > 640)
            canvasHeight = 640;
        viewWidth = canvasWidth;
        viewHeight = canvasHeight;
        viewport.width = viewWidth;
        viewport.height = viewHeight;
        try
        {
            RecordStore store = openStore(getStoreName(), true);
            // This switch runs before loadSettings, so it sees languageId as it stands before the
            // saved value is read. 1 keeps caching only when the store's used plus free size
            // reaches 512000 bytes, 2 turns caching on, 3 turns it off, and other values leave it
            // as it is.
            switch(languageId)
            {
            case 1: // '\001'
                if(store.getSize() + store.getSizeAvailable() < 512000)
                    cacheEnabled = false;
                break;

            case 2: // '\002'
                cacheEnabled = true;
                break;

            case 3: // '\003'
                cacheEnabled = false;
                break;
            }
            closeStore(store);
        }
        catch(RecordStoreException recordstoreexception) { }
        loadSettings();
        // The saved size is clamped the same way. fits becomes false when the saved size exceeds
        // the canvas in either direction, and the viewport takes the saved size anyway. A saved
        // 176x208 on a 240x320 canvas fits, while a saved 360x640 does not.
        if(viewWidth < 116)
            viewWidth = 116;
        if(viewWidth > 640)
            viewWidth = 640;
        if(viewHeight < 116)
            viewHeight = 116;
        if(viewHeight > 640)
            viewHeight = 640;
        if(viewport.width < viewWidth || viewport.height < viewHeight)
            fits = false;
        viewport.width = viewWidth;
        viewport.height = viewHeight;
        effects.loadLogos();
        // The main font is built from packaged images, and the offscreen buffer gets the final
        // viewport size.
        font = new SpriteFont("/Data/All/Font2.png", "/Data/All/FontAnim/", 8, false, 200, 1);
        OffscreenBuffer.createBuffer(viewport.width, viewport.height);
        return fits;
    }

    // Writes an int in the protocol's byte order, each byte offset by -128.
    private static boolean writeRawInt(int value)
    {
        // Bytes go least significant first, each lowered by 128. 300 (0x012C) becomes 44, 1, 0, 0
        // minus 128 each, that is -84, -127, -128, -128. A throwing socket write gives false.
        writeBuffer[0] = (byte)((value >> 0 & 0xff) - 128);
        writeBuffer[1] = (byte)((value >> 8 & 0xff) - 128);
        writeBuffer[2] = (byte)((value >> 16 & 0xff) - 128);
        writeBuffer[3] = (byte)((value >> 24 & 0xff) - 128);
        try
        {
            socketOut.write(writeBuffer);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    // Reads an int written by writeRawInt; -1 on end of stream, error or a 120 s stall.
    private static int readRawInt()
    {
        try
        {
            // Collects exactly four bytes, retrying after partial reads. A read that returns 0
            // counts toward the 120000 ms stall limit, and any byte received restarts it. End of
            // stream gives -1.
            int received = 0;
            long lastRead = System.currentTimeMillis();
            while(received < 4)
            {
                int read;
                if((read = socketIn.read(readBuffer, received, 4 - received)) == -1)
                    return -1;
                if(read > 0)
                {
                    lastRead = System.currentTimeMillis();
                    received += read;
                } else
                if(System.currentTimeMillis() - lastRead >= 120000L)
                    return -1;
                Thread.yield();
            }
        }
        catch(Exception e)
        {
            logError(new StringBuffer().append("ERROR in read int is ").append(e.toString()).toString(), true, true, e);
            return -1;
        }
        // Each byte is raised by 128 back to 0..255 and shifted into place; the addition binds
        // before the shifts. -84, -127, -128, -128 gives 44 + 256 = 300.
        return readBuffer[0] + 128 << 0 | readBuffer[1] + 128 << 8 | readBuffer[2] + 128 << 16 | readBuffer[3] + 128 << 24;
    }

    // Sends the packet and reads the length-prefixed reply into it.
    public static boolean sendPacket(Packet packet)
    {
        // Marks the start of a request in lastRequestTime and requestBusy. The finally block
        // updates both again when the exchange ends, exceptions included.
        lastRequestTime = System.currentTimeMillis();
        requestBusy = true;
        try
        {
            packet.ok = true;
            int length = -10000;
            try
            {
                // The lock spans both the write and the read, so requests sent through here never
                // interleave on the shared socket or take each other's replies.
                synchronized(requestLock)
                {
                    // The count includes the 4-byte length prefix and is added before the write is
                    // known to succeed.
                    bytesSent += (long)(packet.buffer.size() + 4);
                    if(!writeRawInt(packet.buffer.size()))
                    {
                        packet.ok = false;
                    } else
                    {
                        // length doubles as a stage marker for the failure log. It holds -10000 if
                        // the length prefix could not be written and -11000 once the request has
                        // been sent. It then holds the reply length, replaced by -12000 on a 120 s
                        // stall or -13000 at end of stream.
                        length = -11000;
                        byte[] request = packet.buffer.toByteArray();
                        // The request buffer and its stream are closed and set to null after
                        // sending, so each Packet carries one request only.
                        packet.buffer.reset();
                        socketOut.write(request, 0, request.length);
                        socketOut.flush();
                        packet.buffer.close();
                        packet.output.close();
                        packet.buffer = null;
                        packet.output = null;
                        // A reply length below 1 or above 500000 bytes fails the exchange without
                        // reading the body.
                        if((length = readRawInt()) < 1)
                            packet.ok = false;
                        else
                        if(length <= 500000)
                        {
                            bytesReceived += (long)(length + 4);
                            byte[] response = new byte[length];
                            int received = 0;
                            long lastRead = System.currentTimeMillis();
                            while(received < length)
                            {
                                int read;
                                if((read = socketIn.read(response, received, length - received)) == -1)
                                {
                                    length = -13000;
                                    packet.ok = false;
                                    break;
                                }
                                if(read > 0)
                                {
                                    lastRead = System.currentTimeMillis();
                                    received += read;
                                } else
                                if(System.currentTimeMillis() - lastRead >= 120000L)
                                {
                                    length = -12000;
                                    packet.ok = false;
                                    break;
                                }
                                Thread.yield();
                            }
                            // The packet gets the reply through beginRead only when the whole body
                            // arrived. On failure, packet.input is not replaced.
                            if(packet.ok)
                                packet.beginRead(response, true);
                        } else
                        {
                            packet.ok = false;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                System.out.println("SendRequest error");
                packet.ok = false;
                logError(new StringBuffer().append("ERROR in SendRequest is ").append(e.toString()).toString(), true, false, e);
            }
            // Any failure is logged with the stage marker, reported to the server and shown as the
            // connection-lost dialog. The method still returns packet.ok.
            if(!packet.ok)
            {
                System.out.println("SendRequest error");
                logError(new StringBuffer().append("BAD in SendRequest is ").append(length).append(" ").toString(), true, false, null);
                showError("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u0438\u0433\u0440\u0443.");
            }
        }
        finally
        {
            lastRequestTime = System.currentTimeMillis();
            requestBusy = false;
        }
        return packet.ok;
    }

    public static void showError(String text)
    {
        // Stops a running battle and the progress indicator, and restores the screen when
        // gameCanvas.skipPaint is set. It then sets up mainMenu screen 14 as a closable modal
        // dialog with the text as both header and footer. The switch is only requested here, with
        // dialog and mainMenu queued as the next screens.
        BattleScreen2.battleRunning = false;
        ProgressBar.resetAll();
        if(gameCanvas.skipPaint)
        {
            TextInputBox.restoreScreen();
            MessageForm.closeForm();
        }
        gameCanvas.clearState();
        gameCanvas.nextScreen1 = dialog;
        gameCanvas.nextScreen2 = mainMenu;
        gameCanvas.keyHandlerNext = mainMenu;
        mainMenu.pendingTarget = 21;
        mainMenu.dialogModal = true;
        mainMenu.closable = true;
        mainMenu.leftLabel = "\u041e\u043a";
        mainMenu.headerText = text;
        mainMenu.footerText = text;
        mainMenu.showScreen(14);
        gameCanvas.requestSwitch();
    }

    // Prints the error, optionally reports it to the server and optionally shows it to the player.
    public static void logError(String text, boolean report, boolean show, Exception e)
    {
        // Reporting opens a separate socket to serverHost on port 54001 and writes one UTF string:
        // player name, client id and text joined by " || ". Since it leaves the game socket alone,
        // sendPacket can call it while the game connection is broken. Any failure while reporting
        // is swallowed after closing whatever was opened.
        StreamConnection connection = null;
        DataOutputStream output = null;
        try
        {
            if(e != null)
                e.printStackTrace();
            if(report)
            {
                System.out.println(text);
                connection = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(serverHost).append(":54001").toString());
                Connection plainConnection = connection;
                (output = ((OutputConnection)connection).openDataOutputStream()).writeUTF(new StringBuffer().append(playerName).append(" || ").append("newgameclient053").append(" || ").append(text).toString());
                output.flush();
                output.close();
                plainConnection.close();
            }
        }
        catch(Exception exception)
        {
            if(output != null)
                try
                {
                    output.close();
                }
                catch(IOException ioexception) { }
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(IOException ioexception) { }
        }
        // show displays the text through showError after the report, whether or not the report
        // went through.
        if(show)
            showError(text);
    }

    // Connects to the saved port or scans the known ports; returns 3 when connected, 4 after a successful scan.
    private static int connect()
    {
        boolean scan = false;
        int result = 0;
        try
        {
            // portIndex holds a port number, with -1 meaning none saved. -1 is replaced by the
            // first listed port, so a first start tries that port directly.
            if(portIndex == -1)
                portIndex = ports[0];
            if(portIndex != -1)
            {
                // If the saved port fails to open (result 1), it is forgotten and every listed
                // port is tried in order, including the one that just failed.
                if((result = tryPort(portIndex)) == 1)
                {
                    portIndex = -1;
                    scan = true;
                }
            } else
            {
                scan = true;
            }
            if(scan)
            {
                // The first port that opens is saved with counter 2 whatever its handshake said,
                // and the method returns 4, so startMidlet asks for a restart instead of carrying
                // on. If no port opens, an error is shown and the last result, 1, is returned.
                for(int n = 0; n < ports.length; n++)
                {
                    if((result = tryPort(ports[n])) != 1)
                    {
                        portIndex = ports[n];
                        saveSettings(2);
                        return 4;
                    }
                }

                showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435");
                return result;
            }
            // Without a scan, the saved port's own result comes back: 3 when the server accepted
            // the client, 2 when it did not.
            return result;
        }
        catch(Exception exception)
        {
            return 1;
        }
    }

    // Opens the socket on the given port; returns 1 on failure, 3 if the server accepts the client, 2 otherwise.
    private static int tryPort(int port)
    {
        // Opening runs in a PortOpener thread so that a hanging connect holds this method only as
        // long as the wait. The loop checks once a second for up to 60 s and stops early once the
        // thread has connected or given up.
        int result = 1;
        try
        {
            loadingIndicator.setMessage(new StringBuffer().append("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435\r\u043d\u0430 \u043f\u043e\u0440\u0442 ").append(port).toString());
            PortOpener opener = new PortOpener(port);
            Thread thread = new Thread(opener);
            long start = System.currentTimeMillis();
            thread.start();
            while(System.currentTimeMillis() - start < 60000L && !opener.connected && opener.running)
                Thread.sleep(1000L);
            if(!opener.connected)
                return 1;
            // Once connected, both streams are opened and a handshake is sent: request 8000000
            // with the client id string. Reply 1 gives 3 and any other reply gives 2, while an
            // exception here leaves 1.
            socketOut = ((OutputConnection)socket).openOutputStream();
            socketIn = ((InputConnection)socket).openInputStream();
            Packet packet;
            (packet = new Packet()).output.writeInt(8000000);
            packet.output.writeUTF("newgameclient053");
            sendPacket(packet);
            int code;
            result = (code = packet.input.readInt()) == 1 ? 3 : 2;
            lastPingTime = System.currentTimeMillis();
        }
        catch(Exception exception) { }
        return result;
    }

    // Opens the game socket in a background thread.
    private static final class PortOpener implements Runnable
    {
        /**
         * connected and running are written by the opener thread and polled by tryPort. running
         * drops to false when the attempt ends either way, and connected is set only after socket
         * has been assigned.
         */
        private int port;
        public boolean connected;
        public boolean running;

        PortOpener(int port)
        {
            this.port = port;
            connected = false;
            running = true;
        }

        public final void run()
        {
            running = true;
            try
            {
                // The socket goes into the shared static field, which tryPort reads once it sees
                // connected.
                GameClient.socket = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(GameClient.serverHost).append(":").append(Integer.toString(port)).toString());
                connected = true;
            }
            catch(IOException ioexception) { }
            running = false;
        }
    }

    public static void startMidlet()
    {
        // Startup runs in this order: renderer viewport, main menu, frame images and progress bar.
        // Then come sounds, digit fonts and packaged images, then the descriptor properties, and
        // finally the connection, the server data and battlefield. Each descriptor property falls
        // back to an empty string when absent or when reading it throws.
        mapRenderer.setViewport(viewport);
        mainMenu = new GameCanvas2();
        Resources.loadFrameImages();
        loadingIndicator = new ProgressBar();
        loadingIndicator.show(false, true);
        loadingIndicator.progress = 10;
        resetSynced();
        try
        {
            Sounds.init();
            loadingIndicator.progress = 20;
            loadingIndicator.setMessage("\u0428\u0440\u0438\u0444\u0442");
            redDigitFont = new SpriteFont("/Data/All/DigitRed.png", null, 8, true, 200, 0);
            greenDigitFont = new SpriteFont("/Data/All/DigitGreen.png", null, 8, true, 200, 0);
            resources = new NumberRenderer("/Data/All/");
            Creature.healthBarRenderer = resources;
            Creature.textFontPositive = greenDigitFont;
            Creature.textFontNegative = redDigitFont;
            loadingIndicator.progress = 30;
            loadingIndicator.setMessage("\u0420\u0438\u0441\u0443\u043d\u043a\u0438\r\u0438\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430");
            Resources.loadImages();
            // The icon offsets centre image 12 on a point by shifting it half its size left and
            // up.
            iconOffsetX = -Resources.images[12].getWidth() / 2;
            iconOffsetY = -Resources.images[12].getHeight() / 2;
            loadingIndicator.progress = 40;
            loadingIndicator.setMessage("\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u0438\r\u0438\u0437 \u043a\u043b\u0438\u0435\u043d\u0442\u0430");
            Resources.initUnits();
            loadingIndicator.progress = 50;
            UnitRenderer.loadImages();
            loadingIndicator.setMessage("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435\rid");
            try
            {
                masterPlayer = ((MIDlet)midlet).getAppProperty("Master-Player");
                if(masterPlayer == null)
                    masterPlayer = "";
            }
            catch(Exception exception)
            {
                masterPlayer = "";
            }
            try
            {
                masterCompany = ((MIDlet)midlet).getAppProperty("Master-Company");
                if(masterCompany == null)
                    masterCompany = "";
            }
            catch(Exception exception)
            {
                masterCompany = "";
            }
            try
            {
                downloadUrl = ((MIDlet)midlet).getAppProperty("Download-Url");
                if(downloadUrl == null)
                    downloadUrl = "";
            }
            catch(Exception exception)
            {
                downloadUrl = "";
            }
            try
            {
                fireIceClient = ((MIDlet)midlet).getAppProperty("FireIce-Client");
                if(fireIceClient == null)
                    fireIceClient = "";
            }
            catch(Exception exception)
            {
                fireIceClient = "";
            }
            // The download link and company field are rebuilt from fixed parts, the session tag
            // and the last selection only while isSynced() reports true; resetSynced cleared the
            // flag just above.
            if(isSynced())
            {
                String brand = "GameStudio";
                if(downloadUrl.indexOf("PartnerStore") >= 0)
                    brand = "PartnerStore";
                String variant = "full";
                if("full".indexOf("full_NS") >= 0)
                    variant = "full_NS";
                if(variant.indexOf("full_NF") >= 0)
                    variant = "full_NF";
                downloadUrl = new StringBuffer().append("http://download.game.example/getclient/getjar.php?specfg=00__jar__").append(variant).append("__").append(brand).append("__").append(getSessionTag()).toString();
                masterCompany = new StringBuffer().append("fgames").append(getLastSelection()).toString();
            }
            loadingIndicator.progress = 60;
            loadingIndicator.setMessage("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430\r\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f");
            // connect returns 3 only for an accepted connection on the saved port. Only then are
            // the battle screens created, the server data loaded and battlefield built.
            int status = connect();
            sessionOpen = false;
            dialog = new SplashScreen();
            if(status == 3)
            {
                battleScreen = new BattleScreen2();
                battleState = new BattleScreen();
                loadingIndicator.setMessage("\u0414\u0430\u043d\u043d\u044b\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
                loadServerData();
                saveSettings(3);
                // Strategy is built after loadServerData because it uses the sprite size
                // (Strategy.totalKills, totalTurns) from loadConstants.
                battlefield = new Strategy(240, 240, Strategy.totalTurns, Strategy.totalKills, Strategy.totalKills / 2, Strategy.totalTurns / 2 + 1);
            }
            loadingIndicator.progress = 100;
            ProgressBar.resetAll();
            if(status == 3)
            {
                // Auto-login needs autoReconnect, a saved token and a player name. The token
                // becomes accountName before login runs with its own progress message.
                if(autoReconnect && savedToken != null && playerName != null)
                {
                    accountName = savedToken;
                    dialog.activate();
                    mainMenu.setMode(1);
                    NetworkThread.launch();
                    login("\u0410\u0432\u0442\u043e-\u0432\u0445\u043e\u0434");
                    return;
                }
                dialog.activate();
                mainMenu.setMode(1);
                NetworkThread.launch();
                return;
            }
            // Status 2 comes from a handshake reply other than 1 and marks the game outdated.
            // Status 4 follows a completed port scan, and any other status means no connection.
            if(status == 2)
            {
                outdated = true;
                showError("\u0424\u0430\u0439\u043b \u0438\u0433\u0440\u044b \u0443\u0441\u0442\u0430\u0440\u0435\u043b. \u041d\u0430\u0436\u043c\u0438 \"\u043e\u043a\"\n\u0434\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043d\u043e\u0432\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u0438\u0433\u0440\u044b,\n\u0438\u043b\u0438 \u0441\u043a\u0430\u0447\u0430\u0439 \u0435\u0451 \u043d\u0430\nwww.game.example");
                return;
            }
            if(status == 4)
            {
                showError("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u044b\u0445 \u043f\u043e\u0440\u0442\u043e\u0432 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e. \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u043e\u043f\u0442\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b.");
                return;
            }
            showError("\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u043d\u0430 \rwww.game.example");
            return;
        }
        catch(Exception e)
        {
            // Any exception during startup is reported and shown.
            logError(new StringBuffer().append("Exception in StartMIDlet ").append(e.toString()).toString(), true, true, e);
        }
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int w, int h, int position, int total, boolean showThumb)
    {
        // Images 45 and 46 are the top and bottom caps, right-aligned at x + w, and image 2 is the
        // thumb, centred on the caps' width. The thumb moves over h minus both caps and its own
        // height. With h 100, caps 8 and thumb 10, position 5 of total 10 puts it at y + 8 + 37. A
        // total of 0 or a false showThumb draws no thumb.
        int topHeight = Resources.images[45].getHeight();
        int bottomHeight = Resources.images[46].getHeight();
        int thumbHeight = Resources.images[2].getHeight();
        int left = x + w - Resources.images[45].getWidth();
        graphics.drawImage(Resources.images[45], left, y, 0);
        graphics.drawImage(Resources.images[46], left, y + h - bottomHeight, 0);
        if(total > 0 && showThumb)
            graphics.drawImage(Resources.images[2], left + Resources.images[45].getWidth() / 2 - Resources.images[2].getWidth() / 2, y + topHeight + (h - bottomHeight - topHeight - thumbHeight) * position / total, 0);
    }

    // Sends a fight request; returns 1, 0, 2, 5 or 6 depending on the reply.
    public static int sendLoginRequest(Packet packet, String name, int targetX, int targetY, int ownX, int ownY)
    {
        // Request 1300000 carries the target name, the target coordinates and the hero's own
        // coordinates. Replies 1300001, 1300002, 1300004, 1300005 and 1300006 map to 1, 0, 2, 5
        // and 6, and any other reply or an exception gives 0. The reply stays in packet.input, so
        // callers can read data after the code, as attackTarget does for result 2.
        int result = 0;
        try
        {
            packet.writeInt(1300000);
            packet.output.writeUTF(name);
            packet.output.writeInt(targetX);
            packet.output.writeInt(targetY);
            packet.output.writeInt(ownX);
            packet.output.writeInt(ownY);
            sendPacket(packet);
            lastResultCode = packet.input.readInt();
            if(lastResultCode == 1300001)
                result = 1;
            else
            if(lastResultCode == 1300002)
                result = 0;
            else
            if(lastResultCode == 1300004)
                result = 2;
            else
            if(lastResultCode == 1300005)
                result = 5;
            else
            if(lastResultCode == 1300006)
                result = 6;
        }
        catch(Exception exception) { }
        return result;
    }

    private static int sendLogin(String message)
    {
        // inSession is cleared before every attempt. Request 1100000 carries player name, account
        // name, client info, a false flag, the client id, two false flags, and the saved logins as
        // a count followed by each name and time.
        inSession = false;
        int result = 0;
        try
        {
            loadingIndicator.show(false, true);
            if(message != null)
                loadingIndicator.setMessage(message);
            loadingIndicator.setProgress(10);
            Packet packet;
            (packet = new Packet()).writeInt(1100000);
            packet.output.writeUTF(playerName);
            packet.output.writeUTF(accountName);
            packet.output.writeUTF(buildClientInfo());
            packet.output.writeBoolean(false);
            packet.output.writeUTF("newgameclient053");
            packet.output.writeBoolean(false);
            packet.output.writeBoolean(false);
            packet.output.writeInt(friends.size());
            for(int n = 0; n < friends.size(); n++)
            {
                SavedLogin saved = (SavedLogin)friends.elementAt(n);
                packet.output.writeUTF(saved.name);
                packet.output.writeLong(saved.time);
            }

            sendPacket(packet);
            lastResultCode = packet.input.readInt();
            // 1100001 is success: an int is skipped and safeMode set. 1100002 carries the failure
            // result as an int, followed by errorText for results 4 and 6. Any other code gives 0,
            // and a communication error shows its own dialog and returns the result so far.
            if(lastResultCode != 1100001 && lastResultCode != 1100002)
                return 0;
            if(lastResultCode == 1100001)
            {
                result = 1;
                packet.input.readInt();
                safeMode = true;
            } else
            if(lastResultCode == 1100002 && ((result = packet.input.readInt()) == 4 || result == 6))
                errorText = packet.input.readUTF();
        }
        catch(Exception exception)
        {
            showError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
        }
        ProgressBar.resetAll();
        return result;
    }

    public static int register()
    {
        // Request 1100010 carries name, account name, a zero, energy, rank, client info, a false
        // flag, the client id, two false flags, the friend code, the two descriptor values and the
        // saved logins. Replies 1100011 to 1100014 map to 1 to 4, and on 1100012 the server's name
        // replaces playerName. Other replies give 0.
        inSession = false;
        int result = 0;
        try
        {
            loadingIndicator.show(false, true);
            loadingIndicator.setProgress(10);
            Packet packet;
            (packet = new Packet()).writeInt(1100010);
            packet.output.writeUTF(playerName);
            packet.output.writeUTF(accountName);
            packet.output.writeInt(0);
            packet.output.writeInt(energy);
            packet.output.writeInt(rank);
            packet.output.writeUTF(buildClientInfo());
            packet.output.writeBoolean(false);
            packet.output.writeUTF("newgameclient053");
            packet.output.writeBoolean(false);
            packet.output.writeBoolean(false);
            packet.output.writeUTF(friendCode);
            packet.output.writeUTF(masterPlayer);
            packet.output.writeUTF(masterCompany);
            packet.output.writeInt(friends.size());
            for(int n = 0; n < friends.size(); n++)
            {
                SavedLogin saved = (SavedLogin)friends.elementAt(n);
                packet.output.writeUTF(saved.name);
                packet.output.writeLong(saved.time);
            }

            sendPacket(packet);
            lastResultCode = packet.input.readInt();
            if(lastResultCode == 1100011)
                result = 1;
            else
            if(lastResultCode == 1100012)
            {
                playerName = packet.input.readUTF();
                result = 2;
            } else
            if(lastResultCode == 1100013)
                result = 3;
            else
            if(lastResultCode == 1100014)
                result = 4;
        }
        catch(Exception exception)
        {
            showError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
        }
        ProgressBar.resetAll();
        return result;
    }

    // Sends action 104..110; actions 106..110 also send the selected target id.
    public static void sendTownAction(int action)
    {
        // Action 106, for example, sends errorCodesA[2] = 4490000 followed by
        // mainMenu.pendingCode, and loads a hero update only when the reply equals errorCodesB[2]
        // = 4490001. Actions 104 and 105 send the code alone. An action outside 104..110 throws
        // inside the try, so nothing is sent.
        loadingIndicator.setProgress(10);
        Packet packet = new Packet();
        try
        {
            packet.writeInt(errorCodesA[action - 104]);
            if(action == 107 || action == 108 || action == 106 || action == 109 || action == 110)
                packet.output.writeInt(mainMenu.pendingCode);
            sendPacket(packet);
            int code;
            if((code = packet.input.readInt()) == errorCodesB[action - 104])
                battlefield.load(packet.input);
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
    }

    // Buys the item for crystals if the hero has enough of them.
    public static void buyWithCrystals(int item)
    {
        // Item 68 costs crystalCost and sends rank with request 1457200. Item 69 costs gemCost
        // with request 1457300, and item 67 costs rallyCost with request 1457100. Items 10 to 12
        // take their cost from {defaultCost, 0, totalRounds} and their request from errorCodesC,
        // so item 12 costs totalRounds and sends 1457000. Success is the request plus 1 in every
        // case.
        int[] costs = {defaultCost, 0, totalRounds};
        int argument = -1;
        int cost;
        int request;
        int success;
        if(item == 68)
        {
            cost = crystalCost;
            request = 1457200;
            success = 1457201;
            argument = rank;
        } else
        {
            int reply;
            if(item == 69)
            {
                cost = gemCost;
                request = 1457300;
                reply = 1457301;
            } else
            if(item != 67)
            {
                cost = costs[item - 10];
                request = errorCodesC[item - 10];
                reply = errorCodesC[item - 10] + 1;
            } else
            {
                cost = rallyCost;
                request = 1457100;
                reply = 1457101;
            }
            success = reply;
        }
        // The local crystal check skips requests the hero cannot afford. A reply of success + 1
        // shows the same message.
        if(cost > battlefield.crystals)
        {
            battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
            return;
        }
        loadingIndicator.show(false, true);
        loadingIndicator.setProgress(10);
        Packet packet;
        (packet = new Packet()).writeInt(request);
        // Only item 68 sets an argument; every other item sends the bare request code.
        if(argument >= 0)
        {
            try
            {
                packet.output.writeInt(argument);
            }
            catch(IOException ioexception) { }
        }
        sendPacket(packet);
        try
        {
            int code;
            if((code = packet.input.readInt()) == success)
            {
                // A changed stance (the hero's character kind) after the update plays the effect
                // over the hero.
                int oldValue = battlefield.stance;
                battlefield.load(packet.input);
                if(battlefield.stance != oldValue)
                    battleScreen.showEffectAt(battlefield.posX, battlefield.posY - 19);
            } else
            if(code == success + 1)
                battleScreen.showMessage("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!", 2000);
        }
        catch(Exception exception) { }
        ProgressBar.resetAll();
    }

    public static Vector toVector(String[] arr)
    {
        // Copies the elements in order into a new Vector.
        Vector vector = new Vector();
        for(int i = 0; i < arr.length; i++)
            vector.addElement(arr[i]);

        return vector;
    }

    // Splits the string at each '|'.
    public static Vector splitByBar(String text)
    {
        // Every bar ends a piece, and the text after the last bar is always added. "a|b" gives [a,
        // b], "a||b" gives [a, , b], "a|" gives [a, ], and an empty string gives one empty piece.
        Vector vector = new Vector();
        int start = 0;
        do
        {
            int from = start;
            int index;
            if((index = text.indexOf(124, from)) == -1)
            {
                vector.addElement(text.substring(from));
                return vector;
            }
            vector.addElement(text.substring(from, index));
            start = index + 1;
        } while(true);
    }

    // Replaces the first occurrence of marker with the value.
    private static String replaceFirst(Object source, String value, char marker)
    {
        // source goes through toString, so any object can be passed, and without the marker the
        // text comes back unchanged. format("% of %", {"3", "5"}) replaces one marker per value,
        // giving "3 of 5".
        String text;
        int index;
        if((index = (text = source.toString()).indexOf(marker)) < 0)
            return text;
        else
            return new StringBuffer().append(text.substring(0, index)).append(value).append(text.substring(index + 1)).toString();
    }

    public static String format(Object source, int value)
    {
        // Replaces the first '%' with the value in decimal.
        return replaceFirst(source, Integer.toString(value), '%');
    }

    public static String format(String text, String[] values)
    {
        // Each pass searches from the start, so a value that itself contains '%' is hit by the
        // next value's replacement. Values left over once no marker remains change nothing.
        for(int i = 0; i < values.length; i++)
            text = replaceFirst(text, values[i], '%');

        return text;
    }

    public static String format(String text, char marker, String[] values)
    {
        // Same as the two-argument form, with the caller's marker character in place of '%'.
        for(int i = 0; i < values.length; i++)
            text = replaceFirst(text, values[i], marker);

        return text;
    }

    // Formats value / divisor as a decimal with the divisor's number of digits.
    public static String formatFixed(int value, int divisor)
    {
        // The integer part comes from Java division and the fraction from the absolute remainder,
        // zero-padded to the divisor's digit count minus one. formatFixed(1205, 100) gives "12.05"
        // and formatFixed(1230, 100) gives "12.30", while an exact multiple prints no point.
        String text = String.valueOf(value / divisor);
        int remainder;
        if((remainder = Math.abs(value) % divisor) > 0)
            text = new StringBuffer().append(text).append(".").append(padLeft(String.valueOf(remainder), '0', String.valueOf(divisor).length() - 1)).toString();
        return text;
    }

    public static String formatDuration(long millis)
    {
        int totalSeconds;
        // millis is cast to int before dividing. For 3725000 ms that gives 3725 seconds: 5
        // seconds, 1 hour, and (125 - 5) / 60 = 2 minutes. Hours and minutes are left out when
        // zero, seconds always appear, and each part is followed by its unit.
        int seconds = (totalSeconds = (int)millis / 1000) % 60;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600 - seconds) / 60;
        return new StringBuffer().append(hours != 0 ? new StringBuffer().append(hours).append("\u0447 ").toString() : "").append(minutes != 0 ? new StringBuffer().append(minutes).append("\u043c ").toString() : "").append(seconds).append("\u0441").toString();
    }
}
