package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.io.Connection;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import Base.FeastOfWar;
import stubserver.StubServer;

/**
 * Shared test harness: a headless MicroEmulator device and the MIDlet (what LCDUI, images,
 * Connector and an in-memory RecordStore need, the way org.microemu.app.Headless sets it up), the stand-in server bound to
 * {@code test.loopback} (default 127.0.0.1) on its default ports 5190/54001, and
 * {@link GameClient#serverHost} pointed at it. Every test starts with empty record stores and a
 * fresh server; after each one the battle, the map poll and the socket are stopped. Use as
 * {@code @Rule public StubServerRule server = new StubServerRule();}.
 * <p>
 * {@link #startClient()} runs what the MIDlet runs before the start menu (FeastOfWar.startApp's
 * canvas, initDisplay, startMidlet) on the test thread; {@link #logIn()} then puts test/test on the map.
 */
public class StubServerRule extends ExternalResource {

    public static final String HOST = System.getProperty("test.loopback", "127.0.0.1");

    static Common emulator;

    /** The device and the in-memory RMS; must run before GameClient is first touched. */
    public static synchronized void initEmulator() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return StubServerRule.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        newMidlet();
    }

    /**
     * The MIDlet itself, built in its own context as Common.startMidlet does: images are loaded
     * through the current MIDlet's class.
     */
    static void newMidlet() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.setCurrentMIDlet(new FeastOfWar());
    }

    protected void before() throws Throwable {
        initEmulator();
        MIDletBridge.getRecordStoreManager().deleteStores();
        System.setProperty("stub.host", HOST);
        // The ports the last test's server closed can take a moment to come free.
        for (int tries = 1; ; tries++) {
            try {
                StubServer.start();
                break;
            } catch (java.net.BindException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        GameClient.serverHost = HOST;
    }

    protected void after() {
        try {
            stopTurns();
            Thread canvas = GameClient.gameCanvas == null ? null : GameClient.gameCanvas.thread;
            if (canvas != null) {                     // a test started the MIDlet's canvas
                GameClient.gameCanvas.stop();
                canvas.join(2000);
            }
        } catch (InterruptedException ignored) {
        }
        if (MIDletBridge.getMIDletContext(GameClient.midlet) == null) {
            newMidlet();                              // a test ended the MIDlet
        }
        GameClient.savedToken = null;                 // no auto-login into the next test
        Balance.setCurrent(null);
        BattleScreen.firstBattle = true;
        if (NetworkThread.instance.isAlive()) {
            NetworkThread.instance.show(0);           // the map poll thread idles from now on
        }
        System.clearProperty("stub.outdated");
        stopClient();
        StubServer.stop();
    }

    /** Stops the battle turn thread (its run() sets running first thing, so wait for that). */
    static void stopTurns() throws InterruptedException {
        BattleNetThread thread = BattleNetThread.instance;
        while (thread != null && thread.isAlive() && !BattleNetThread.running) {
            Thread.sleep(1);
        }
        BattleNetThread.running = false;
        if (thread != null) {
            thread.join(3000);
        }
    }

    /** Stops the map poll thread (NetworkThread) and closes the client's game socket. */
    public static void stopClient() {
        NetworkThread.instance.running = false;
        try {
            NetworkThread.instance.join(2000);
        } catch (InterruptedException ignored) {
        }
        try {
            if (GameClient.socket != null) {
                ((Connection) GameClient.socket).close();
            }
        } catch (Exception ignored) {
        }
        GameClient.socket = null;
    }

    /** FeastOfWar.startApp's canvas, then initDisplay and startMidlet, as the MIDlet runs them. */
    public static void startClient() {
        GameClient.gameCanvas = new MainCanvas();
        GameClient.initDisplay();
        GameClient.startMidlet();
    }

    /** startClient, then the login of test/test (no password box): the hero is on the map. */
    public static void logIn() {
        startClient();
        GameClient.playerName = "test";
        GameClient.accountName = "test";
        GameClient.login(null);
    }

    /** Fires on a row of the open menu screen, after moving the cursor down to it. */
    public static void fire(int row) {
        while (GameClient.mainMenu.selection != row) {
            GameClient.mainMenu.onDown();
        }
        GameClient.mainMenu.onFire();
    }
}
