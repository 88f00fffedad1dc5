/*
 * Runs the battle view: it switches between cursor modes, turns key presses and touches into
 * cursor moves and unit orders, re-picks a target under or near the cursor at intervals in update,
 * and paints the battle, the item and rage panel and the cursor in render. A battle starts through
 * startBattle, either live from a server packet or as a replay read from savedStream, and ends
 * through finishBattle or, once startPending has waited 1500 ms, exitBattle. Nearly all state
 * lives in static fields, many of them public. update must run before render in a frame, since
 * render draws the effects list, targetIndex and cursor state that update prepares. Item and rage
 * orders go through sendOrder to Balance.current().postEvent and are dropped while an earlier one
 * is still pending.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements both the screen callbacks (update, render, draw) and the key and touch callbacks;
 * enterBattle hands this object to the game canvas as both pendingScreen and key handler.
 */
public final class BattleScreen implements Screen, KeyHandler {
    /**
     * Labels painted in the corner of the first three item cells; their order matches keys 1, 3
     * and 7, which choose slots 0, 1 and 2.
     */
    public static final String[] keyLabels = {"1", "3", "7"};
    public static BattleCursor cursor = new BattleCursor();
    /**
     * Animated markers for queued commands; processPending removes each one once its animation has
     * finished.
     */
    public static final Vector pendingCommands = new Vector();
    public static PanelFrame screen = new PanelFrame();
    public static boolean showOverlay = true;
    public static Overlay overlay = new Overlay();
    public static volatile boolean dialogOpen = false;
    public static String statusText = "";
    /**
     * Last log line taken from GameClient.nameList in update; render shows it at 14, 46 while
     * messageTimer, counted down by frame time, is above zero.
     */
    private static String messageText = "";
    private static int messageTimer = 0;
    /**
     * update and render do nothing until startBattle sets this.
     */
    public static boolean active;
    public static boolean paused;
    /**
     * Set by setupMode for modes 1, 3, 4, 9, 10 and 11; while it is on, update repeats held-key
     * moves and copies position into the cursor.
     */
    public static boolean moveToTarget;
    /**
     * Cursor position in map pixels edited by key and touch input; update copies it into
     * cursor.coords only while moveToTarget is on, while the press and touch handlers copy it
     * directly.
     */
    public static int[] position = new int[2];
    /**
     * 0 while no direction key is held, otherwise 1 to 8 as set by updateDirection; it indexes
     * Balance.neighborOffsets.
     */
    public static int moveDirection;
    /**
     * Frame time gathered toward the next repeated cursor step; reset whenever the direction
     * changes.
     */
    public static int moveAccumulator;
    /**
     * Indexed 0 right, 1 down, 2 left, 3 up, matching Balance.neighborOffsets 1, 3, 5 and 7.
     */
    public static boolean[] dirPressed = new boolean[4];
    /**
     * Steps taken during the current hold; it selects the repeat delay from Balance.repeatDelays,
     * so a longer hold can step at a different rate.
     */
    public static int stepCount;
    /**
     * Cursor mode read by update, onFire and render: 1 picks the creature under the cursor, 2 is
     * entered from a retreat-edge press, 3 only checks the edge band, 4 and 9 pick the nearest
     * enemy, 10 aims an item at a creature and 11 aims an area item.
     */
    public static int mode;
    /**
     * uid of the creature chosen by the last pick in update, or -1 for none; onFire,
     * showTargetInfo and render read it.
     */
    public static int targetIndex;
    /**
     * Frame time since the last target pick; a pick happens once it reaches 20.
     */
    public static int idleTicks;
    /**
     * Target whose info text was last built, so showTargetInfo rebuilds the text only on a change
     * unless forced.
     */
    public static int lastTargetIndex;
    /**
     * true for a live battle and false for a replay from savedStream; onFire and exitBattle branch
     * on it.
     */
    public static boolean firstBattle = true;
    public static long startTime = 0L;
    /**
     * Recorded stream a replay reads from; startBattle skips it forward to the battle start
     * record, and exitBattle closes it and sets it to null.
     */
    public static DataInputStream savedStream = null;
    /**
     * Paired with startPending: update waits until 1500 ms have passed since pendingStartTime and
     * then calls exitBattle.
     */
    public static long pendingStartTime;
    public static boolean startPending;
    /**
     * Read from the summary reply; when set, finishBattle skips showVictory.
     */
    public static boolean hasBoss;
    /**
     * exitBattle opens menu 24 after showAltScene when this is set, and menu 25 otherwise.
     */
    public static boolean useAltScene;
    /**
     * Summary counters filled from the 1500001 reply in loadBattleResources; they keep old values
     * when that reply does not arrive.
     */
    public static int waveCount;
    public static int enemyCount;
    public static int allyCount;
    public static int unitCount;
    public static int supplyCount;
    public static int scoreValue;
    public static int itemsGained;
    public static String battleName;
    public static int goldGained;
    public static boolean aimEnemies;
    public static boolean aimAllies;
    public static boolean aimSelf;
    public static ArmyInfo sessionData = new ArmyInfo();
    /**
     * -1 outside a battle; loadBattleResources fills it, and showVictory treats 1 as battleIndex
     * being a map object index and 0 as a unit list index.
     */
    public static int battleStage = -1;
    public static int battleIndex;
    /**
     * Point update scrolls to while the cursor is hidden or after a recentering enterBattle;
     * showVictory also places its effect here for a map object.
     */
    public static int cursorX;
    public static int cursorY;
    public static boolean retreatRequested;
    /**
     * Turns on the 12-pixel edge band that gives cursor state 6 in modes 1 and 3.
     */
    public static boolean autoRetreat = true;
    /**
     * false makes the next update jump the view straight to cursorX, cursorY.
     */
    private boolean cursorShown = false;
    /**
     * Set by flagTarget so the next update rebuilds the target info with force.
     */
    private static boolean selectionChanged = false;
    /**
     * Progress marker and item text set by useBottle and written into chooseBottle's error log.
     */
    private static int debugStep = 0;
    private static String debugText = "";
    public static int tickStage = 0;
    public static int updateStage = 0;
    /**
     * Renderables collected by each update from the world map and drawn first by render; cleared
     * at the start of each update.
     */
    private NodeList effects = new NodeList();
    /**
     * Armed by the right soft key; a following onReset runs tryAttackNow and disarms it.
     */
    public boolean confirmPending = false;
    /**
     * Progress marker for chooseBottle, included in its error log.
     */
    private static int actionStage = 0;
    /**
     * A touch released on the map sets this; the next target pick in update calls onFire and
     * clears it.
     */
    public static boolean queuedAction = false;
    /**
     * true from onSelect until the following setPosition.
     */
    private boolean touchActive = false;
    /**
     * Screen point of the current drag, or -1 with no drag; update keeps it only while dragging
     * without a key direction.
     */
    private int dragX = -1;
    private int dragY = -1;

    /**
     * Lays out the shared panel frame that holds the target info overlay against the current
     * viewport.
     */
    public BattleScreen() {
        screen.layout(GameClient.viewport, (byte)3, (byte)0, 0, 0, 1);
    }

    /**
     * Switches to newMode with the cursor at x, y; cursorShown is set, so the camera eases toward
     * the cursor rather than jumping.
     */
    public final void enterBattle(int x, int y, int newMode) {
        this.enterBattle(x, y, newMode, false);
    }

    /**
     * Switches mode only when the canvas has no screen switch pending; otherwise the whole call is
     * dropped, mode included. It makes this object the pending screen and key handler, clears
     * highlights and confirmPending. recenter true clears cursorShown, so the next update scrolls
     * straight to cursorX, cursorY.
     */
    private void enterBattle(int x, int y, int newMode, boolean recenter) {
        if(!GameClient.gameCanvas.switchPending) {
            NetworkThread.instance.show(8800001);
            setupMode(x, y, newMode);
            GameClient.gameCanvas.clearState();
            GameClient.gameCanvas.pendingScreen = this;
            GameClient.gameCanvas.setKeyHandler = this;
            GameClient.gameCanvas.setPaused();
            if(Balance.current() != null) Balance.current().clearHighlights();
            this.confirmPending = false;
            this.cursorShown = !recenter;
        }
    }

    /**
     * Starts using the item in slot: it checks that the item may be used, then either orders it at
     * once when exactly one target fits, or switches to aiming mode 10 or 11.
     */
    private static void useBottle(int slot) {
        debugStep = 10;
        if(Balance.current() == null) return;
        debugStep = 20;
        if(Balance.current().player == null) return;
        debugStep = 30;
        ItemEntry item;
        if((item = (ItemEntry)Balance.current().player.entries.get(new Byte((byte)slot))) == null) return;
        debugText = new StringBuffer().append("bottle is ").append(item.id).append(" ").append(item.name).toString();
        BattleState state = Balance.current().player;
        boolean blocked = false;

        // An item whose id appears after index 0 of any int array in player.routes is blocked;
        // index 0 of each array is not compared.
        for(int i = 0; i < state.routes.size(); ++i) {
            int[] skills = (int[])state.routes.elementAt(i);
            for(int j = 1; j < skills.length; ++j) {
                if(skills[j] == item.id) {
                    blocked = true;
                    break;
                }
            }

            if(blocked) break;
        }

        debugStep = 40;
        // Use needs charges left, no block, at least one item use left for the player and no
        // running cooldown.
        if(item.charges > 0 && !blocked && Balance.current().player.itemUses > 0 && item.cooldown <= 0) {
            // -5 means no candidate yet and -6 marks an area item.
            int target = -5;
            if(item.stats.targetsArea) {
                debugStep = 45;
                target = -6;
            } else {
                debugStep = 50;
                if(item.stats.targetsAllies || item.stats.targetsSelf) {
                    debugStep = 60;
                    // findAllyUnit returns a uid only when exactly one creature fits, else -1.
                    target = findAllyUnit(item.stats.targetsAllies, item.stats.targetsSelf);
                    debugStep = 70;
                }

                debugStep = 80;
                int enemy = -5;
                if(item.stats.targetsEnemies) {
                    debugStep = 90;
                    // findFreeUnit gives a uid for a single living enemy, -3 for none and -1 for
                    // several.
                    enemy = findFreeUnit();
                    debugStep = 100;
                }

                debugStep = 110;
                // a single unambiguous target is used directly, otherwise the player has to pick one
                if(target < 0 || enemy < 0) {
                    // Traces: enemy-only item with one enemy has target -5 and enemy uid, so
                    // target becomes that uid; with no or several enemies it becomes -1. Ally item
                    // with one fit keeps enemy at -5, both tests fail and the ally uid stays.
                    // Mixed item with one ally and one enemy takes the else branch and gives -1;
                    // with one ally and enemy -3 the ally uid stays.
                    if(enemy != -5 && enemy != -3 || target < 0) {
                        target = target == -5 && enemy >= 0 ? enemy : -1;
                    }
                } else {
                    target = -1;
                }
            }

            debugStep = 120;
            if(target == -3) {
                debugStep = 130;
                GameClient.closeMenu();
                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                debugStep = 140;
            } else if(target != -1 && target != -6) {
                debugStep = 150;
                sendOrder(target, (byte)2, slot, -1, -1);
                GameClient.closeMenu();
                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                debugStep = 160;
            } else {
                // A target of -6 (area item) or -1 (ambiguous) leads to map targeting: mode 11 for
                // area items, mode 10 otherwise. The slot is kept in GameClient.pendingAction for
                // onFire.
                debugStep = 170;
                // These flags are read by onFire and update in mode 10. aimEnemies admits
                // creatures of another team. aimAllies admits teammates other than the selected
                // own unit. aimSelf admits the selected own unit itself.
                aimEnemies = item.stats.targetsEnemies;
                aimAllies = item.stats.targetsAllies;
                aimSelf = item.stats.targetsSelf;
                debugStep = 180;
                GameClient.pendingAction = slot;
                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], item.stats.targetsArea ? 11 : 10);
                debugStep = 190;
            }

            debugStep = 200;
        } else {
            debugStep = 210;
            // This message appears only when charges remain, nothing blocks and the cooldown is
            // running; otherwise the text depends on blocked alone, so running out of player item
            // uses shows the same text as empty charges.
            if(item.cooldown > 0 && item.charges > 0 && !blocked) {
                GameClient.battleScreen.showMessage("Перезарядка!", 2000);
            } else {
                GameClient.battleScreen.showMessage(blocked ? "Прием заблокирован" : "Предметы закончились", 2000);
            }
            debugStep = 220;
        }

        debugStep = 230;
    }

    /**
     * Adds a marker animation for a command aimed at a map point (targetId -1) or at a creature.
     * allied and the target kind choose among codes 8, 9, 12 and 13, and the last constructor
     * argument is 0 for points and 1 for creatures. The add is made while holding the vector's
     * monitor.
     */
    public static void queueCommand(boolean allied, int targetId, int x, int y) {
        synchronized(pendingCommands) {
            Vector commands;
            PendingCommand command;
            if(allied) {
                if(targetId == -1) {
                    commands = pendingCommands;
                    command = new PendingCommand(8, targetId, x, y, 0);
                } else {
                    commands = pendingCommands;
                    command = new PendingCommand(9, targetId, x, y, 1);
                }
            } else if(targetId == -1) {
                commands = pendingCommands;
                command = new PendingCommand(12, targetId, x, y, 0);
            } else {
                commands = pendingCommands;
                command = new PendingCommand(13, targetId, x, y, 1);
            }

            commands.addElement(command);
        }
    }

    /**
     * Advances each marker's animation by elapsed and drops finished ones. The loop runs from the
     * end so removing index i does not shift entries still to be visited.
     */
    private static void processPending(int elapsed) {
        for(int i = pendingCommands.size() - 1; i >= 0; --i) {
            PendingCommand command = (PendingCommand)pendingCommands.elementAt(i);
            Resources.unitSprites[command.left].advanceClamped(command.anchor, elapsed);
            if(command.anchor.finished) {
                pendingCommands.removeElementAt(i);
            }
        }

    }

    /**
     * Draws each marker at its map point (top -1) or over its creature, converted to screen space
     * by clipToRect and then moved by Balance.anchorOffsets for its layer. A marker whose creature
     * is gone is skipped this frame but stays in the list.
     */
    private static void drawPendingCommands(Graphics g) {
        int[] screenPos = new int[2];

        for(int i = pendingCommands.size() - 1; i >= 0; --i) {
            PendingCommand command;
            if((command = (PendingCommand)pendingCommands.elementAt(i)).top == -1) {
                GameClient.worldMap.clipToRect(GameClient.viewport, command.right, command.bottom, 0, 0, screenPos);
            } else {
                Creature target;
                if((target = Balance.getUnit(command.top)) == null) continue;

                GameClient.worldMap.clipToRect(GameClient.viewport, target.posX + target.offsetX, target.posY + target.offsetY, 0, 0, screenPos);
            }

            Resources.unitSprites[command.left].drawSlot(g, command.anchor, screenPos[0] + Balance.anchorOffsets[command.layer][0], screenPos[1] + Balance.anchorOffsets[command.layer][1]);
        }

    }

    /**
     * Builds target info text. In battle it only lays the text into the shared overlay, which
     * render draws while showOverlay is set. Outside battle it paints at once into the panel
     * frame's buffer: a black fill, then a fresh Overlay.
     */
    private static void showMessage(String text) {
        TextLayout layout;
        if(GameClient.inBattle) {
            (layout = new TextLayout()).layout(text, true, GameClient.font);
            overlay.layout(layout, screen.bufferWidth, 1, GameClient.font);
        } else {
            Overlay panel = new Overlay();
            (layout = new TextLayout()).layout(text, true, GameClient.font);
            panel.layout(layout, screen.bufferWidth, 1, GameClient.font);
            screen.bufferGraphics.setColor(0);
            screen.bufferGraphics.fillRect(0, 0, screen.bufferWidth, screen.innerHeight);
            panel.draw(screen.bufferGraphics, 0, 0, screen.bufferWidth, screen.innerHeight, 0, 0, GameClient.font);
        }
    }

    /**
     * Shows the win message and marks what the battle was over: battleStage 1 raises the map
     * object at battleIndex to rank 1, places it on the world map and shows an effect at cursorX,
     * cursorY; battleStage 0 makes the unit at battleIndex non-passive and shows the effect 18
     * pixels above it.
     */
    private static void showVictory() {
        GameClient.battleScreen.showMessage("Ты\rпобедил!", 5000);
        if(battleStage == 1) {
            SpriteMap.mapObjects[battleIndex].rank = 1;
            GameClient.worldMap.placeEntity(SpriteMap.mapObjects[battleIndex].x, SpriteMap.mapObjects[battleIndex].y, SpriteMap.mapObjects[battleIndex].height, SpriteMap.mapObjects[battleIndex].level);
            GameClient.battleScreen.showEffectAt(cursorX, cursorY);
            BattleScreen2.mapChanged = true;
        } else if(battleStage == 0) {
            GameClient.unitList.units[battleIndex].passive = false;
            GameClient.battleScreen.showEffectAt(GameClient.unitList.units[battleIndex].posX, GameClient.unitList.units[battleIndex].posY - 18);
        }

    }

    /**
     * Asks the server for the battle result and returns to the world view. Replies 1600002 and
     * 1600003, or an unreadable reply, count as failed and set BattleScreen2.lost. Any other code
     * besides 1600001 is neither applied nor failed, so it is handled as success below.
     */
    public static void finishBattle() {
        BattleScreen2.battleRunning = false;
        GameClient.loadingIndicator.show(false, true);
        Packet packet;
        (packet = new Packet()).writeInt(1600000);
        GameClient.sendPacket(packet);
        GameClient.loadingIndicator.setProgress(10);
        boolean failed = false;
        // Taken before applyBattleResult, so a level gained in the result shows the level message
        // further down.
        int previousLevel = GameClient.battlefield.level;

        try {
            int reply;
            // If the reply can't be read, failed is set, so the battle is closed without a state
            // restore or a victory notice.
            if((reply = packet.input.readInt()) == 1600001) {
                GameClient.applyBattleResult(packet);
                // Home coordinates follow the result data in the reply, so they must be read after
                // applyBattleResult.
                GameClient.battlefield.homeX = packet.input.readInt();
                GameClient.battlefield.homeY = packet.input.readInt();
                GameClient.loadingIndicator.setProgress(80);
            } else if(reply == 1600002 || reply == 1600003) {
                failed = true;
                BattleScreen2.lost = true;
            }
        } catch (Exception e) {
            failed = true;
            BattleScreen2.lost = true;
        }

        // Cleanup runs for every reply. restore gets false for the 1600002 and 1600003
        // replies and for a reply that can't be read.
        GameClient.battlefield.mode = 0;
        GameClient.closeMenu();
        GameClient.battleScreen.activate(!failed);
        Balance.setCurrent((Balance)null);
        if(!failed && !hasBoss) {
            showVictory();
        }

        ProgressBar.resetAll();
        if(previousLevel != GameClient.battlefield.level) {
            GameClient.battleScreen.showMessage("Ты получил уровень!", 5000);
        }

        GameClient.battleScreen.refreshStats();
        BattleScreen2.phase = 0;
        // Marks that no battle is open; showVictory has already used battleStage above.
        battleStage = -1;
    }

    /**
     * Requests the battle summary (request 1500000 with a false flag) and stores its fields. The
     * reads follow the reply layout in order, so three ints are read and dropped to keep the
     * position. With a code other than 1500001 the fields keep their previous values; read errors
     * are logged.
     */
    private static void loadBattleResources() {
        Packet packet;
        (packet = new Packet()).writeInt(1500000);

        try {
            packet.output.writeBoolean(false);
        } catch (Exception e) {
        }

        GameClient.sendPacket(packet);

        try {
            if(packet.input.readInt() == 1500001) {
                hasBoss = packet.input.readBoolean();
                packet.input.readInt();
                packet.input.readInt();
                enemyCount = packet.input.readInt();
                packet.input.readInt();
                allyCount = packet.input.readInt();
                waveCount = packet.input.readInt();
                unitCount = packet.input.readInt();
                supplyCount = packet.input.readInt();
                scoreValue = packet.input.readInt();
                battleName = packet.input.readUTF();
                battleStage = packet.input.readInt();
                battleIndex = packet.input.readInt();
                // goldGained restarts at 0 with each summary.
                goldGained = 0;
            }

        } catch (Exception e) {
            GameClient.logError(new StringBuffer().append("Can't InitBattleRes ").append(e.toString()).toString(), true, true, e);
        }
    }

    /**
     * Ends the view after the startPending wait. A live battle loads the summary, sets battlefield
     * mode 4 (in which render draws nothing), undoes the map changes, starts a timer and opens
     * summary menu 24 or 25. A replay sends 4621000, closes the recorded stream and returns to the
     * world view much as finishBattle does.
     */
    private static void exitBattle() {
        if(firstBattle) {
            loadBattleResources();
            GameClient.battlefield.mode = 4;
            GameClient.battleScreen.activate(false);
            GameClient.worldMap.undoAll();
            GameClient.worldMap.flushPending();
            BattleScreen2.mapChanged = true;
            BattleScreen2.startTimer(GameClient.pollSeconds, 4);
            int menu;
            if(useAltScene) {
                GameClient.battleScreen.showAltScene();
                menu = 24;
            } else {
                menu = 25;
            }

            GameClient.showMenu(menu);
            GameClient.lastUpdate = System.currentTimeMillis();
        } else {
            Packet packet;
            (packet = new Packet()).writeInt(4621000);
            GameClient.sendPacket(packet);
            GameClient.worldMap.undoAll();
            GameClient.worldMap.flushPending();
            BattleScreen2.mapChanged = true;

            try {
                savedStream.close();
            } catch (Exception e) {
            }

            savedStream = null;
            BattleScreen2.battleRunning = false;
            GameClient.battlefield.mode = 0;
            GameClient.closeMenu();
            GameClient.battleScreen.activate(true);
            Balance.setCurrent((Balance)null);
            BattleScreen2.phase = 0;
            battleStage = -1;
        }
    }

    /**
     * Returns the uid of the first living creature whose sprite box, offset by Balance.unitOffsetX
     * and unitOffsetY and sized unitWidth by unitHeight, contains the map point, or -1. The order
     * of allCreatures settles overlaps; sides are not checked.
     */
    private static int findBottleAt(int x, int y) {
        Creature[] creatures = Balance.allCreatures();

        for(int i = 0; i < creatures.length; ++i) {
            Creature creature;
            if(!(creature = creatures[i]).dead && x >= creature.posX + creature.offsetX + Balance.unitOffsetX && x < creature.posX + creature.offsetX + Balance.unitOffsetX + Balance.unitWidth && y >= creature.posY + creature.offsetY + Balance.unitOffsetY && y < creature.posY + creature.offsetY + Balance.unitOffsetY + Balance.unitHeight) {
                return creature.uid;
            }
        }

        return -1;
    }

    /**
     * Nearest living creature on the chosen sides, measured from its position without sprite
     * offsets. The squared vertical difference is weighted 16, so dx 8, dy 2 scores 64 + 64 = 128,
     * the same as a purely horizontal distance of about 11.3. Ties keep the earlier creature; -1
     * when nothing fits or there is no battle or player.
     */
    private static int findNearestBottle(int x, int y, boolean enemies, boolean allies) {
        if(Balance.current() == null) {
            return -1;
        } else if(Balance.current().player == null) {
            return -1;
        } else {
            BattleState state = Balance.current().player;
            int nearestId = -1;
            long nearestDistance = Long.MAX_VALUE;
            Creature[] creatures = Balance.allCreatures();

            for(int i = 0; i < creatures.length; ++i) {
                Creature creature;
                long distance;
                if(((creature = creatures[i]).teamSide == state.teamSide && allies || creature.teamSide != state.teamSide && enemies) && !creature.dead && (distance = (creature.posX - x) * (creature.posX - x) + (creature.posY - y) * (creature.posY - y) * 16) < nearestDistance) {
                    nearestDistance = distance;
                    nearestId = creature.uid;
                }
            }

            return nearestId;
        }
    }

    /**
     * Opens a battle. A live one builds Balance from packet.input; a replay (replay true) reads
     * from savedStream and clears firstBattle, so fire then asks to leave. All view state is
     * reset, the cursor is centred on the battle grid, the battle network thread is launched and
     * the session timer started.
     */
    public static void startBattle(Packet packet, boolean replay) {
        GameClient.messages.removeAllElements();
        GameClient.ready = true;
        GameClient.battleScreen.menuOpen = false;
        firstBattle = true;
        DataInputStream input = packet.input;
        if(replay) {
            startTime = System.currentTimeMillis();
            firstBattle = false;
            input = savedStream;

            // skip recorded packets until the battle start packet
            try {
                int type;
                do {
                    // Each record is a length and a type; length counts the 4 type bytes, so
                    // skip(length - 4) passes the rest. On type 1500 the stream is left at that
                    // record's body. A read error ends the search and the constructor reads from
                    // wherever the stream stands.
                    int length = input.readInt();
                    if((type = input.readInt()) != 1500) {
                        input.skip(length - 4);
                    }
                } while(type != 1500);
            } catch (Exception e) {
            }
        }

        // A failed construction is logged and the rest is skipped, so active and the mode stay as
        // they were.
        try {
            Balance.setCurrent(new Balance(GameClient.worldMap, input));
        } catch (Exception e) {
            GameClient.logError("Error in startBattle in new Battle() real", true, true, e);
            return;
        }

        // If the switch goes through, mode -1 matches no case in setupMode, so moveToTarget stays
        // off, and recenter true clears cursorShown so the first update jumps the view.
        GameClient.battleState.enterBattle(0, 0, -1, true);
        pendingCommands.removeAllElements();
        paused = false;
        active = true;
        GameClient.battleScreen.chatOpen = false;
        GameClient.battlefield.mode = 3;
        startPending = false;
        showOverlay = false;
        moveToTarget = false;
        targetIndex = -1;
        lastTargetIndex = -1;
        stepCount = 0;
        statusText = "";
        dialogOpen = false;
        GameClient.loginForm.status.setText("");
        GameClient.historyIndex = -1;
        messageText = "";
        BattleScreen2.mapChanged = true;
        BattleScreen2.battleRunning = false;
        ProgressBar.resetAll();
        GameClient.closeMenu();
        Balance battle = Balance.current();
        int[] center = new int[2];
        // Centre of the grid: originX/originY are cells, so with the origin at cell 5, 4, size 10 by
        // 8 and 24-pixel cells, that is 120 + 120, 96 + 96, clamped to the map.
        GameClient.worldMap.clampCoords(battle.originX * Widget.cellWidth + Balance.size[0] * Widget.cellWidth / 2, battle.originY * Widget.cellHeight + Balance.size[1] * Widget.cellHeight / 2, center);
        // Second switch puts the cursor at the grid centre in mode 1.
        GameClient.battleState.enterBattle(center[0], center[1], 1);
        BattleNetThread.launch();
        BattleScreen2.startTimer(GameClient.sessionLength, 3);
        OffscreenBuffer.tick();
        GameClient.battleState.resetInput();
    }

    /**
     * Drops a queued tap, touch state and soft-key confirmation, so input from before the battle
     * does nothing.
     */
    private void resetInput() {
        queuedAction = false;
        this.touchActive = false;
        this.confirmPending = false;
    }

    /**
     * Resets movement, puts position and the cursor at x, y and sets mode. The listed modes also
     * set the cursor state (3 for 1 and 3, 2 for 4, 7 for 9, 8 for 10 and 11) and turn on
     * moveToTarget; any other mode returns early with moveToTarget off, so update neither repeats
     * moves nor copies position to the cursor.
     */
    private static void setupMode(int x, int y, int newMode) {
        moveAccumulator = 0;
        moveDirection = 0;
        position[0] = x;
        position[1] = y;
        mode = newMode;
        cursor.coords[0] = position[0];
        cursor.coords[1] = position[1];
        showOverlay = false;
        moveToTarget = false;
        queuedAction = false;
        BattleCursor target;
        int cursorState;
        switch(mode) {
            case 1:
                target = cursor;
                cursorState = 3;
                break;
            case 3:
                target = cursor;
                cursorState = 3;
                break;
            case 4:
                target = cursor;
                cursorState = 2;
                break;
            case 9:
                target = cursor;
                cursorState = 7;
                break;
            case 10:
                target = cursor;
                cursorState = 8;
                break;
            case 11:
                target = cursor;
                cursorState = 8;
                break;
            default:
                return;
        }

        target.state = cursorState;
        moveToTarget = true;
    }

    /**
     * Turns the four held-key flags into moveDirection.
     */
    private static void updateDirection() {
        int previousDirection = moveDirection;
        int direction = 0;
        // Adjacent key pairs give the even diagonals 2, 4, 6 and 8, and are checked first.
        // Otherwise the highest pressed index wins, as 1, 3, 5 or 7, so up plus down yields 7 (up).
        if(dirPressed[0] && dirPressed[1]) {
            direction = 2;
        } else if(dirPressed[1] && dirPressed[2]) {
            direction = 4;
        } else if(dirPressed[2] && dirPressed[3]) {
            direction = 6;
        } else if(dirPressed[3] && dirPressed[0]) {
            direction = 8;
        } else {
            for(int i = 0; i < 4; ++i) {
                if(dirPressed[i]) {
                    direction = i * 2 + 1;
                }
            }
        }

        // A direction change restarts the repeat timer; stepCount is reset only when coming from
        // no direction, so turning during a hold keeps the current repeat rate.
        if(direction != moveDirection) {
            moveDirection = direction;
            moveAccumulator = 0;
            if(previousDirection == 0) {
                stepCount = 0;
            }
        }

    }

    /**
     * Moves position one step in moveDirection.
     */
    private static void moveCursor() {
        int[] delta = new int[2];
        // moveDirection must be 1 to 8 here. (moveDirection - 1) % 2 picks defaultFlags[0] for
        // straight moves (odd values) and defaultFlags[1] for diagonals (even values); with 0 the
        // index would be -1. The press methods always set a direction before calling this, and
        // update calls it only when moveDirection is non-zero.
        int newX = position[0] + Balance.defaultFlags[(moveDirection - 1) % 2] * Balance.neighborOffsets[moveDirection][0];
        int newY = position[1] + Balance.defaultFlags[(moveDirection - 1) % 2] * Balance.neighborOffsets[moveDirection][1];
        if(Balance.current() == null) {
            return;
        }

        // computeDelta gives the point relative to the battle view's top-left corner. Each axis is
        // accepted on its own if it stays within the grid plus one cell on each side: with size[0]
        // 10 and 24-pixel cells, delta x must lie in 0 to 287. A rejected axis stays put, so a
        // diagonal against an edge slides along it.
        SpriteMap.computeDelta(Balance.current().viewLeft, Balance.current().viewTop, newX, newY, delta);
        if(delta[0] >= 0 && delta[0] < (Balance.size[0] + 2) * Widget.cellWidth) {
            position[0] = newX;
        }

        if(delta[1] >= 0 && delta[1] < (Balance.size[1] + 2) * Widget.cellHeight) {
            position[1] = newY;
        }

        // Final clamp to the world map bounds.
        GameClient.worldMap.clampCoords(position[0], position[1], position);
    }

    /**
     * Releases only recompute the direction; no step is taken.
     */
    public final void onDownReleased() {
        dirPressed[1] = false;
        updateDirection();
    }

    public final void onUpReleased() {
        dirPressed[3] = false;
        updateDirection();
    }

    public final void onLeftReleased() {
        dirPressed[2] = false;
        updateDirection();
    }

    public final void onRightReleased() {
        dirPressed[0] = false;
        updateDirection();
    }

    /**
     * Presses take one step at once; a held key repeats through update.
     */
    public final void onDown() {
        dirPressed[1] = true;
        updateDirection();
        moveCursor();
    }

    public final void onUp() {
        dirPressed[3] = true;
        updateDirection();
        moveCursor();
    }

    public final void onLeft() {
        dirPressed[2] = true;
        updateDirection();
        moveCursor();
    }

    public final void onRight() {
        dirPressed[0] = true;
        updateDirection();
        moveCursor();
    }

    /**
     * Posts a move order (target -1, type 0) to the cursor point for every controlled own
     * creature.
     */
    private static void moveSelectedToCursor() {
        Creature[] own = Balance.ownCreatures();

        for(int i = 0; i < own.length; ++i) {
            Creature creature;
            if((creature = own[i]).controlled) {
                Balance.current().postEvent(new Order(creature.uid, -1, cursor.coords[0], cursor.coords[1], (byte)0, 0, 0));
            }
        }

    }

    /**
     * Posts an order against targetIndex for every controlled own creature, with 1, 1 passed in
     * place of a point.
     */
    private static void attackTargetWithSelected() {
        tickStage = 570;
        Creature[] own = Balance.ownCreatures();

        for(int i = 0; i < own.length; ++i) {
            Creature creature = own[i];
            tickStage = 580;
            if(creature.controlled) {
                tickStage = 590;
                Balance.current().postEvent(new Order(creature.uid, targetIndex, 1, 1, (byte)0, 0, 0));
                tickStage = 5100;
            }
        }
    }

    /**
     * Carries out the action for the current mode and target. Keys call it directly, and update
     * calls it when a queued tap meets a fresh target pick.
     */
    public final void onFire() {
        tickStage = 100;
        // During a replay fire only asks, through menu 14, whether to leave the replay.
        if(!firstBattle) {
            tickStage = 200;
            GameClient.mainMenu.closable = false;
            GameClient.mainMenu.rightLabel = "ɫНет";
            GameClient.mainMenu.leftLabel = "ɥДа";
            GameClient.mainMenu.headerText = "Ты действительно хочешь покинуть просмотр боя?";
            GameClient.mainMenu.footerText = GameClient.mainMenu.headerText;
            GameClient.mainMenu.pendingTarget = 300;
            GameClient.showMenu(14);
            return;
        }

        tickStage = 300;

        // Modes 3, 4, 9, 10 and 11 end by switching back to mode 1, or to mode 2 for a
        // retreat-edge press; mode 1 stays unless the cursor is on the retreat edge.
        switch(mode) {
            case 1:
                tickStage = 500;
                // A target on the player's side, or one that can no longer be found, moves the
                // selected units to the cursor; an enemy is attacked.
                if(targetIndex >= 0) {
                    tickStage = 550;
                    if(Balance.getUnit(targetIndex) == null || Balance.getUnit(targetIndex).teamSide == Balance.current().player.teamSide) {
                        tickStage = 560;
                        moveSelectedToCursor();
                    } else {
                        attackTargetWithSelected();
                    }
                } else if(cursor.state == 6) {
                    tickStage = 520;
                    cursor.state = 6;
                    this.enterBattle(0, 0, 2);
                    GameClient.showMenu(28);
                } else if(cursor.state != 5 || !queuedAction) {
                    tickStage = 540;
                    moveSelectedToCursor();
                }
                break;
            case 3:
                tickStage = 510;
                if(cursor.state == 6) {
                    tickStage = 520;
                    cursor.state = 6;
                    this.enterBattle(0, 0, 2);
                    GameClient.showMenu(28);
                } else if(cursor.state == 5 && queuedAction) {
                    GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                } else {
                    tickStage = 540;
                    moveSelectedToCursor();
                    GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                }
                break;
            case 4:
                tickStage = 500;
                if(targetIndex >= 0 && Balance.getUnit(targetIndex) != null) {
                    tickStage = 550;
                    if(Balance.getUnit(targetIndex).teamSide == Balance.current().player.teamSide) {
                        tickStage = 560;
                        moveSelectedToCursor();
                    } else {
                        attackTargetWithSelected();
                    }

                    GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                } else if(cursor.state == 6) {
                    tickStage = 520;
                    cursor.state = 6;
                    this.enterBattle(0, 0, 2);
                    GameClient.showMenu(28);
                } else {
                    GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                }
                break;
            case 9:
                tickStage = 600;
                // The rage attack is sent only at an enemy creature; any other target just ends
                // aiming.
                if(targetIndex >= 0 && Balance.getUnit(targetIndex) != null && Balance.getUnit(targetIndex).teamSide != Balance.current().player.teamSide) {
                    sendOrder(targetIndex, (byte)1, 0, -1, -1);
                }

                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                break;
            case 10:
                tickStage = 700;
                // The target must fit one of the aim flags set by useBottle, and the aimed item
                // must not be cooling down; that check looks GameClient.pendingAction up in
                // player.entries.
                if(targetIndex >= 0) {
                    boolean allowed = false;
                    Creature target = Balance.getUnit(targetIndex);
                    BattleState state = Balance.current() == null ? null : Balance.current().player;
                    if(target != null && state != null) {
                        if(aimEnemies && target.teamSide != state.teamSide || aimSelf && target.teamId == state.teamId && target.controlled || aimAllies && (target.teamSide == state.teamSide && target.teamId != state.teamId || target.teamId == state.teamId && !target.controlled)) {
                            allowed = true;
                        }

                        if(allowed && ((ItemEntry)state.entries.get(new Byte((byte)GameClient.pendingAction))).cooldown > 0) {
                            allowed = false;
                        }
                    }

                    if(allowed) {
                        sendOrder(targetIndex, (byte)2, GameClient.pendingAction, -1, -1);
                    }
                }

                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                break;
            case 11: {
                tickStage = 900;
                boolean allowed = true;
                int targetX = -1;
                int targetY = -1;
                // With a creature under the cursor the area item aims at that creature's position;
                // without one it aims at the cursor point with targetIndex -1. A target that
                // cannot be found, or a cooling item, sends nothing.
                if(targetIndex >= 0) {
                    Placeable target = Balance.getUnit(targetIndex);
                    BattleState state = Balance.current() == null ? null : Balance.current().player;
                    if(target != null && state != null) {
                        targetX = target.posX;
                        targetY = target.posY;
                    } else {
                        allowed = false;
                    }

                    if(allowed && ((ItemEntry)state.entries.get(new Byte((byte)GameClient.pendingAction))).cooldown > 0) {
                        allowed = false;
                    }
                } else {
                    allowed = true;
                    targetX = cursor.coords[0];
                    targetY = cursor.coords[1];
                }

                if(allowed) {
                    sendOrder(targetIndex, (byte)2, GameClient.pendingAction, targetX, targetY);
                }

                GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                break;
            }
            default:
                break;
        }

        tickStage = 1000;

        // The held-direction flags are cleared, so the next key event recomputes direction without
        // keys held before the action.
        for(int i = 0; i < dirPressed.length; ++i) {
            dirPressed[i] = false;
        }

        tickStage = 1100;
    }

    /**
     * Moves the view toward x, y shifted 12 down. On an axis where the viewport is smaller than
     * the grid plus one cell each side, the centre is shifted to keep the view inside viewMin to
     * viewMax: viewport width 176, x 50, viewMinX 0 gives x - 88 = -38, a shift of 38 and a centre
     * of 88. When the grid fits, the axis uses regionWidth or regionHeight. clampViewport is told
     * not to jump.
     */
    private static void centerCamera(int x, int y) {
        if(Balance.current() == null) {
            return;
        }

        Balance battle = Balance.current();
        y += 12;
        int cameraX;
        if(GameClient.viewport.width < (Balance.size[0] + 2) * Widget.cellWidth) {
            int shift = 0;
            if(x - GameClient.viewport.width / 2 < battle.viewMinX) {
                shift = battle.viewMinX - (x - GameClient.viewport.width / 2);
            }

            if(x + GameClient.viewport.width / 2 > battle.viewMaxX) {
                // The right edge is tested after the left, so when both would be crossed the right
                // correction wins; it leaves one extra pixel, while the vertical test uses >= and
                // no extra pixel.
                shift = battle.viewMaxX - (x + GameClient.viewport.width / 2) - 1;
            }

            cameraX = x + shift;
        } else {
            cameraX = battle.regionWidth;
        }

        int cameraY;
        if(GameClient.viewport.height < (Balance.size[1] + 2) * Widget.cellHeight) {
            int shift = 0;
            if(y - GameClient.viewport.height / 2 < battle.viewMinY) {
                shift = battle.viewMinY - (y - GameClient.viewport.height / 2);
            }

            if(y + GameClient.viewport.height / 2 >= battle.viewMaxY) {
                shift = battle.viewMaxY - (y + GameClient.viewport.height / 2);
            }

            cameraY = y + shift;
        } else {
            cameraY = battle.regionHeight;
        }

        GameClient.clampViewport(cameraX, cameraY, false);
    }

    /**
     * Scrolls to x, y with the same 12-pixel shift as centerCamera but no edge correction;
     * immediate true jumps.
     */
    private static void scrollTo(int x, int y, boolean immediate) {
        GameClient.clampViewport(x, y + 12, immediate);
    }

    /**
     * Time for marker animations: the frame delta plus the current battle's pendingMillis, so a
     * battle must be open.
     */
    private static int getElapsed() {
        return (int)(OffscreenBuffer.frameDelta + Balance.current().pendingMillis);
    }

    /**
     * Only a creature id equal to the current target sets selectionChanged, which makes the next
     * update rebuild the info text with force.
     */
    public static void flagTarget(int creatureId) {
        if(targetIndex >= 0 && creatureId == targetIndex) {
            selectionChanged = true;
        }

    }

    /**
     * Per-frame logic while active: the pending exit, new log lines, the message timer, repeated
     * cursor moves, animations, the battle update, the timed target pick for the current mode and
     * camera follow.
     */
    public final void update() {
        if(active) {
            // Refilled by collectRenderables below and drawn by render.
            this.effects.clear();
            updateStage = 100;
            if(startPending) {
                updateStage = 200;
                // The wait is measured from pendingStartTime; after exitBattle nothing else runs
                // this frame.
                if(System.currentTimeMillis() - pendingStartTime >= 1500L) {
                    updateStage = 300;
                    startPending = false;
                    exitBattle();
                    return;
                }
            }

            // New log lines go to history; the last one, cut to 35 characters plus a marker glyph
            // and with two symbols swapped for font glyphs, becomes the message for 3000 units of
            // frame time.
            if(GameClient.listLoading) {
                int count = GameClient.nameList.size();

                for(int i = 0; i < count; ++i) {
                    GameClient.pushHistory((String)GameClient.nameList.elementAt(i));
                }

                if(count != 0) {
                    messageText = (String)GameClient.nameList.elementAt(count - 1);
                    if(messageText.length() > 35) {
                        messageText = new StringBuffer().append(messageText.substring(0, 35)).append("ɪ").toString();
                    }

                    messageText = messageText.replace('♀', 'ɱ');
                    messageText = messageText.replace('♂', 'ɰ');
                    messageTimer = 3000;
                }

                GameClient.nameList.removeAllElements();
                GameClient.listLoading = false;
                if(count > 0) {
                    GameClient.refreshLog();
                }
            }

            // Counts down by the frame delta and stops at 0; render draws messageText only while
            // it is above 0.
            messageTimer = Math.max(messageTimer - (int)OffscreenBuffer.frameDelta, 0);
            updateStage = 400;
            GameClient.battleScreen.updateNotices();
            updateStage = 500;
            // A forced rebuild requested through flagTarget.
            if(selectionChanged) {
                selectionChanged = false;
                this.showTargetInfo(true);
            }

            // The mode cases below show the cursor; other modes leave it hidden, and the camera
            // then follows cursorX, cursorY.
            cursor.visible = false;
            if(moveToTarget) {
                updateStage = 600;
                // Repeat timing: the delay comes from the first Balance.repeatDelays row whose
                // step threshold is above stepCount and whose delay is not 1, else 1. With rows
                // {3, 200} and {10, 100}, steps 0 to 2 wait 200, steps 3 to 9 wait 100 and later
                // steps 1. The delay is looked up again after each step, so one frame can take
                // several steps.
                if(moveDirection != 0) {
                    moveAccumulator = (int)(moveAccumulator + OffscreenBuffer.frameDelta);
                    int delay = 1;

                    for(int i = 0; i < Balance.repeatDelays.length && delay == 1; ++i) {
                        if(stepCount < Balance.repeatDelays[i][0]) {
                            delay = Balance.repeatDelays[i][1];
                        }
                    }

                    while(moveAccumulator >= delay) {
                        moveAccumulator -= delay;
                        ++stepCount;
                        moveCursor();
                        delay = 1;

                        for(int i = 0; i < Balance.repeatDelays.length && delay == 1; ++i) {
                            if(stepCount < Balance.repeatDelays[i][0]) {
                                delay = Balance.repeatDelays[i][1];
                            }
                        }
                    }
                }

                // Keeps the cursor on position while moveToTarget is on.
                cursor.coords[0] = position[0];
                cursor.coords[1] = position[1];
            }

            updateStage = 700;
            Resources.unitSprites[0].advance(Resources.animations[0], (int)OffscreenBuffer.frameDelta);
            GameClient.worldMap.collectRenderables(GameClient.viewport, this.effects);
            updateStage = 800;
            processPending(getElapsed());
            updateStage = 900;
            Balance.promotePending();
            if(Balance.current() != null) {
                // A pending order is released when its target creature is found dead or once kills
                // reaches 3; sendOrder sets kills to 0 when it starts the order.
                if(Balance.current().orderPending) {
                    Creature orderTarget;
                    if((orderTarget = Balance.current().findUnit(Balance.current().lastEventId)) != null && orderTarget.dead) {
                        Balance.current().selectedId = -1;
                        Balance.current().orderPending = false;
                    }

                    if(Balance.current().kills >= 3) {
                        Balance.current().selectedId = -1;
                        Balance.current().orderPending = false;
                    }
                }

                updateStage = 1000;
                // Highlights are rebuilt before the battle's own update each frame.
                Balance.current().rebuildHighlights();
                Balance.current().update();
            }

            int[] delta;
            switch(mode) {
                case 1:
                    updateStage = 1900;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    // Targets are picked again only after 20 units of accumulated frame time, not
                    // every frame. A tap queued by setPosition waits for this pick.
                    // refreshTarget runs before onFire, so the action uses the fresh
                    // targetIndex.
                    if(idleTicks >= 20) {
                        cursor.state = 3;
                        idleTicks = 0;
                        showOverlay = false;
                        int found;
                        // A creature under the cursor keeps state 3 for the player's team or side
                        // and gives state 2 for an enemy.
                        if((found = findBottleAt(cursor.coords[0], cursor.coords[1])) > -1) {
                            Creature creature;
                            if((creature = Balance.current().findUnit(found)) != null) {
                                if(creature.teamId == Balance.current().player.teamId) {
                                    cursor.state = 3;
                                } else if(creature.teamSide == Balance.current().player.teamSide) {
                                    cursor.state = 3;
                                } else {
                                    cursor.state = 2;
                                }
                            }
                        } else {
                            showOverlay = false;
                            delta = new int[2];
                            SpriteMap.computeDelta(Balance.current().viewLeft, Balance.current().viewTop, cursor.coords[0], cursor.coords[1], delta);
                            // With nothing under the cursor, a 12-pixel band along the left, top
                            // and right edges of the battle area (not the bottom) gives cursor
                            // state 6. onFire turns state 6 into mode 2 and menu 28.
                            if(autoRetreat && (delta[0] < 12 || delta[1] < 12 || delta[0] >= (Balance.size[0] + 2) * Widget.cellWidth - 12)) {
                                cursor.state = 6;
                            } else {
                                found = -1;
                            }
                        }

                        targetIndex = found;
                        // refreshTarget calls showTargetInfo without force, so the text is rebuilt
                        // only for a new target.
                        this.refreshTarget();
                        if(queuedAction) {
                            this.onFire();
                            queuedAction = false;
                        }
                    }
                    break;
                case 2:
                    updateStage = 2100;
                    cursor.visible = true;
                    break;
                case 3:
                    updateStage = 1900;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    // Mode 3 never picks a creature: a pick only clears targetIndex, and on the
                    // edge band (state 6) even that and a queued tap wait until the cursor leaves
                    // the band.
                    if(idleTicks >= 20) {
                        cursor.state = 3;
                        idleTicks = 0;
                        showOverlay = false;
                        delta = new int[2];
                        SpriteMap.computeDelta(Balance.current().viewLeft, Balance.current().viewTop, cursor.coords[0], cursor.coords[1], delta);
                        if(autoRetreat && (delta[0] < 12 || delta[1] < 12 || delta[0] >= (Balance.size[0] + 2) * Widget.cellWidth - 12)) {
                            cursor.state = 6;
                        }

                        if(cursor.state == 3) {
                            targetIndex = -1;
                            this.refreshTarget();
                            if(queuedAction) {
                                this.onFire();
                                queuedAction = false;
                            }
                        }
                    }
                    break;
                case 4:
                    updateStage = 1900;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    if(idleTicks >= 20) {
                        cursor.state = 2;
                        idleTicks = 0;
                        showOverlay = false;
                        delta = new int[2];
                        SpriteMap.computeDelta(Balance.current().viewLeft, Balance.current().viewTop, cursor.coords[0], cursor.coords[1], delta);
                        if(cursor.state == 2) {
                            // Mode 4 aims at the nearest living enemy by findNearestBottle's
                            // weighted distance, not at the creature under the cursor.
                            targetIndex = findNearestBottle(cursor.coords[0], cursor.coords[1], true, false);
                            this.refreshTarget();
                            if(queuedAction) {
                                this.onFire();
                                queuedAction = false;
                            }
                        }
                    }
                    break;
                case 9:
                    updateStage = 2000;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    if(idleTicks >= 20) {
                        cursor.state = 7;
                        idleTicks = 0;
                        // Mode 9 aims the rage attack at the nearest living enemy in the same way.
                        targetIndex = findNearestBottle(cursor.coords[0], cursor.coords[1], true, false);
                        this.refreshTarget();
                        if(queuedAction) {
                            this.onFire();
                            queuedAction = false;
                        }
                    }
                    break;
                case 10:
                    updateStage = 2100;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    if(idleTicks >= 20) {
                        cursor.state = 8;
                        idleTicks = 0;
                        // The enemies argument is aimEnemies, and the allies argument is
                        // aimAllies or aimSelf, as useBottle set them from the item kind.
                        targetIndex = findNearestBottle(cursor.coords[0], cursor.coords[1], aimEnemies, aimAllies || aimSelf);
                        this.refreshTarget();
                        if(queuedAction) {
                            this.onFire();
                            queuedAction = false;
                        }
                    }
                    break;
                case 11:
                    updateStage = 2120;
                    cursor.visible = true;
                    cursor.targetCell = -1;
                    idleTicks = (int)(idleTicks + OffscreenBuffer.frameDelta);
                    if(idleTicks >= 20) {
                        cursor.state = 8;
                        idleTicks = 0;
                        // Mode 11 only targets a creature actually under the cursor; with none,
                        // onFire aims at the cursor point.
                        targetIndex = findBottleAt(cursor.coords[0], cursor.coords[1]);
                        this.refreshTarget();
                        if(queuedAction) {
                            this.onFire();
                            queuedAction = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            updateStage = 2400;
            if(cursor.visible) {
                updateStage = 2500;
                cursor.updatePosition();
            }

            boolean follow = false;
            int cursorPosX = -1;
            int cursorPosY = -1;
            // After a recentering enterBattle the first frame jumps the view straight to cursorX,
            // cursorY.
            if(!this.cursorShown) {
                this.cursorShown = true;
                scrollTo(cursorX, cursorY, true);
            }

            updateStage = 2900;
            if(cursor.visible) {
                cursorPosX = cursor.coords[0];
                cursorPosY = cursor.coords[1];
                follow = true;
            } else {
                scrollTo(cursorX, cursorY, true);
            }

            boolean keepDrag = false;
            // With key movement or no drag the camera centres on the cursor. During a drag without
            // keys the camera holds still unless a free cursor comes within 40 pixels of the left
            // or right viewport edge; then the view centre moves 5 pixels that way and setOffset
            // maps the same finger point again so the cursor moves with the view.
            if(follow) {
                if(moveDirection != 0 || this.dragX == -1) {
                    centerCamera(cursorPosX, cursorPosY);
                } else {
                    keepDrag = true;
                    // a dragged cursor near the screen edge scrolls the view
                    if(cursor.free) {
                        if(cursorPosX < GameClient.viewport.x + 40) {
                            centerCamera(GameClient.viewport.x + GameClient.viewport.width / 2 - 5, GameClient.viewport.y + GameClient.viewport.height / 2);
                            if(this.dragX > -1) {
                                this.setOffset(this.dragX, this.dragY);
                                keepDrag = true;
                            }
                        } else if(cursorPosX > GameClient.viewport.x + GameClient.viewport.width - 40) {
                            centerCamera(GameClient.viewport.x + GameClient.viewport.width / 2 + 5, GameClient.viewport.y + GameClient.viewport.height / 2);
                            if(this.dragX > -1) {
                                this.setOffset(this.dragX, this.dragY);
                                keepDrag = true;
                            }
                        } else {
                            centerCamera(GameClient.viewport.x + GameClient.viewport.width / 2, GameClient.viewport.y + GameClient.viewport.height / 2);
                        }
                    }
                }
            }

            // Without a kept drag the drag point is forgotten, so the next frame centres on the
            // cursor.
            if(!keepDrag) {
                this.dragX = -1;
                this.dragY = -1;
            }

            updateStage = 3000;
        }
    }

    private void refreshTarget() {
        this.showTargetInfo(false);
    }

    /**
     * Rebuilds the target info overlay. It needs a target and a controlled own creature; a target
     * that no longer exists leaves the overlay as it was. For creatures with a health bar the text
     * gives rank, name and the target's bonus-scaled attack and defense as percentages of the
     * selected unit's: attack 150 against 100 shows 150%. Other creatures show only their name.
     */
    private void showTargetInfo(boolean force) {
        if(targetIndex < 0) return;
        Creature selected;
        if((selected = findSelectedUnit()) == null) return;
        Creature target;
        if((target = Balance.current().findUnit(targetIndex)) != null) {
            showOverlay = true;
            if(lastTargetIndex != targetIndex || force) {
                lastTargetIndex = targetIndex;
                showMessage(target.hasHealthBar
                        ? new StringBuffer().append("(").append(target.rank).append(")").append(target.name)
                        .append("\rАтака ")
                        .append(Balance.scaleByPercent(target.stats.attack, target.bonusC) * 100L / Balance.scaleByPercent(selected.stats.attack, selected.bonusC))
                        .append("% ʪ Защита ")
                        .append(Balance.scaleByPercent(target.stats.defense, target.bonusD) * 100L / Balance.scaleByPercent(selected.stats.defense, selected.bonusD)).append("%").toString() : target.name);
            }
        }
    }

    /**
     * Paints a frame: the world layer (decorations, battle map, units, command markers, notices)
     * in map coordinates, then the screen-fixed HUD, then the cursor in map coordinates. Each part
     * has its own catch, so one failure does not stop the others, and the translations pair up so
     * g ends where it started.
     */
    public final void render(Graphics g) {
        if(!active) {
            return;
        }

        if(GameClient.battlefield.mode == 4) {
            return;
        }

        BattleScreen2.paintBackground(g);
        if(Balance.current() == null) {
            return;
        }

        if(Balance.current().player == null) return;

        g.translate(-GameClient.viewport.x, -GameClient.viewport.y);
        int stage = 0;

        try {
            // Effects are walked from head through prev; columns 0 to 9999 index
            // GameClient.decorations, each drawn shifted left by halfWidth and up by width.
            if(this.effects.head != null) {
                EffectNode node = this.effects.head;

                do {
                    stage = 2;
                    if(node.column >= 0 && node.column < 10000) {
                        stage = 10;
                        MapState decoration = GameClient.decorations[node.column];
                        stage = 11;
                        decoration.map.draw(g, node.order - decoration.halfWidth, node.row - decoration.width);
                    }
                } while((node = node.prev) != null);
            }

            stage = 1;
            Balance.current().render(g);
            stage = 2;
            Balance.current().renderUnits(g);
            stage = 3;
            drawPendingCommands(g);
            stage = 4;
            GameClient.battleScreen.paintNotices(g, false);
        } catch (Exception e) {
            GameClient.logError(new StringBuffer().append("ERROR !").append(Integer.toString(stage)).append(", ").append("! in paint battle ").append(e.toString()).append(" || ").toString(), true, true, e);
        }

        g.translate(GameClient.viewport.x, GameClient.viewport.y);

        try {
            // The bottom HUD rises by 10 pixels per tier limit, matching the soft-key strip in
            // hitTest.
            int bottomShift = -10 * GameClient.getTierLimit();
            BattleState state = Balance.current().player;
            Creature selected = findSelectedUnit();
            int barX = GameClient.viewport.width / 2 - Resources.images[5].getWidth() / 2;
            // Health bar and number of the first controlled own creature, just above that bottom
            // margin.
            if(selected != null) {
                int barY = GameClient.viewport.height - Resources.images[5].getHeight() + bottomShift - 1;
                g.drawImage(Resources.images[5], barX, barY, 0);
                GameClient.drawBar(g, barX + 1, barY + 1, Resources.images[5].getWidth() - 2, Resources.images[5].getHeight() - 2, selected.health, selected.maxHealth);
                String label = new StringBuffer().append("").append(selected.health).append("ɣ").toString();
                GameClient.font.drawString(g, label, GameClient.viewport.width / 2 - SpriteFont.measure(label) * GameClient.fontWidth / 2, barY - 1);
            }

            int slotX = this.getPanelX();
            int slotY = getPanelY();
            // Mode cell: image 8 while mode 4 is on, else 7, with its icon centred at 22, 15 in
            // the cell.
            g.drawImage(Resources.images[mode == 4 ? 8 : 7], slotX, slotY, 0);
            g.drawImage(Resources.images[28], slotX + 22 - Resources.images[28].getWidth() / 2, slotY + 15 - Resources.images[28].getHeight() / 2, 0);
            int labelIndex = 0;
            int slot = 0;

            // One cell per slot 0 to maxType at a 47-pixel pitch, matching slotCount and hitTest.
            while(slot <= state.maxType) {
                slotX += 47;
                int cellX = slotX;
                ItemEntry item;
                if((item = (ItemEntry)state.entries.get(new Byte((byte)slot))) != null) {
                    // Image 7 marks a usable item, 8 the item being aimed in mode 10 or 11
                    // (labelIndex always equals slot here), and 9 an item with no charges or a
                    // running cooldown.
                    g.drawImage(Resources.images[item.charges > 0 && item.cooldown <= 0 ? (mode != 10 && mode != 11 || GameClient.pendingAction != labelIndex ? 7 : 8) : 9], cellX, slotY, 0);
                    if(item.cooldown > 0) {
                        g.setColor(3881787);
                        // Cooldown progress fills from the bottom up to 28 pixels: duration 1000
                        // with 250 left gives 750 * 28 / 1000 = 21.
                        int fill = (item.duration - item.cooldown) * 28 / item.duration;
                        g.fillRect(cellX + 1, slotY + 30 - 1 - fill, 43, fill);
                    }

                    // The first label character is centred in the cell, and xN with the charges
                    // sits at the bottom right.
                    char initial = item.label.length() <= 0 ? ' ' : item.label.charAt(0);
                    GameClient.font.drawString(g, String.valueOf(initial), cellX + 22 - GameClient.fontWidth / 2, slotY + 15 - GameClient.fontHeight / 2);
                    String countText = new StringBuffer().append("x").append(item.charges).toString();
                    GameClient.font.drawString(g, countText, cellX + 45 - countText.length() * GameClient.fontWidth - 1, slotY + 30 - GameClient.fontHeight - 1);
                } else {
                    g.drawImage(Resources.images[9], cellX, slotY, 0);
                }

                // Only the first three slots get key labels, matching onKey1 to
                // onKey7.
                if(labelIndex < keyLabels.length) {
                    GameClient.font.drawString(g, keyLabels[labelIndex], cellX + 1, slotY + 1);
                }

                ++slot;
                ++labelIndex;
            }

            slotX += 47;
            int rageLevel = 0;

            // Takes the last threshold that rage reaches, which is the highest one when levelCaps
            // ascends. Level 0 draws the same cell image as an empty slot. levelCaps[1] is also
            // the minimum rage for the attack paths.
            for(int i = 0; i < Balance.levelCaps.length; ++i) {
                if(state.energy >= Balance.levelCaps[i]) {
                    rageLevel = i;
                }
            }

            // The rage cell uses image 9 at level 0, 8 while aiming the rage attack in mode 9,
            // else 7.
            g.drawImage(Resources.images[rageLevel == 0 ? 9 : mode == 9 ? 8 : 7], slotX, slotY, 0);
            g.setColor(Balance.levelColors[rageLevel]);
            // Fill is energy against the last cap, up to 28 pixels: with a last cap of 100 and
            // energy 50 it is 14. The colour follows the reached level.
            int rageFill = state.energy * 28 / Balance.levelCaps[Balance.levelCaps.length - 1];
            g.fillRect(slotX + 1, slotY + 30 - 1 - rageFill, 43, rageFill);
            AnimSprite rageSprite;
            (rageSprite = Resources.unitSprites[Balance.framePairs[Balance.specialKinds[rageLevel <= 0 ? 1 : rageLevel]][0]])
                    .drawFrame(g, 0, slotX + 22 - rageSprite.frameWidth / 2, slotY + 15 - rageSprite.frameHeight / 2);
            // Key 9 label, matching onKey9.
            GameClient.font.drawString(g, "9", slotX + 1, slotY + 1);
            int shownTarget = -1;
            if(targetIndex > -1) {
                shownTarget = targetIndex;
            }

            Creature target;
            // Health of the current target at the top of the screen, in the same bar image.
            if((target = Balance.getUnit(shownTarget)) != null) {
                g.drawImage(Resources.images[5], barX, 37, 0);
                GameClient.drawBar(g, barX + 1, 38, Resources.images[5].getWidth() - 2, Resources.images[5].getHeight() - 2, target.health, target.maxHealth);
                String label = new StringBuffer().append("").append(target.health).append("ɣ").toString();
                GameClient.font.drawString(g, label, GameClient.viewport.width / 2 - SpriteFont.measure(label) * GameClient.fontWidth / 2, 37);
            }

            long now;
            // Top-right number: once the time since connectStart reaches heartbeatMillis, that
            // elapsed time is shown in red digits; before that, the last battle time if it is not
            // negative, in green digits below 1000.
            if((now = System.currentTimeMillis()) - GameClient.connectStart >= GameClient.heartbeatMillis) {
                String text = Long.toString(now - GameClient.connectStart);
                GameClient.drawPanel(g, GameClient.viewport.width - 24 - (SpriteFont.measure(text) + 1) * GameClient.fontWidth, 3, (SpriteFont.measure(text) + 1) * GameClient.fontWidth + 2, GameClient.fontWidth);
                GameClient.redDigitFont.drawString(g, text, GameClient.viewport.width - 23 - (SpriteFont.measure(text) + 1) * GameClient.fontWidth, 3);
                GameClient.font.drawString(g, "ɞ", GameClient.viewport.width - 23 - GameClient.fontWidth, 3);
            } else if(GameClient.lastBattleTime >= 0L) {
                String text = Long.toString(GameClient.lastBattleTime);
                GameClient.drawPanel(g, GameClient.viewport.width - 24 - (SpriteFont.measure(text) + 1) * GameClient.fontWidth, 3, (SpriteFont.measure(text) + 1) * GameClient.fontWidth + 2, GameClient.fontWidth);
                (GameClient.lastBattleTime < 1000L ? GameClient.greenDigitFont : GameClient.font).drawString(g, text, GameClient.viewport.width - 23 - (SpriteFont.measure(text) + 1) * GameClient.fontWidth, 3);
                GameClient.font.drawString(g, "ɝ", GameClient.viewport.width - 23 - GameClient.fontWidth, 3);
            }

            // The corner image marks the square that hitTest maps to 2 (onKey0); both depend on
            // typeId not being 2.
            if(GameClient.battlefield.typeId != 2) {
                g.drawImage(Resources.images[21], 10, 10, 0);
            }

            if(messageTimer > 0) {
                GameClient.font.drawString(g, messageText, 14, 46);
            }

            // The target info frame; in battle the overlay text is drawn into its inner area after
            // a black fill.
            if(showOverlay) {
                screen.draw(g);
                if(GameClient.inBattle) {
                    g.setColor(0);
                    g.translate(screen.drawX, screen.drawY);
                    g.fillRect(0, 0, screen.bufferWidth, screen.innerHeight);
                    overlay.draw(g, 0, 0, screen.bufferWidth, screen.innerHeight, 0, 0, GameClient.font);
                    g.translate(-screen.drawX, -screen.drawY);
                }
            }
        } catch (Exception e) {
            GameClient.logError("ERROR paint battle second", true, false, e);
        }

        g.translate(-GameClient.viewport.x, -GameClient.viewport.y);

        try {
            if(cursor.visible) {
                cursor.paint(g);
            }
        } catch (Exception e) {
            GameClient.logError(new StringBuffer().append("ERROR 3 !").append(Integer.toString(stage)).append(", ").append("! in paint battle ").append(e.toString()).append(" || ").toString(), true, true, e);
        }

        g.translate(GameClient.viewport.x, GameClient.viewport.y);
    }

    /**
     * First own creature with controlled set, or null; the rest of this class treats it as the
     * selected unit.
     */
    private static Creature findSelectedUnit() {
        Creature selected = null;
        Creature[] own = Balance.ownCreatures();

        for(int i = 0; i < own.length && selected == null; ++i) {
            if(own[i].controlled) {
                selected = own[i];
            }
        }

        return selected;
    }

    /**
     * Panel cells are one mode cell, one cell per item slot 0..maxType, and one rage cell. With
     * maxType 2 that is 5 cells, or 235 pixels at the 47-pixel pitch.
     */
    private static int slotCount(BattleState state) {
        return state.maxType + 1 + 2;
    }

    public final void onSoftLeft() {
        this.commitCursorAction();
    }

    /**
     * Only arms confirmation; the attack runs on the following onReset.
     */
    public final void onSoftRight() {
        this.confirmPending = true;
    }

    /**
     * Runs tryAttackNow only when onSoftRight armed it, then disarms.
     */
    public final void onReset() {
        if(this.confirmPending) {
            this.tryAttackNow();
        }

        this.confirmPending = false;
    }

    /**
     * Moves position and cursor to the first controlled own creature; nothing happens without one.
     */
    public final void onStar() {
        if(Balance.current() == null) return;
        Creature[] own = Balance.ownCreatures();

        for(int i = 0; i < own.length; ++i) {
            Creature creature = own[i];
            Placeable placed = creature;
            if(creature.controlled) {
                position[0] = placed.posX;
                position[1] = placed.posY;
                cursor.coords[0] = position[0];
                cursor.coords[1] = position[1];
                return;
            }
        }
    }

    /**
     * Counts living creatures on the player's side the item may aim at: with self, the player's
     * own controlled creature; with allies, other teams on the side and the player's own
     * uncontrolled creatures. Returns the uid only when exactly one fits, otherwise -1, so zero
     * and several look the same.
     */
    private static int findAllyUnit(boolean allies, boolean self) {
        int found = 0;
        int unitId = 0;
        Creature[] creatures = Balance.allCreatures();
        int team = Balance.current().player.teamSide;
        int playerId = Balance.current().player.teamId;

        for(int i = 0; i < creatures.length; ++i) {
            Creature creature;
            if((creature = creatures[i]).teamSide == team && !creature.dead
                    && (self && creature.teamId == playerId && creature.controlled || allies && (creature.teamId != playerId || creature.teamId == playerId && !creature.controlled))) {
                unitId = creature.uid;
                ++found;
            }
        }

        if(found == 1) {
            return unitId;
        }

        return -1;
    }

    /**
     * Looks for living enemies, the enemy side being Balance.initialFlags at the player's side.
     * One gives its uid, none gives -3 and several give -1.
     */
    private static int findFreeUnit() {
        int found = 0;
        int unitId = 0;
        Creature[] creatures = Balance.allCreatures();
        int enemyTeam = Balance.initialFlags[Balance.current().player.teamSide];

        for(int i = 0; i < creatures.length; ++i) {
            Creature creature;
            if((creature = creatures[i]).teamSide == enemyTeam && !creature.dead) {
                unitId = creature.uid;
                ++found;
            }
        }

        if(found == 1) {
            return unitId;
        } else if(found == 0) {
            return -3;
        } else {
            return -1;
        }
    }

    private static void sendOrder(int targetId, byte orderType, int slot, int x, int y) {
        // Ignored while an earlier order awaits its result. Every selected own creature gets the
        // same order, and each one sets the pending state, target and effect sprite again. Type 2
        // takes its effect from the item kind in slot; type 1 uses framePairs[9].
        if(Balance.current().orderPending) {
            return;
        }

        Creature[] own = Balance.ownCreatures();

        for(int i = 0; i < own.length; ++i) {
            Creature creature;
            if((creature = own[i]).controlled) {
                Balance.current().orderPending = true;
                Balance.current().kills = 0;
                Balance.current().lastEventId = targetId;
                if(orderType == 2) {
                    Balance.current().selectedId = Balance.framePairs[((ItemEntry)Balance.current().player.entries.get(new Byte((byte)slot))).stats.effect][0];
                } else if(orderType == 1) {
                    Balance.current().selectedId = Balance.framePairs[9][0];
                }

                Balance.current().postEvent(new Order(creature.uid, targetId, x, y, orderType, slot, 0));
            }
        }
    }

    /**
     * Rage attack on key #: needs energy of at least levelCaps[1]. The current target is used when
     * it is an enemy; otherwise the living enemy nearest the cursor by plain squared distance,
     * without findNearestBottle's vertical weighting. Too little rage shows a message and returns
     * false.
     */
    private static boolean autoAttack() {
        if(Balance.current() == null) {
            return false;
        } else if(Balance.current().player == null) {
            return false;
        } else {
            BattleState state;
            if((state = Balance.current().player).energy >= Balance.levelCaps[1]) {
                if(targetIndex >= 0 && Balance.current().findUnit(targetIndex) != null && Balance.current().findUnit(targetIndex).teamSide != state.teamSide) {
                    sendOrder(targetIndex, (byte)1, 0, -1, -1);
                    return true;
                }

                int nearestId = -1;
                int nearestDistance = Integer.MAX_VALUE;
                int enemyTeam = Balance.initialFlags[state.teamSide];
                Creature[] creatures = Balance.allCreatures();

                for(int i = 0; i < creatures.length; ++i) {
                    Creature creature;
                    int distance;
                    if((creature = creatures[i]).teamSide == enemyTeam && !creature.dead && (distance = (creature.posX - cursor.coords[0]) * (creature.posX - cursor.coords[0]) + (creature.posY - cursor.coords[1]) * (creature.posY - cursor.coords[1])) < nearestDistance) {
                        nearestDistance = distance;
                        nearestId = creature.uid;
                    }
                }

                if(nearestId < 0) {
                    return false;
                } else {
                    sendOrder(nearestId, (byte)1, 0, -1, -1);
                    return true;
                }
            } else {
                GameClient.battleScreen.showMessage("Мало ярости!", 100);
                return false;
            }
        }
    }

    public final void onHash() {
        autoAttack();
    }

    /**
     * Handles an item key. Pressing the key of the item already being aimed cancels back to mode
     * 1; empty slots and slots above maxType are ignored. Exceptions are caught and logged with
     * the progress markers and item text.
     */
    private void chooseBottle(int slot) {
        try {
            actionStage = 10;
            if(Balance.current() == null) return;
            actionStage = 20;
            if(Balance.current().player == null) return;
            actionStage = 30;
            if(slot > Balance.current().player.maxType) return;
            actionStage = 40;
            if((mode == 10 || mode == 11) && GameClient.pendingAction == slot) {
                actionStage = 50;
                this.enterBattle(cursor.coords[0], cursor.coords[1], 1);
                return;
            }

            actionStage = 60;
            ItemEntry item = (ItemEntry)Balance.current().player.entries.get(new Byte((byte)slot));
            actionStage = 70;
            if(item != null) {
                actionStage = 90;
                useBottle(slot);
                actionStage = 100;
            }
        } catch (Exception e) {
            GameClient.logError(new StringBuffer().append("Error in choose bottle ").append(debugStep).append(" -- ").append(actionStage).append(" -- ").append(debugText).toString(), true, true, e);
        }
    }

    public final void onKey1() {
        this.chooseBottle(0);
    }

    public final void onKey3() {
        this.chooseBottle(1);
    }

    public final void onKey7() {
        this.chooseBottle(2);
    }

    public final void onKey9() {
        this.tryAttackNow();
    }

    /**
     * Ignored during the exit wait. Unless typeId is 2 it sets selectedSlot 5 and the status text,
     * then calls loginForm.open(3).
     */
    public final void onKey0() {
        if(startPending) return;
        if(GameClient.battlefield.typeId != 2) {
            GameClient.selectedSlot = 5;
            GameClient.statusText = "Бой";
            GameClient.newSession = false;
            GameClient.refreshNameLabel();
            GameClient.needRedraw = true;
            GameClient.loginForm.open(3);
        }
    }

    /**
     * Paints the two soft-key labels; errors are swallowed.
     */
    public final void draw(Graphics g) {
        if(Balance.current() == null) {
            return;
        }

        if(Balance.current().player == null) return;
        try {
            GameClient.drawTwoLabels(g, "Атака", "Ярость!");
        } catch (Exception e) {
        }

    }

    public final void setLeft(int keyCode) {
    }

    /**
     * Sets the cursor from a screen point: it is frozen over any hit area and free elsewhere.
     * Unlike onSelect and setOffset this mapping adds no getTopOffset.
     */
    public final void setSize(int x, int y) {
        cursor.frozen = false;
        cursor.free = true;
        if(this.hitTest(x, y) >= 0) {
            cursor.frozen = true;
            cursor.free = false;
        }

        int[] mapped = new int[2];
        GameClient.worldMap.clampCoords(GameClient.viewport.x + x, GameClient.viewport.y + y, mapped);
        position[0] = mapped[0];
        position[1] = mapped[1];
        cursor.coords[0] = position[0];
        cursor.coords[1] = position[1];
    }

    /**
     * Touch tap: hit areas run their key action (soft keys, corner square, mode cell, rage cell,
     * item cells as 500 + slot). Elsewhere a drag starts at the point, the cursor moves there and
     * setPosition queues the action for the next target pick.
     */
    public final void onSelect(int x, int y) {
        this.touchActive = true;
        int hit;
        if((hit = this.hitTest(x, y)) >= 0) {
            switch(hit) {
                case 0:
                    this.onSoftLeft();
                    return;
                case 1:
                    this.onSoftRight();
                    // The right soft-key area arms and fires the attack in one tap.
                    this.onReset();
                    return;
                case 2:
                    this.onKey0();
                    return;
                case 3:
                    this.commitCursorAction();
                    return;
                case 4:
                    this.tryAttackNow();
                    return;
                default:
                    if(hit >= 500 & hit < 600) {
                        this.chooseBottle(hit - 500);
                    }
                    return;
            }
        }

        this.dragX = x;
        this.dragY = y;
        int[] mapped = new int[2];
        // In view mode 0 the cursor is placed 40 pixels above the touch point.
        GameClient.worldMap.clampCoords(GameClient.viewport.x + x, GameClient.viewport.y + y + getTopOffset(), mapped);
        position[0] = mapped[0];
        position[1] = mapped[1];
        cursor.coords[0] = position[0];
        cursor.coords[1] = position[1];
        // The canvas has no source for setPosition (the hold); the release queues the tap's action.
        this.setPosition(x, y);
    }

    /**
     * Maps a screen point to a UI area: 0 and 1 for the left and right halves of the strip below
     * viewport height minus 10 per tier limit, 2 for the 45-pixel corner square, 3, 500 + slot or
     * 4 for panel cells, and -1 elsewhere or without a battle and player. The strip is checked
     * before the battle checks.
     */
    private int hitTest(int x, int y) {
        int bottomShift = -10 * GameClient.getTierLimit();
        if(y > GameClient.viewport.height + bottomShift) {
            if(x < GameClient.viewport.width / 2) {
                return 0;
            }

            return 1;
        } else if(Balance.current() == null) {
            return -1;
        } else if(Balance.current().player == null) {
            return -1;
        }

        if((GameClient.battlefield.typeId != 2 & x > 0) && (x < 45 & y > 0 & y < 45)) {
            return 2;
        }

        BattleState state;
        int slots = slotCount(state = Balance.current().player);
        int panelX = this.getPanelX();
        int panelY = getPanelY();
        // The panel spans slotCount cells of 47 pixels and is 30 pixels high; its right and bottom
        // edges are inclusive.
        if(x >= panelX && x <= panelX + slots * 47 && y >= panelY && y <= panelY + 30) {
            int cell;
            // Cell 0 is the mode cell. Cells 1 to maxType + 1 map to item slots as 500 + slot.
            // Anything to the right of those, including the rage cell, returns 4.
            if((cell = (x - panelX) / 47) == 0) {
                return 3;
            }

            if(cell <= state.maxType + 1) {
                return 500 + (cell - 1);
            }

            return 4;
        }

        return -1;
    }

    private static int getTopOffset() {
        if(GameClient.viewMode == 0) {
            return -40;
        }

        return 0;
    }

    /**
     * Panel top: above the bottom margin by 32 pixels plus the health bar image height and 2.
     */
    private static int getPanelY() {
        return GameClient.viewport.height - 10 * GameClient.getTierLimit() - 32 - (Resources.images[5].getHeight() + 2);
    }

    /**
     * Toggles between modes 4 and 1 at the cursor.
     */
    private void commitCursorAction() {
        if(mode == 4) {
            this.enterBattle(cursor.coords[0], cursor.coords[1], 1);
        } else {
            this.enterBattle(cursor.coords[0], cursor.coords[1], 4);
        }
    }

    /**
     * Rage attack: in mode 9 it cancels to mode 1. With enough rage, no living enemy does nothing
     * but returns true, a single enemy is attacked at once, and several switch to mode 9 for
     * aiming.
     */
    private boolean tryAttackNow() {
        if(mode == 9) {
            this.enterBattle(cursor.coords[0], cursor.coords[1], 1);
            return false;
        }

        if(Balance.current().player.energy >= Balance.levelCaps[1]) {
            int enemyId;
            if((enemyId = findFreeUnit()) == -3) {
                return true;
            }

            if(enemyId != -1) {
                sendOrder(enemyId, (byte)1, 0, -1, -1);
                return true;
            }

            GameClient.battleState.enterBattle(cursor.coords[0], cursor.coords[1], 9);
            return true;
        }

        GameClient.battleScreen.showMessage("Мало ярости!", 100);
        return false;
    }

    /**
     * Drag move: records the drag point, clears cursor.free over hit areas and moves the cursor
     * with the same top offset as onSelect; update calls it again to re-map the point while
     * edge-scrolling.
     */
    public final void setOffset(int x, int y) {
        cursor.free = true;
        if(this.hitTest(x, y) >= 0) {
            cursor.free = false;
        }

        this.dragX = x;
        this.dragY = y;
        int[] mapped = new int[2];
        GameClient.worldMap.clampCoords(GameClient.viewport.x + x, GameClient.viewport.y + y + getTopOffset(), mapped);
        position[0] = mapped[0];
        position[1] = mapped[1];
        cursor.coords[0] = position[0];
        cursor.coords[1] = position[1];
    }

    public final void setPosition(int x, int y) {
        // Only a call following onSelect can queue; the strip below the viewport (both halves) and
        // the slot panel return before queuing.
        if(this.touchActive) {
            int bottomShift = -10 * GameClient.getTierLimit();
            if(y > GameClient.viewport.height + bottomShift) {
                if(x < GameClient.viewport.width / 2) {
                    return;
                }

                return;
            }

            if(Balance.current() != null && Balance.current().player != null) {
                int slots = slotCount(Balance.current().player);
                int panelX = this.getPanelX();
                int panelY = getPanelY();
                if(x >= panelX && x <= panelX + slots * 47 && y >= panelY && y <= panelY + 30) {
                    return;
                }
            }

            if(this.hitTest(x, y) >= 0) {
                return;
            }

            // touchActive is set only by onSelect, so a hold queues at most one action per
            // release. Holds over the soft-key strip, the slot panel or any other hit area queue
            // nothing. The queued action runs at the next target pick in update.
            queuedAction = true;
        }

        // Reached after queuing or when no touch was active.
        this.touchActive = false;
    }

    /**
     * Left edge of the centred panel: viewport width 240 with 5 cells gives 120 - 235 / 2 = 120 -
     * 117 = 3.
     */
    private int getPanelX() {
        return GameClient.viewport.width / 2 - slotCount(Balance.current().player) * 47 / 2;
    }
}
