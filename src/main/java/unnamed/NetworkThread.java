package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Background thread that polls the global map about once a second. show and hide wait on the
 * static working flag, which run sets on every loop.
 */
public final class NetworkThread extends Thread {
    public static NetworkThread instance = new NetworkThread();
    public static volatile boolean working = false;
    public volatile boolean running = false;
    public volatile boolean paused = false;
    private static int updateMode;
    public volatile boolean stopped = false;
    public long lastTickTime = 0L;
    private boolean pathChanged = false;
    public long tickCount = 0L;
    public boolean active = false;
    public boolean pending = false;
    public final Object lock = new Object();
    /**
     * The hero's path since the last update, one point per tick, and the point it was last at.
     */
    private static Vector pathSteps = new Vector();
    private static int lastX = -1;
    private static int lastY = -1;
    private static long lastPointTime;
    /**
     * The other heroes of the last full update (1400001 records): id, name and the last point of
     * the path the server sent. The map screen draws them and the neighbours page lists them.
     */
    public static Vector players = new Vector();
    /** Light chat polls since the last full update, and the time of that update. */
    private static int pollCount = 0;
    private static long lastFullUpdate = 0L;

    public static void launch() {
        // A fresh thread replaces the old instance. It starts paused, so it does no ticks until
        // hide is called. The old thread's loop is ended first.
        instance.running = false;
        instance = null;
        instance = new NetworkThread();
        instance.running = true;
        instance.paused = true;
        instance.start();
    }

    /**
     * Читает путь из точек x, y, steps.
     * Суммирует steps всех точек КРОМЕ последней.
     * Если appendOnly=false — сначала очищает вектор.
     */
    private static int readPath(Vector path, boolean appendOnly, Packet packet) {
        int total = 0;
        if (!appendOnly) {
            path.removeAllElements();
        }
        try {
            short count = packet.input.readShort();
            // A count of zero or less adds nothing and returns 0.
            for (int i = 0; i < count; i++) {
                short stepX = packet.input.readShort();
                short stepY = packet.input.readShort();
                int secs = packet.input.readInt();
                if (i != count - 1) {
                    total += secs;
                }
                path.addElement(new PathStep() {{
                    this.x = stepX;
                    this.y = stepY;
                    this.steps = secs;
                }});
            }
        } catch (Exception e) {
            GameClient.logError("Can't read path " + e.toString(), true, true, null);
        }
        return total;
    }

    private static void writePath(Vector path, DataOutputStream out) {
        try {
            // The format matches readPath: a short count, then short x, short y and int steps for
            // each point.
            out.writeShort(path.size());
            for (int i = 0; i < path.size(); i++) {
                PathStep step = (PathStep) path.elementAt(i);
                out.writeShort(step.x);
                out.writeShort(step.y);
                out.writeInt(step.steps);
            }
        } catch (Exception e) {
            GameClient.logError("Can't send path " + e.toString(), true, true, null);
        }
    }

    /**
     * Rebuilds pathSteps from the hero's moves: empty while he stands, else the point he was at
     * on the last tick, with the ms since then, and the point he is at now, with 0.
     */
    private static void preparePath() {
        pathSteps.removeAllElements();
        Strategy hero = GameClient.battlefield;
        long now = System.currentTimeMillis();
        if (hero.posX != lastX || hero.posY != lastY) {
            if (lastX > -1) {
                pathSteps.addElement(new PathStep(lastX, lastY, (int) (now - lastPointTime)));
            }
            pathSteps.addElement(new PathStep(hero.posX, hero.posY, 0));
            lastX = hero.posX;
            lastY = hero.posY;
        }
        lastPointTime = now;
    }

    private void tick() {
        long now;
        // Calls that come sooner than 1000 ms after the last real tick return at once, so the 10
        // ms run loop polls about once per second.
        if ((now = System.currentTimeMillis()) - this.lastTickTime < 1000L) {
            return;
        }
        this.lastTickTime = now;
        updateMode = 1;
        // A full map update (mode 1), or a light chat poll (mode 2) while a chat session is open.
        // At most 20 light requests in a row, or at most 10 s, pass before a full update is
        // forced.
        if (!GameClient.inSession || pollCount > 20 || System.currentTimeMillis() - lastFullUpdate >= 10000L) {
            updateMode = 1;
            lastFullUpdate = System.currentTimeMillis();
            pollCount = 0;
        } else {
            updateMode = 2;
            pollCount++;
        }

        try {
            if (updateMode == 1) {
                // step records how far the exchange got, so the error report shows the failing
                // position in the packet.
                int step = 0;
                try {
                    step = 2;
                    preparePath();

                    step = 3;
                    Packet packet = new Packet();
                    packet.writeInt(1400000);

                    step = 4;
                    // The same flag both goes to the server and decides below whether name strings
                    // are read, so both sides agree on the record layout. The names label the
                    // heroes on the map and in the neighbours list, so they are asked for.
                    boolean hasMoreData = true;
                    packet.output.writeBoolean(hasMoreData);

                    packet.output.writeBoolean(this.pathChanged);
                    // Sent once and then cleared. It is set again below when a record refers to a
                    // base entry, as the program keeps no base list.
                    this.pathChanged = false;

                    step = 5;
                    writePath(pathSteps, packet.output);

                    step = 6;
                    if (GameClient.sendPacket(packet)) {
                        step = 7;
                        int status = packet.input.readInt();
                        step = 8;
                        if (status == 1400002) {
                            step = 9;
                        } else if (status == 1400200) {
                            step = 99;
                            this.stopped = true;
                        } else if (status == 1400100) {
                            step = 10;
                            this.stopped = true;
                            step = 11;
                        } else if (status == 1400001) {
                            step = 13;
                            // Every record is read in wire order, so the trailing payload stays
                            // aligned; each becomes a hero of the players list.
                            int territoryCount = packet.input.readInt();
                            Vector found = new Vector();
                            step = 15;

                            for (int i = 0; i < territoryCount; i++) {
                                step = 16;
                                short ownerId = packet.input.readShort();
                                short baseIndex = packet.input.readShort();

                                step = 17;
                                int srcCountry = packet.input.readInt();
                                short cost = packet.input.readShort();
                                int required = packet.input.readInt();
                                short reward = packet.input.readShort();
                                short size = packet.input.readShort();
                                boolean onCooldown = packet.input.readBoolean();

                                // Слот читается, только если регион не отрицателен
                                byte mapRegion;
                                // A slot byte follows only when the region is 0 or more.
                                if ((mapRegion = packet.input.readByte()) > -1) {
                                    packet.input.readByte();
                                }

                                step = 18;
                                int cooldown = packet.input.readInt();

                                step = 19;
                                // Index -1 means a full territory record that is not tied to any
                                // base entry.
                                Vector path = new Vector();
                                String name = "";
                                if (baseIndex == -1) {
                                    step = 20;
                                    readPath(path, false, packet);
                                    step = 21;
                                    if (hasMoreData) {
                                        name = packet.input.readUTF();
                                        packet.input.readUTF();
                                    }
                                    step = 23;
                                } else {
                                    step = 231;
                                    // The index points into a base list the program does not
                                    // keep. pathChanged tells the server about this on the next
                                    // update.
                                    this.pathChanged = true;
                                    step = 232;
                                    readPath(path, false, packet);

                                    step = 233;
                                    if (hasMoreData) {
                                        step = 234;
                                        // The label text is only present for records on cooldown.
                                        if (onCooldown && packet.input.readBoolean()) {
                                            step = 235;
                                            packet.input.readUTF();
                                            step = 236;
                                        }
                                        step = 237;
                                        if (packet.input.readBoolean()) {
                                            step = 238;
                                            name = packet.input.readUTF();
                                            packet.input.readUTF();
                                        }
                                    }
                                    step = 240;
                                }
                                if (path.size() > 0) {
                                    PathStep last = (PathStep) path.lastElement();
                                    found.addElement(new MapPlayer(ownerId, name, last.x, last.y));
                                }
                            }
                            players = found;
                            step = 38;
                            int payloadType2;
                            // A single trailing payload follows the territory list. Its type
                            // selects what is read next. Unknown types read nothing more. Nothing
                            // follows the payload, so the ones the program has no place for are
                            // dropped.
                            if ((payloadType2 = packet.input.readInt()) == 0) {
                                GameClient.inBattle = packet.input.readBoolean();
                            } else if (payloadType2 == 2) {
                                step = 39;
                                GameClient.battlefield.crystals = packet.input.readInt();
                                GameClient.battleScreen.showMessage(
                                        "Кристаллы\rполучены!", 4000);
                            } else if (payloadType2 == 1) {
                                step = 40;
                                GameClient.battleScreen.showMessage(
                                        packet.input.readUTF(), packet.input.readInt());
                            } else if (payloadType2 == 3) {
                                step = 41;
                                this.stopped = true;
                            } else if (payloadType2 == 5) {
                                step = 43;
                                GameClient.mainMenu.pendingTarget = 19;
                                GameClient.mainMenu.dialogModal = true;
                                GameClient.mainMenu.leftLabel = "Ок";
                                GameClient.mainMenu.headerText = GameClient.mainMenu.footerText = packet.input.readUTF();
                                GameClient.showMenu(14);
                            }

                            step = 51;
                        } else if (status != 1200000) {
                            GameClient.logError("in GlobalMapTh income incorrect packet " + status, true, false, null);
                        }
                    } else {
                        // The reported number is the fixed step 6, the send step.
                        GameClient.logError("ERROR in GlobalMapTh can't send req " + 6, true, true, null);
                    }
                } catch (Exception e) {
                    GameClient.logError("ERROR in GlobalMapTh " + step + " " + e.toString(), true, true, null);
                }
            } else if (updateMode == 2) {
                try {
                    GameClient.fetchProfile("");
                } catch (Exception ignored) {
                }
            }
            // The update time is stamped in every tick mode, even after a failed update.
            GameClient.lastUpdate = System.currentTimeMillis();
            // Chat lines this tick (or the chat form) fetched go to the form's log.
            BattleScreen2.takeChatLines();
        } catch (Exception e) {
            GameClient.logError("ERROR in GlobalMapTh BIG " + e.toString(), true, true, null);
        }
    }

    /**
     * Blocks until the run loop sees paused and clears working, so no tick is running when this
     * returns. A report is made every 20 s while waiting.
     */
    public final void show(int tag) {
        this.paused = true;
        this.paused = true;
        long timeout = System.currentTimeMillis();
        long timerSnapshot = System.currentTimeMillis();
        this.tickCount = 0L;
        do {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ignored) {
            }
            Thread.yield();
            if (System.currentTimeMillis() - timeout >= 20000L) {
                timeout = System.currentTimeMillis();
                try {
                    int _x = 0;
                } catch (Exception e) {
                    GameClient.logError("Error in Pause GlobalMapTh "
                                    + this.paused + " " + this.stopped
                                    + " " + working + " " + this.tickCount + " " + tag
                                    + " " + (System.currentTimeMillis() - timerSnapshot),
                            true, false, null);
                }
            }
        } while (working);
    }

    public final void hide() {
        // If the thread is stopped, hide returns without waiting.
        this.paused = false;
        if (this.stopped) {
            return;
        }
        long timeout = System.currentTimeMillis();
        long timerSnapshot = System.currentTimeMillis();
        this.tickCount = 0L;
        // Waits until the run loop has started a tick and set working.
        do {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ignored) {
            }
            Thread.yield();
            if (System.currentTimeMillis() - timeout >= 20000L) {
                timeout = System.currentTimeMillis();
                GameClient.logError("Error in Resume GlobalMapTh "
                                + this.paused + " " + this.stopped
                                + " " + working + " " + this.tickCount
                                + " " + (System.currentTimeMillis() - timerSnapshot),
                        true, false, null);
            }
        } while (!working);
    }

    /**
     * Keeps sync(false) waiting while a queued request is still being sent.
     */
    private boolean f_resume() {
        synchronized (this.lock) {
            if (!this.active) {
                this.pending = false;
                return false;
            }
            return true;
        }
    }

    /**
     * Moves a pending request to active under the lock. The run loop then sends it.
     */
    private boolean f_pause() {
        synchronized (this.lock) {
            if (this.pending) {
                this.active = true;
                return true;
            }
            this.active = false;
            return false;
        }
    }

    /**
     * true queues one request for the run loop. false blocks until that request has been handled.
     */
    public final void sync(boolean pause) {
        if (pause) {
            this.pending = true;
            return;
        }
        while (f_resume()) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ignored) {
            }
            Thread.yield();
        }
    }

    public final void run() {
        while (running) {
            try {
                this.tickCount++;
                // working is cleared on every idle pass. This is what show waits for.
                if (paused || stopped) {
                    working = false;
                } else {
                    working = true;
                    tick();
                }
                try {
                    // After the queued request is sent, the loop sleeps 1 s.
                    if (f_pause()) {
                        Packet packet = new Packet();
                        packet.writeInt(6700000);
                        GameClient.sendPacket(packet);
                        this.active = false;
                        Thread.sleep(1000L);
                    }
                } catch (Exception ignored) {
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored2) {
                }
                Thread.yield();
            } catch (Exception ignored) {
            }
        }
    }

    /** A hero of the players list. */
    public static class MapPlayer {
        public int id;
        public String name;
        public int x;
        public int y;

        MapPlayer(int id, String name, int x, int y) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One path point: coordinates as sent on the wire (shorts) and its time value (int).
     */
    static class PathStep {
        public int x;
        public int y;
        public int steps;

        PathStep() {
        }

        PathStep(int x, int y, int steps) {
            this.x = x;
            this.y = y;
            this.steps = steps;
        }
    }
}
