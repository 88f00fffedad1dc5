package unnamed;

import java.util.Vector;

/**
 * Background thread that polls the global map about once a second. pause and resume wait on the
 * static working flag, which run sets on every loop.
 */
public final class NetworkThread extends Thread {
    public static NetworkThread instance = new NetworkThread();
    public static boolean working = false;
    public boolean running = false;
    public boolean paused = false;
    private static int updateMode;
    public boolean stopped = false;
    public long lastTickTime = 0L;
    private boolean pathChanged = false;
    public long tickCount = 0L;
    public boolean active = false;
    public boolean pending = false;
    public final Object lock = new Object();

    public static void launch() {
        // A fresh thread replaces the old instance. It starts paused, so it does no ticks until
        // resume is called.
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
    private static int readPath(Vector path, boolean appendOnly) {
        int total = 0;
        if (!appendOnly) {
            path.removeAllElements();
        }
        try {
            short count = GameMain.inputStream.readShort();
            // A count of zero or less adds nothing and returns 0.
            for (int i = 0; i < count; i++) {
                short stepX = GameMain.inputStream.readShort();
                short stepY = GameMain.inputStream.readShort();
                int secs = GameMain.inputStream.readInt();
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
            GameMain.reportError("Can't read path " + e.toString(), true, true);
        }
        return total;
    }

    private static void writePath(Vector path) {
        try {
            // The format matches readPath: a short count, then short x, short y and int steps for
            // each point.
            GameMain.outputStream.writeShort(path.size());
            for (int i = 0; i < path.size(); i++) {
                PathStep step = (PathStep) path.elementAt(i);
                GameMain.outputStream.writeShort(step.x);
                GameMain.outputStream.writeShort(step.y);
                GameMain.outputStream.writeInt(step.steps);
            }
        } catch (Exception e) {
            GameMain.reportError("Can't send path " + e.toString(), true, true);
        }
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
        // Priority order: the limit check (mode 3) when its interval has passed; otherwise a full
        // map update (mode 1); otherwise a light status request (mode 2). At most 20 light
        // requests in a row, or at most 10 s, pass before a full update is forced.
        if (GameMain.hasLimits && System.currentTimeMillis() - GameMain.lastLimitCheckTime >= GameMain.limitIntervalMs) {
            updateMode = 3;
            GameMain.lastLimitCheckTime = System.currentTimeMillis();
        } else if (!GameMain.throttleEnabled || GameMain.logCount > 20 || System.currentTimeMillis() - GameMain.lastSaveTime >= 10000L) {
            updateMode = 1;
            GameMain.lastSaveTime = System.currentTimeMillis();
            GameMain.logCount = 0;
        } else {
            updateMode = 2;
            GameMain.logCount++;
        }

        try {
            if (updateMode == 3) {
                Player.mode = 2;
                if (GameMain.checkAction("ClanWar", GameMain.playerState.posX, GameMain.playerState.posY,
                        GameMain.playerState.posX, GameMain.playerState.posY) == 1) {
                    this.stopped = true;
                    GlobalMap.clanWar = true;
                    GlobalMap.clanWarPending = true;
                }
            } else if (updateMode == 1) {
                // step records how far the exchange got, so the error report shows the failing
                // position in the packet.
                int step = 0;
                try {
                    step = 1;
                    if (GlobalMap.isBusy()) {
                        return;
                    }
                    step = 2;
                    GlobalMap.prepare();

                    step = 3;
                    GameMain.writeSession(1400000);

                    step = 4;
                    // The same flag both goes to the server and decides below whether name strings
                    // are read, so both sides agree on the record layout.
                    boolean hasMoreData = GameMain.gameScreen.chatEnabled;
                    GameMain.outputStream.writeBoolean(hasMoreData);

                    GameMain.outputStream.writeBoolean(this.pathChanged);
                    // Sent once and then cleared. It is set again below when a record does not
                    // match the local base list.
                    this.pathChanged = false;

                    step = 5;
                    writePath(GlobalMap.pathSteps);

                    step = 6;
                    if (GameMain.sendRequest()) {
                        step = 7;
                        int status = GameMain.inputStream.readInt();
                        step = 8;
                        if (status == 1400002) {
                            step = 9;
                        } else if (status == 1400200) {
                            step = 99;
                            this.stopped = true;
                            GlobalMap.finished = true;
                        } else if (status == 1400100) {
                            step = 10;
                            this.stopped = true;
                            GlobalMap.clanWar = true;
                            step = 11;
                        } else if (status == 1400001) {
                            GameMain.hasAccount = false;
                            step = 12;

                            GlobalMap.territories.removeAllElements();
                            step = 13;

                            int territoryCount = GameMain.inputStream.readInt();
                            int payloadType = 14;

                            int playerId = 0;
                            int attackProgress = 0;
                            int attackBase = 0;
                            int remainingPoints = 0;
                            byte territorySlot = (byte) -1;
                            int cooldown = 0;
                            step = 15;

                            for (int i = 0; i < territoryCount; i++) {
                                step = 16;
                                short ownerId = GameMain.inputStream.readShort();
                                short baseIndex = GameMain.inputStream.readShort();

                                step = 17;
                                int srcCountry = GameMain.unitTypes[GameMain.inputStream.readInt()];
                                short cost = GameMain.inputStream.readShort();
                                int required = GameMain.inputStream.readInt();
                                short reward = GameMain.inputStream.readShort();
                                short size = GameMain.inputStream.readShort();
                                boolean onCooldown = GameMain.inputStream.readBoolean();

                                // Слот читается, только если регион не отрицателен
                                byte mapRegion;
                                // A slot byte follows only when the region is 0 or more. Otherwise
                                // territorySlot keeps its value from the previous record.
                                if ((mapRegion = GameMain.inputStream.readByte()) > -1) {
                                    territorySlot = GameMain.inputStream.readByte();
                                }

                                step = 18;
                                cooldown = GameMain.inputStream.readInt();

                                step = 19;
                                // Index -1 means a full territory record that is not tied to any
                                // base entry.
                                if (baseIndex == -1) {
                                    step = 20;
                                    Vector path = new Vector();
                                    playerId = readPath(path, false);
                                    step = 21;
                                    String name;
                                    String secretName = "";
                                    if (hasMoreData) {
                                        name = GameMain.inputStream.readUTF();
                                        secretName = GameMain.inputStream.readUTF();
                                    } else {
                                        name = "";
                                    }
                                    String title = secretName;

                                    step = 22;
                                    GlobalMap.territories.addElement(new ClanTerritory(
                                            ownerId, path, playerId, name, title, onCooldown,
                                            cost, required, cooldown, reward, size, territorySlot, mapRegion));
                                    step = 23;
                                } else {
                                    step = 231;
                                    // The index points past the local base list, so the server
                                    // sent a full record. pathChanged tells the server about this
                                    // on the next update.
                                    if (baseIndex >= GlobalMap.baseTerritories.size()) {
                                        this.pathChanged = true;
                                        step = 232;
                                        // Базовый индекс вне диапазона
                                        // Читаем полную запись (несовпадает с базой клиента)
                                        Vector path = new Vector();
                                        playerId = readPath(path, false);
                                        String ownerName = "";
                                        String ownerFaction = "";

                                        step = 233;
                                        if (hasMoreData) {
                                            step = 234;
                                            // The label text is read and decoded here only to
                                            // consume it from the stream. It is not kept.
                                            if (onCooldown && GameMain.inputStream.readBoolean()) {
                                                step = 235;
                                                (new TextDecoder()).decode(
                                                        GameMain.inputStream.readUTF(), true, GameMain.fontSmall);
                                                step = 236;
                                            }
                                            step = 237;
                                            if (GameMain.inputStream.readBoolean()) {
                                                step = 238;
                                                ownerName = GameMain.inputStream.readUTF();
                                                ownerFaction = GameMain.inputStream.readUTF();
                                            }
                                        }

                                        step = 239;
                                        GlobalMap.territories.addElement(new ClanTerritory(
                                                ownerId, path, playerId, ownerName, ownerFaction, onCooldown,
                                                cost, required, cooldown, reward, size, territorySlot, mapRegion));
                                        step = 240;
                                    } else {
                                        step = 24;
                                        Object base = GlobalMap.baseTerritories.elementAt(baseIndex);
                                        step = 25;
                                        ClanTerritory t;
                                        synchronized (base) {
                                            step = 26;
                                            // A copy is made under the base entry's lock, so the
                                            // shared base object is never changed by this update.
                                            t = new ClanTerritory((ClanTerritory) base);
                                        }

                                        step = 27;
                                        GlobalMap.territories.addElement(t);

                                        // Дописываем шаги к пути копии
                                        step = 28;
                                        // The server's points are added to the copied base path,
                                        // and their summed time is added to points.
                                        playerId = readPath(t.path, true);
                                        t.points += playerId;

                                        // Переопределить базовые данные прочитанными значениями
                                        step = 29;
                                        t.ownerId = ownerId;
                                        t.index = baseIndex;
                                        t.locked = onCooldown;
                                        t.level = cost;
                                        t.cooldownUntil = cooldown;
                                        t.cost = required;
                                        t.reward = reward;
                                        t.size = size;
                                        t.phase = mapRegion;
                                        t.slot = territorySlot;

                                        step = 30;
                                        if (hasMoreData) {
                                            step = 31;
                                            if (onCooldown && GameMain.inputStream.readBoolean()) {
                                                step = 32;
                                                TextDecoder td = new TextDecoder();
                                                td.decode(GameMain.inputStream.readUTF(), true, GameMain.fontSmall);

                                                t.label = new TextLayout();
                                                t.label.wrap(td, 110, 1, GameMain.fontSmall);
                                                step = 33;
                                            }

                                            step = 34;
                                            if (GameMain.inputStream.readBoolean()) {
                                                step = 35;
                                                t.ownerName = GameMain.inputStream.readUTF();
                                                t.ownerTag = GameMain.inputStream.readUTF();
                                            }
                                        }

                                        step = 36;
                                        // Example: points 500, srcCountry 50, base 20 gives 430,
                                        // so overflow becomes 30. Below 400, overflow keeps the
                                        // value copied from the base.
                                        if (t.points - srcCountry - t.base >= 400) {
                                            t.overflow = t.points - srcCountry - t.base - 400;
                                        }
                                        step = 37;
                                    }
                                }
                            }

                            step = 38;
                            int payloadType2;
                            // A single trailing payload follows the territory list. Its type
                            // selects what is read next. Unknown types read nothing more.
                            if ((payloadType2 = GameMain.inputStream.readInt()) == 0) {
                                GameMain.inBattle = GameMain.inputStream.readBoolean();
                            } else if (payloadType2 == 2) {
                                step = 39;
                                GameMain.playerState.crystals = GameMain.inputStream.readInt();
                                GameMain.gameScreen.showToast(
                                        "Кристаллы\rполучены!", 4000);
                            } else if (payloadType2 == 1) {
                                step = 40;
                                GameMain.gameScreen.showToast(
                                        GameMain.inputStream.readUTF(), GameMain.inputStream.readInt());
                            } else if (payloadType2 == 3) {
                                step = 41;
                                this.stopped = true;
                                GlobalMap.retreating = true;
                            } else if (payloadType2 == 4) {
                                step = 42;
                                GameMain.frameCounter = GameMain.inputStream.readInt();
                            } else if (payloadType2 == 5) {
                                step = 43;
                                GameMain.worldScreen.menuType = 19;
                                GameMain.worldScreen.showDialog = true;
                                GameMain.worldScreen.dialogButton = "Ок";
                                GameMain.worldScreen.dialogText = GameMain.inputStream.readUTF();
                                GameMain.showTown(14);
                            } else if (payloadType2 == 6) {
                                step = 44;
                                GameMain.gameScreen.selectedUnit = new Unit(0, 0, 0, 0, 0, 0);
                                GameMain.gameScreen.selectedUnit.load(GameMain.inputStream);
                                GameMain.gameScreen.needsRedraw = true;
                            } else if (payloadType2 == 12) {
                                step = 44444;
                                String factionAttr = GameMain.inputStream.readUTF();

                                GameMain.worldScreen.screenId = 12;
                                GameMain.worldScreen.buildString = "";
                                GameMain.worldScreen.currencyLabel =
                                        "Не пора ли отдохнуть? Если ты ещё не устал от боев, введи букву "
                                        + factionAttr;

                                GameMain.showTown(38);
                            } else if (payloadType2 == 7) {
                                step = 45;
                                GameMain.playerState.rating = GameMain.inputStream.readInt();
                                GameMain.playerState.wins = GameMain.inputStream.readInt();
                                GameMain.playerState.losses = GameMain.inputStream.readInt();
                            } else if (payloadType2 == 8) {
                                step = 451;
                                if (GameMain.inputStream.readBoolean()) {
                                    GameMain.gameScreen.showPanel(0);
                                }

                                if (GameMain.inputStream.readBoolean()) {
                                    GameMain.gameScreen.showPanel(1);
                                }

                                if (GameMain.inputStream.readBoolean()) {
                                    GameMain.gameScreen.showPanel(2);
                                }
                            } else if (payloadType2 == 9) {
                                GameMain.gameScreen.hasUpdate = true;
                            } else if (payloadType2 == 10) {
                                int factionId = GameMain.inputStream.readInt();
                                // A faction id of -1 ends this payload with no further fields.
                                if (factionId != -1) {
                                    int mode;
                                    if ((mode = GameMain.inputStream.readInt()) == 0) {
                                        GameMain.towns.entries[factionId].load(GameMain.inputStream);
                                        GameMain.towns.entries[factionId].refresh();
                                    } else {
                                        int vtx1 = GameMain.inputStream.readInt();
                                        int vtx2 = GameMain.inputStream.readInt();
                                        GameMain.towns.entries[factionId].changed = true;
                                        GameMain.towns.entries[factionId].idle = false;
                                        GameMain.towns.entries[factionId].posX = vtx1;
                                        GameMain.towns.entries[factionId].posY = vtx2;
                                        GameMain.towns.entries[factionId].move();
                                    }
                                }
                            }

                            step = 46;
                            // Records were added in order, so index i matches the i-th record read
                            // above. Only base-linked records refresh their map geometry from the
                            // base entry.
                            for (int i = 0; i < territoryCount; i++) {
                                step = 47;
                                ClanTerritory t = (ClanTerritory) GlobalMap.territories.elementAt(i);
                                step = 48;
                                if (t.index > -1) {
                                    step = 49;
                                    Object base = GlobalMap.baseTerritories.elementAt(t.index);
                                    ClanTerritory tt = (ClanTerritory) base;
                                    synchronized (base) {
                                        step = 50;
                                        // Progress is counted relative to this copy's offset, plus
                                        // one.
                                        t.progress = tt.progress - t.offset + 1;
                                        t.base = tt.base;
                                        t.mapX = tt.mapX;
                                        t.mapY = tt.mapY;
                                        t.mapW = tt.mapW;
                                        t.mapH = tt.mapH;
                                        t.sortKey = tt.sortKey;
                                        t.flags = tt.flags;
                                    }
                                }
                            }

                            step = 51;
                            GlobalMap.updated = true;
                        } else if (status != 1200000) {
                            GameMain.reportError("in GlobalMapTh income incorrect packet " + status, true, false);
                        }
                    } else {
                        // The reported number is the fixed step 6, the send step.
                        GameMain.reportError("ERROR in GlobalMapTh can't send req " + 6, true, true);
                    }
                } catch (Exception e) {
                    GameMain.reportError("ERROR in GlobalMapTh " + step + " " + e.toString(), true, true);
                }
            } else if (updateMode == 2) {
                try {
                    GameMain.requestStatus("");
                } catch (Exception ignored) {
                }
            }
            long frameNow;
            // Frame timing is updated in every tick mode, even after a failed update.
            GameMain.frameDelta = (frameNow = System.currentTimeMillis()) - GameMain.lastFrameStamp;
            GameMain.lastFrameStamp = frameNow;
        } catch (Exception e) {
            GameMain.reportError("ERROR in GlobalMapTh BIG " + e.toString(), true, true);
        }
    }

    /**
     * Blocks until the run loop sees paused and clears working, so no tick is running when this
     * returns. A report is made every 20 s while waiting.
     */
    public final void pause(int tag) {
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
                    GameMain.reportError("Error in Pause GlobalMapTh "
                                    + this.paused + " " + this.stopped + " " + GlobalMap.enabled
                                    + " " + working + " " + this.tickCount + " " + tag
                                    + " " + (System.currentTimeMillis() - timerSnapshot)
                                    + " - " + GameMain.emptyString(),
                            true, false);
                }
            }
        } while (working);
    }

    public final void resume() {
        // If the global map is disabled, nothing changes and the thread stays paused. If it is
        // stopped, resume returns without waiting.
        if (!GlobalMap.enabled) {
            return;
        }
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
                GameMain.reportError("Error in Resume GlobalMapTh "
                                + this.paused + " " + this.stopped + " " + GlobalMap.enabled
                                + " " + working + " " + this.tickCount
                                + " " + (System.currentTimeMillis() - timerSnapshot)
                                + " - " + GameMain.emptyString(),
                        true, false);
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
                // working is cleared on every idle pass. This is what pause waits for.
                if (paused || stopped) {
                    working = false;
                } else {
                    working = true;
                    tick();
                }
                try {
                    // After the queued request is sent, the loop sleeps 1 s.
                    if (f_pause()) {
                        GameMain.writeSession(6700000);
                        GameMain.sendRequest();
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

    /**
     * One path point: coordinates as sent on the wire (shorts) and its time value (int).
     */
    static class PathStep {
        public int x;
        public int y;
        public int steps;
    }
}
