/*
 * Runs one server exchange per launch on a fresh background thread, and the static running flag
 * makes launch() refuse a new run while one is in progress. In mode 1 it writes the extended flag
 * and the pending path, sends the request and reads a reply code. A cell-list reply rebuilds
 * Flags.cells record by record, applies one trailing event, then refreshes derived cells from
 * their base cells in Flags.baseCells. Mode 2 sends an empty chat message instead. Both modes then
 * update the frame timing, and run() clears running when the exchange returns.
 */
package unnamed;

import java.util.Vector;

public final class GlobalMapThread extends Thread
{

    /**
     * Replaced on every launch, because a Thread object can be started only once.
     */
    public static GlobalMapThread instance = new GlobalMapThread();
    /**
     * Set by launch() under the class lock, cleared by the worker at the end of run(), and read by
     * isRunning() without locking; volatile makes the worker's reset visible to other threads.
     */
    public static volatile boolean running      = false;
    /**
     * Written before instance.start(); Thread.start() guarantees the new thread sees this value.
     */
    private static        int     mode;

    /**
     * Returns false without starting anything if a run is in progress, or if mode 1 is requested
     * while Flags reports blocked. Being synchronized, two callers cannot both pass the running
     * check.
     */
    public static synchronized boolean launch(int newMode) {
        if (running) {
            return false;
        }
        if (newMode == 1 && Flags.isBlocked()) {
            return false;
        }
        running = true;
        mode = newMode;
        instance = null;
        instance = new GlobalMapThread();
        instance.start();
        return true;
    }

    /**
     * The wire format is a short count followed by that many (short x, short y, int cost) nodes.
     * The path is cleared first unless append is set. The return value is the sum of every node's
     * cost except the last: costs 5, 7, 9 give 12. A zero or negative count reads nothing and
     * returns 0. If reading fails, the nodes already read stay in the path and the partial sum is
     * returned.
     */
    private static int readPath(Vector path, boolean append) {
        int totalCost = 0;
        if (!append) {
            path.removeAllElements();
        }

        try {
            short count = GameState.input.readShort();

            for (int index = 0; index < count; ++index) {
                // x is read before y to match the wire order. The locals are captured by the
                // anonymous subclass's initializer, so they must not be reassigned.
                final short rawX = GameState.input.readShort();
                int nodeY = (int) GameState.input.readShort();
                int nodeX = (int) rawX;
                int nodeCost = GameState.input.readInt();
                // the cost of the final node is not added to the total
                if (index != count - 1) {
                    totalCost += nodeCost;
                }

                path.addElement(new PathNode() {
                    {
                        this.x = nodeX;
                        this.y = nodeY;
                        this.cost = nodeCost;
                    }
                });
            }
        } catch (Exception e) {
            GameState.logMessage("Can't read path " + e.toString(), true, true);
        }

        return totalCost;
    }

    /**
     * Writes the same layout that readPath() reads. Coordinates go out as shorts, so values
     * outside 16 bits are truncated. An error is logged, and the output may then hold only part of
     * the path.
     */
    private static void sendPath(Vector path) {
        try {
            GameState.output.writeShort(path.size());

            for (int index = 0; index < path.size(); ++index) {
                PathNode node = (PathNode) path.elementAt(index);
                GameState.output.writeShort(node.x);
                GameState.output.writeShort(node.y);
                GameState.output.writeInt(node.cost);
            }
        } catch (Exception e) {
            GameState.logMessage("Can't send path " + e.toString(), true, true);
        }

    }

    /**
     * The inner catch logs the stage reached and swallows the error, so the timing update below
     * still runs. The outer catch covers everything else.
     */
    private static void exchangeWithServer() {
        try {
            if (mode == 1) {
                // stage marks how far the exchange got, for the error log
                int stage = 0;

                // The blocked state is checked again because it may have changed since launch()
                // checked it. Breaking out of the labeled try skips the request but not the timing
                // update.
                exchange:
                try {
                    stage = 1;
                    if (Flags.isBlocked()) {
                        break exchange;
                    }

                    stage = 2;
                    Flags.prepare();
                    stage = 3;
                    GameState.setTimeout(1400000);
                    stage = 4;
                    // Read once and used twice, for what is written to the server and for whether
                    // label and note strings are read back, so the two sides agree on the record
                    // layout.
                    boolean extended = GameState.flags.extended;
                    GameState.output.writeBoolean(extended);
                    stage = 5;
                    sendPath(Flags.pendingPath);
                    stage = 6;
                    if (GameState.sendRequest()) {
                        stage = 7;
                        int reply = GameState.input.readInt();
                        stage = 8;
                        // This reply code changes no state; the two codes after it only adjust
                        // Flags.
                        if (reply == 1400002) {
                            stage = 9;
                        } else if (reply == 1400200) {
                            stage = 99;
                            Flags.busy = false;
                            Flags.pendingRefresh = true;
                        } else if (reply == 1400100) {
                            stage = 10;
                            Flags.busy = false;
                            Flags.synced = true;
                            stage = 11;
                        } else if (reply == 1400001) {
                            // Flags.cells is emptied and refilled in stream order, so entry i is
                            // the i-th record, which the second pass below depends on.
                            GameState.mapDirty = false;
                            stage = 12;
                            Flags.cells.removeAllElements();
                            stage = 13;
                            int cellCount = GameState.input.readInt();
                            stage = 14;

                            // Carries over between records. A record supplies its own value only
                            // when its subType is non-negative; otherwise it keeps the previous
                            // record's value, or -1 before any. Example: subType 2 with byte 5,
                            // then subType -1, gives both cells 5.
                            byte lastSub = -1;
                            stage = 15;

                            for (int index = 0; index < cellCount; ++index) {
                                stage = 16;
                                short cellId = GameState.input.readShort();
                                short baseIndex = GameState.input.readShort();
                                stage = 17;
                                // The int read here indexes unitCosts. The resulting cost is used
                                // only in the overflow calculation for derived cells.
                                int unitCost = GameState.unitCosts[GameState.input.readInt()];
                                short kind = GameState.input.readShort();
                                int value = GameState.input.readInt();
                                short slots = GameState.input.readShort();
                                short cost = GameState.input.readShort();
                                boolean route = GameState.input.readBoolean();
                                byte subType;
                                if ((subType = GameState.input.readByte()) > -1) {
                                    lastSub = GameState.input.readByte();
                                }

                                stage = 18;
                                int duration = GameState.input.readInt();
                                stage = 19;
                                // A baseIndex of -1 marks a standalone cell built entirely from
                                // this record. Any other value makes a copy of that entry in
                                // Flags.baseCells.
                                if (baseIndex == -1) {
                                    stage = 20;
                                    Vector path;
                                    int pathCost = readPath(path = new Vector(), false);
                                    stage = 21;
                                    String label;
                                    String note;
                                    // Label and note are present on the wire only in extended
                                    // mode.
                                    if (extended) {
                                        label = GameState.input.readUTF();
                                        note = GameState.input.readUTF();
                                    } else {
                                        label = "";
                                        note = "";
                                    }

                                    stage = 22;
                                    Flags.cells.addElement(new MapCell(cellId, path, pathCost, label, note, route, kind, value, duration, slots, cost, lastSub, subType));
                                    stage = 23;
                                } else {
                                    stage = 24;
                                    MapCell base = (MapCell) Flags.baseCells.elementAt(baseIndex);
                                    stage = 25;
                                    MapCell cell;
                                    // The copy is made while holding the base cell's monitor, the
                                    // same lock the second pass takes.
                                    synchronized (base) {
                                        stage = 26;
                                        cell = new MapCell(base);
                                    }

                                    stage = 27;
                                    Flags.cells.addElement(cell);
                                    stage = 28;
                                    // The record's nodes are appended to the path taken from the
                                    // copy, and their cost is added to the copied total.
                                    int pathCost = readPath(cell.path, true);
                                    cell.totalCost += pathCost;
                                    stage = 29;
                                    cell.id = cellId;
                                    cell.baseIndex = baseIndex;
                                    cell.route = route;
                                    cell.kind = kind;
                                    cell.duration = duration;
                                    cell.value = value;
                                    cell.slots = slots;
                                    cell.cost = cost;
                                    cell.subType = subType;
                                    cell.lastSub = lastSub;
                                    stage = 30;
                                    if (extended) {
                                        stage = 31;
                                        // Only extended route cells carry this boolean. When it is
                                        // true, an encoded string follows and feeds a new
                                        // SpriteAnimation. A second boolean then says whether a
                                        // label and note replace the copied ones.
                                        if (route && GameState.input.readBoolean()) {
                                            stage = 32;
                                            TextEncoder encoder;
                                            (encoder = new TextEncoder()).encode(GameState.input.readUTF(), true);
                                            cell.animation = new SpriteAnimation();
                                            cell.animation.init(encoder, 110, 1, GameState.textRenderer);
                                            stage = 33;
                                        }

                                        stage = 34;
                                        if (GameState.input.readBoolean()) {
                                            stage = 35;
                                            cell.label = GameState.input.readUTF();
                                            cell.note = GameState.input.readUTF();
                                        }
                                    }

                                    stage = 36;
                                    // Overflow is the amount by which totalCost minus unitCost
                                    // minus reserve reaches past 400. Example: 1000 − 300 − 200 =
                                    // 500, so overflow is 100. reserve is the value copied from
                                    // the base here. Below 400, overflow is left unchanged.
                                    if (cell.totalCost - unitCost - cell.reserve >= 400) {
                                        cell.overflow = cell.totalCost - unitCost - cell.reserve - 400;
                                    }

                                    stage = 37;
                                }
                            }

                            stage = 38;
                            int event;
                            // Exactly one event code follows the cell records, and each code reads
                            // only its own payload. A code not matched below reads nothing more.
                            if ((event = GameState.input.readInt()) == 0) {
                                GameState.showTutorial = GameState.input.readBoolean();
                            } else if (event == 2) {
                                stage = 39;
                                GameState.playerStats.rating = GameState.input.readInt();
                                GameState.flags.showMessage("Кристаллы\rполучены!", 4000);
                            } else if (event == 1) {
                                stage = 40;
                                // Java evaluates arguments left to right, so the text is read
                                // before the duration, matching the wire order.
                                GameState.flags.showMessage(GameState.input.readUTF(), GameState.input.readInt());
                            } else if (event == 3) {
                                stage = 41;
                                Flags.busy = false;
                                Flags.gameOver = true;
                                // An int of 1 selects the frozen-to-death message; any other value
                                // selects the baked-alive one.
                                if (GameState.input.readInt() == 1) {
                                    GameState.flags.showMessage("Ты замёрз насмерть", 4000);
                                } else {
                                    GameState.flags.showMessage("Ты спёкся заживо", 4000);
                                }
                            } else if (event == 4) {
                                stage = 42;
                                GameState.currentLevel = GameState.input.readInt();
                            } else if (event == 5) {
                                stage = 43;
                                GameState.questData.dialogId = 19;
                                GameState.questData.dialogVisible = true;
                                GameState.questData.dialogButton = "Ок";
                                GameState.questData.dialogText = GameState.input.readUTF();
                                GameState.showScreen(14);
                            } else if (event == 6) {
                                stage = 44;
                                GameState.flags.stats = new PlayerStats(0, 0, 0, 0, 0, 0);
                                GameState.flags.stats.readState(GameState.input);
                                GameState.flags.statsChanged = true;
                            } else if (event == 7) {
                                stage = 45;
                                GameState.playerStats.bonus = GameState.input.readInt();
                                GameState.playerStats.speed = GameState.input.readInt();
                                GameState.playerStats.luck = GameState.input.readInt();
                            } else if (event == 8) {
                                stage = 451;
                                if (GameState.input.readBoolean()) {
                                    GameState.flags.setFlag(0);
                                }

                                if (GameState.input.readBoolean()) {
                                    GameState.flags.setFlag(1);
                                }

                                if (GameState.input.readBoolean()) {
                                    GameState.flags.setFlag(2);
                                }
                            } else if (event == 9) {
                                GameState.flags.updated = true;
                            } else if (event == 10) {
                                int unitIndex;
                                // An index of -1 means no unit payload follows. After a valid
                                // index, 0 means a full state read; anything else means a target
                                // position to move to.
                                if ((unitIndex = GameState.input.readInt()) != -1) {
                                    if (GameState.input.readInt() == 0) {
                                        GameState.unitTable.units[unitIndex].readState(GameState.input);
                                        GameState.unitTable.units[unitIndex].refreshState();
                                    } else {
                                        int targetX = GameState.input.readInt();
                                        int targetY = GameState.input.readInt();
                                        GameState.unitTable.units[unitIndex].moving = true;
                                        GameState.unitTable.units[unitIndex].idle = false;
                                        GameState.unitTable.units[unitIndex].targetX = targetX;
                                        GameState.unitTable.units[unitIndex].targetY = targetY;
                                        GameState.unitTable.units[unitIndex].startMove();
                                    }
                                }
                            }

                            stage = 46;

                            // Runs after the event so that derived cells take the bases' current
                            // live fields. cellCount equals the list size here, because the list
                            // was rebuilt from empty. Example: base step 10 and stepOffset 3 give
                            // step 8.
                            for (int index = 0; index < cellCount; ++index) {
                                stage = 47;
                                MapCell cell = (MapCell) Flags.cells.elementAt(index);
                                stage = 48;
                                if (cell.baseIndex > -1) {
                                    stage = 49;
                                    MapCell base = (MapCell) Flags.baseCells.elementAt(cell.baseIndex);
                                    synchronized (base) {
                                        stage = 50;
                                        cell.step = base.step - cell.stepOffset + 1;
                                        cell.reserve = base.reserve;
                                        cell.status = base.status;
                                        cell.posX = base.posX;
                                        cell.posY = base.posY;
                                        cell.marker = base.marker;
                                        cell.badge = base.badge;
                                        cell.facing = base.facing;
                                    }
                                }
                            }

                            stage = 51;
                            // Set only after both passes, so the new list is announced once,
                            // complete.
                            Flags.cellsChanged = true;
                        } else {
                            GameState.logMessage("in GlobalMapTh income incorrect packet " + reply, true, false);
                        }
                    } else {
                        GameState.logMessage("ERROR in GlobalMapTh can't send req " + 6, true, true);
                    }
                } catch (Exception e) {
                    GameState.logMessage("ERROR in GlobalMapTh " + stage + " " + e.toString(), true, true);
                }
            } else if (mode == 2) {
                try {
                    // Mode 2 sends an empty chat line, and any failure is ignored.
                    GameState.sendChat("");
                } catch (Exception ignored) {
                }
            }

            long now;
            // Milliseconds since the previous tick. Example: a last tick at 1000 and now at 1250
            // give 250. The timing updates in either mode, even after a logged failure.
            GameState.frameTime = (now = System.currentTimeMillis()) - GameState.lastTickTime;
            GameState.lastTickTime = now;
        } catch (Exception e) {
            GameState.logMessage("ERROR in GlobalMapTh BIG " + e.toString(), true, true);
        }

    }

    /**
     * Clearing running after the exchange lets launch() start the next run.
     */
    public final void run() {
        exchangeWithServer();
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /** A point of a path together with its cost. */
    public static class PathNode {
        public int x;
        public int y;
        public int cost;
    }

}
