package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world-map screen (GameClient.battleScreen, despite the name): draws the map, the hero and
 * the mobs, moves the hero by keys and pointer, shows timed messages and opens the game menu.
 * Map drawing is in world coordinates; messages and the timer are drawn over every screen by
 * drawOverlay, which MainCanvas calls each frame after the scenes.
 */
public final class BattleScreen2 implements Screen, KeyHandler {

   // Set when tiles or entities of the map changed; the next update repaints the tile buffer.
   public static boolean mapChanged;
   public static boolean battleRunning;
   // A fight was requested; cleared when the hero is back on the map.
   public static boolean battleMode;
   // True while the map is live (no battle screen in front of it).
   public static boolean idle = true;
   public static boolean waitingForJoin;
   public static boolean lost;
   public static int phase;

   // Countdown started by startTimer, shown over every screen.
   private static long timerEnd;

   // Hero key index per direction key: 1 right, 3 down, 5 left, 7 up (Strategy.updateFacing).
   private static final int KEY_UP = 7;
   private static final int KEY_DOWN = 3;
   private static final int KEY_LEFT = 5;
   private static final int KEY_RIGHT = 1;

   public boolean[] chatFlags = new boolean[4];
   public long lastTick;
   public boolean exitRequested;
   public boolean dragging;
   public boolean zooming;
   public boolean menuOpen;
   public boolean chatOpen;

   // The timed message shown over every screen (null: none).
   String messageText;
   private int messageTimer;
   private Overlay messageBox = new Overlay();

   // World point the view holds on instead of the hero while focusTimer runs.
   private int focusX;
   private int focusY;
   private int focusTimer;

   // One-shot effect played at a world point by showEffectAt.
   private int effectX;
   private int effectY;
   private boolean effectShown;
   private Slot effectSlot = new Slot(0);

   // Tap-to-walk target in world pixels; walking is off while walkX is negative.
   private int walkX = -1;
   private int walkY = -1;
   private int stuckTime;
   private int pressX;
   private int pressY;

   private boolean altScene;
   // Equipment layers for Strategy.paint: none, so only the hero's own sprite is drawn.
   private static final int[] NO_LAYERS = new int[0];
   private NodeList drawList = new NodeList();
   // The players list the draw list's player nodes index.
   private Vector drawnPlayers = new Vector();

   public BattleScreen2() {
   }

   public final void showMessage(String text, int duration) {
      TextLayout layout = new TextLayout();
      layout.layout(text, true, GameClient.font);
      messageBox.layout(layout, GameClient.viewport.width - 16, 1, GameClient.font);
      messageText = text;
      messageTimer = duration;
   }

   public final void showMessage(String text) {
      showMessage(text, 3000);
   }

   // The chat form opens on this tab: its new-message flag is cleared.
   public final void setTab(int tab) {
      if(tab >= 0 && tab < chatFlags.length) {
         chatFlags[tab] = false;
      }
   }

   // The hero record was read again (objects and the hero may have changed): the map is redrawn.
   public final void refreshStats() {
      mapChanged = true;
   }

   // Called after Strategy.load: the hero's box and display point are placed again.
   public static void updateStats() {
      if(GameClient.battlefield != null && GameClient.worldMap.pixelWidth > 0) {
         GameClient.battlefield.centerInBounds(GameClient.viewport, GameClient.worldMap);
      }
   }

   // Plays a one-shot effect at a world point and holds the view there for a while.
   public final void showEffectAt(int x, int y) {
      effectX = x;
      effectY = y;
      effectShown = true;
      effectSlot.reset();
      scrollTo(x, y, 2000);
   }

   public final void reset() {
      messageText = null;
      messageTimer = 0;
      effectShown = false;
      focusTimer = 0;
      walkX = -1;
      walkY = -1;
      altScene = false;
      lost = false;
      drawList.clear();
      mapChanged = true;
   }

   // Centres the view on a world point and keeps it there for duration ms or until the hero moves.
   public final void scrollTo(int x, int y, int duration) {
      focusX = x;
      focusY = y;
      focusTimer = duration;
      GameClient.clampViewport(x, y, true);
   }

   // Makes the map the current scene and key handler; resume also lets the map poll thread run.
   public final void activate(boolean resume) {
      GameClient.gameCanvas.clearState();
      GameClient.gameCanvas.pendingScreen = this;
      GameClient.gameCanvas.setKeyHandler = this;
      GameClient.gameCanvas.setPaused();
      idle = true;
      battleMode = false;
      waitingForJoin = false;
      altScene = false;
      mapChanged = true;
      // After a battle the hero stands where reply 1600001 put him (MAX_VALUE: no such place).
      if(GameClient.battlefield.homeX != Integer.MAX_VALUE) {
         GameClient.battlefield.setPosition(GameClient.battlefield.homeX, GameClient.battlefield.homeY);
         GameClient.battlefield.homeX = Integer.MAX_VALUE;
      }
      GameClient.battlefield.clearKeys();
      GameClient.battlefield.updateFacing();
      if(resume) {
         GameClient.hideWait();
      }
   }

   // The battle ended on the alternative reply: the map is not drawn behind the result menu.
   public final void showAltScene() {
      altScene = true;
   }

   // Advances the world-space effects (also called by BattleScreen during a battle).
   public final void updateNotices() {
      int delta = (int)OffscreenBuffer.frameDelta;
      if(effectShown) {
         Resources.unitSprites[6].advanceClamped(effectSlot, delta);
         if(effectSlot.finished) {
            effectShown = false;
         }
      }
      if(focusTimer > 0) {
         focusTimer = Math.max(focusTimer - delta, 0);
      }
   }

   // Draws the world-space effects; the Graphics must be translated to world coordinates.
   public final void paintNotices(Graphics g, boolean marker) {
      if(effectShown) {
         AnimSprite sprite = Resources.unitSprites[6];
         sprite.drawSlot(g, effectSlot, effectX - sprite.frameWidth / 2, effectY - sprite.frameHeight / 2);
      }
      if(marker && focusTimer > 0) {
         g.drawImage(Resources.images[2], focusX, focusY - 24, Graphics.HCENTER | Graphics.BOTTOM);
      }
   }

   // Takes the chat lines fetchProfile queued (nameList, listLoading) into the chat form's log
   // and shows the newest on the map, as BattleScreen does during a battle. fetchProfile waits
   // while lines are queued, so the map screen and the poll thread (which also runs while the chat
   // form covers the canvas and the canvas updates nothing) both call this.
   public static void takeChatLines() {
      synchronized(GameClient.nameList) {
         if(!GameClient.listLoading) {
            return;
         }
         int count = GameClient.nameList.size();
         for(int i = 0; i < count; i++) {
            GameClient.pushHistory((String)GameClient.nameList.elementAt(i));
         }
         if(count > 0 && !GameClient.gameCanvas.skipPaint && GameClient.battleScreen != null) {
            GameClient.battleScreen.showMessage((String)GameClient.nameList.elementAt(count - 1));
         }
         GameClient.nameList.removeAllElements();
         GameClient.listLoading = false;
         if(count > 0) {
            GameClient.refreshLog();
         }
      }
   }

   // kind, the caller's tag, is not shown.
   public static void startTimer(int seconds, int kind) {
      timerEnd = System.currentTimeMillis() + seconds * 1000L;
   }

   // Brings the tile buffer of GameClient.mapRenderer in line with the view and draws it under
   // the view (screen coordinates). The battle screen draws its ground with this too.
   public static void paintBackground(Graphics g) {
      TileMapView view = GameClient.mapRenderer;
      Rect viewport = GameClient.viewport;
      if(mapChanged) {
         mapChanged = false;
         view.resetBounds();
      }
      if(GameClient.inBattle) {
         view.shiftView(viewport, GameClient.worldMap);
      } else {
         view.updateView(viewport, GameClient.worldMap, GameClient.lands);
      }
      int x = view.minTileX * Widget.cellWidth - viewport.x;
      int y = view.minTileY * Widget.cellHeight - viewport.y;
      g.setColor(0);
      g.fillRect(0, 0, viewport.width, viewport.height);
      if(GameClient.inBattle) {
         // No buffers in this mode: the tiles are painted straight onto the screen.
         g.translate(x, y);
         view.drawVisible(g, GameClient.worldMap, GameClient.lands, view.minTileX, view.minTileY, view.maxTileX, view.maxTileY);
         g.translate(-x, -y);
      } else if(view.activeImage != null) {
         g.drawImage(view.activeImage, x, y, 0);
      }
   }

   // Drawn over every screen: the timed message and the countdown.
   public final void drawOverlay(Graphics g) {
      Rect viewport = GameClient.viewport;
      long left = timerEnd - System.currentTimeMillis();
      if(left > 0L) {
         String seconds = Long.toString((left + 999L) / 1000L);
         int width = SpriteFont.measure(seconds) * GameClient.fontWidth;
         g.drawImage(Resources.images[4], viewport.width - width - 4, 2, Graphics.RIGHT | Graphics.TOP);
         GameClient.font.drawString(g, seconds, viewport.width - width - 2, 2);
      }
      if(messageText != null) {
         int height = messageBox.lineWidths.length * messageBox.lineSpacing + 6;
         int top = viewport.height / 3 - height / 2;
         GameClient.drawPanel(g, 5, top + 1, viewport.width - 10, height - 2);
         messageBox.draw(g, 8, top + 3, viewport.width - 16, height - 6, 0, 0, GameClient.font);
      }
   }

   // Runs every frame whatever the scene: the message times out here.
   public final void tick() {
      if(messageText != null) {
         messageTimer -= (int)OffscreenBuffer.frameDelta;
         if(messageTimer <= 0) {
            messageText = null;
            messageTimer = 0;
         }
      }
      if(timerEnd != 0L && System.currentTimeMillis() >= timerEnd) {
         timerEnd = 0L;
      }
   }

   public final void update() {
      Strategy hero = GameClient.battlefield;
      SpriteMap map = GameClient.worldMap;
      if(hero == null || map.pixelWidth <= 0 || hero.stance < 0 || hero.stance >= GameClient.characters.length || !idle) {
         return;
      }
      if(lost) {
         // A lost battle (1600002/3) brings no hero record and leaves the map poll stopped: the
         // world is entered again, which reloads the hero and resumes the poll.
         lost = false;
         GameClient.enterWorld();
         return;
      }
      // lastTick is reset after every fight request: the frame after that blocking request
      // takes no step.
      boolean resumed = lastTick == 0L;
      lastTick = System.currentTimeMillis();
      if(resumed) {
         return;
      }
      int oldX = hero.posX;
      int oldY = hero.posY;
      if(walkX >= 0) {
         walkToward(hero, map);
      }
      hero.update(GameClient.characters[hero.stance], map, GameClient.lands, GameClient.decorations);
      if(walkX >= 0 && hero.posX == oldX && hero.posY == oldY) {
         // Blocked: half a second of walking without a step ends the walk.
         stuckTime += (int)OffscreenBuffer.frameDelta;
         if(stuckTime > 500) {
            stopWalking(hero);
         }
      } else {
         stuckTime = 0;
      }

      if(hero.facing < 8) {
         focusTimer = 0;
      }
      if(focusTimer > 0) {
         GameClient.clampViewport(focusX, focusY, true);
      } else {
         hero.centerInBounds(GameClient.viewport, map);
      }

      // Draw list: decorations, the mobs near the hero (selectTarget also moves them), the hero.
      drawList.clear();
      map.collectRenderables(GameClient.viewport, drawList);
      int target = -1;
      if(GameClient.unitList.units != null && GameClient.unitList.cells != null) {
         target = GameClient.unitList.selectTarget(GameClient.viewport, hero, map, GameClient.lands, GameClient.decorations, drawList);
      }
      drawList.insertSorted(new EffectNode((short)hero.posX, (short)hero.posY, (short)-1, (short)0, (short)hero.posY));
      // The other heroes of the poll (column 20000 + index), when on screen.
      Vector players = NetworkThread.players;
      for(int i = 0; i < players.size(); i++) {
         NetworkThread.MapPlayer player = (NetworkThread.MapPlayer)players.elementAt(i);
         if(map.overlapsRect(GameClient.viewport, player.x, player.y, 16, 36)) {
            drawList.insertSorted(new EffectNode((short)player.x, (short)player.y, (short)(20000 + i), (short)0, (short)player.y));
         }
      }
      drawnPlayers = players;
      map.collectVisibleSprites(GameClient.viewport, map);
      updateNotices();
      takeChatLines();

      // A mob that reached the hero starts the fight; it sleeps until the hero walks away. No
      // mob starts one while a requested fight (battleMode) has not brought the hero back.
      if(target >= 0 && !battleRunning && !battleMode) {
         GameClient.unitList.units[target].awake = false;
         attack(0, target);
      }
   }

   public final void render(Graphics g) {
      if(altScene) {
         g.setColor(0);
         g.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);
         return;
      }
      Strategy hero = GameClient.battlefield;
      if(hero == null || GameClient.worldMap.pixelWidth <= 0 || hero.stance < 0 || hero.stance >= GameClient.characters.length) {
         return;
      }
      paintBackground(g);
      g.translate(-GameClient.viewport.x, -GameClient.viewport.y);
      try {
         // From the head by previous, the lowest depth first, as BattleScreen walks its list.
         EffectNode node = drawList.head;
         while(node != null) {
            if(node.column < 0) {
               hero.paint(g, GameClient.characters[hero.stance], NO_LAYERS);
            } else if(node.column >= 20000) {
               paintPlayer(g, (NetworkThread.MapPlayer)drawnPlayers.elementAt(node.column - 20000));
            } else if(node.column < 10000) {
               MapState decoration = GameClient.decorations[node.column];
               decoration.map.draw(g, node.order - decoration.halfWidth, node.row - decoration.width);
            } else {
               GameClient.unitList.units[node.column - 10000].render(g, GameClient.viewport, GameClient.worldMap, true);
            }
            node = node.prev;
         }
         GameClient.worldMap.drawSprites(g, GameClient.font);
         paintNotices(g, true);
      } catch (Exception e) {
         GameClient.logError(new StringBuffer().append("paint map ").append(e.toString()).toString(), true, false, e);
      }
      g.translate(GameClient.viewport.x, GameClient.viewport.y);
      if(GameClient.notifyEnabled && GameClient.worldMap.mapImage != null) {
         paintMinimap(g, hero, GameClient.worldMap.mapImage, GameClient.getMaxTier());
      }
   }

   // The minimap (НАСТРОЙКИ → Миникарта): SpriteMap.mapImage, tier px a cell, in the top left
   // corner; a window of a third of the view's width around the hero's cell, marked in white.
   private static void paintMinimap(Graphics g, Strategy hero, Image image, int tier) {
      int size = GameClient.viewport.width / 3;
      int width = Math.min(size, image.getWidth());
      int height = Math.min(size, image.getHeight());
      int cellX = hero.posX / Widget.cellWidth * tier;
      int cellY = hero.posY / Widget.cellHeight * tier;
      int left = Math.max(0, Math.min(image.getWidth() - width, cellX - width / 2));
      int top = Math.max(0, Math.min(image.getHeight() - height, cellY - height / 2));
      g.setColor(0);
      g.drawRect(1, 1, width + 1, height + 1);
      g.setClip(2, 2, width, height);
      g.drawImage(image, 2 - left, 2 - top, 0);
      g.setColor(0xFFFFFF);
      g.fillRect(2 + cellX - left, 2 + cellY - top, tier, tier);
      g.setClip(0, 0, GameClient.viewport.width, GameClient.viewport.height);
   }

   // Another hero: the first character's idle frame facing down, his name above.
   private static void paintPlayer(Graphics g, NetworkThread.MapPlayer player) {
      CharacterSprite sprite = GameClient.characters[0];
      int slot = CharacterSprite.groupB[3];
      sprite.slots[slot].drawFrame(g, 0, player.x - sprite.items[slot].frameIndices[0], player.y - sprite.items[slot].frameIndices[1]);
      GameClient.font.drawString(g, player.name, player.x - SpriteFont.measure(player.name) * GameClient.fontWidth / 2, player.y - sprite.items[slot].frameIndices[1] - GameClient.font.cellHeight - 2);
   }

   // The other hero nearest to (x, y) within range (squared pixels), or null.
   private static NetworkThread.MapPlayer findPlayer(int x, int y, int range) {
      Vector players = NetworkThread.players;
      NetworkThread.MapPlayer found = null;
      for(int i = 0; i < players.size(); i++) {
         NetworkThread.MapPlayer player = (NetworkThread.MapPlayer)players.elementAt(i);
         int distance = GameClient.worldMap.distanceSquared(x, y, player.x, player.y - Widget.halfHeight / 2);
         if(distance <= range) {
            range = distance;
            found = player;
         }
      }
      return found;
   }

   // Opens the card (63) of another hero next to (x, y); with nobody there it returns false.
   private boolean showPlayerAt(int x, int y) {
      NetworkThread.MapPlayer player = findPlayer(x, y, Widget.cellWidth * Widget.cellWidth);
      if(player == null) {
         return false;
      }
      stopWalking(GameClient.battlefield);
      try {
         GameClient.showPlayerInfo(player.id, 0);
      } catch (Exception e) {
         ProgressBar.resetAll();
      }
      return true;
   }

   // Sets the hero's direction keys toward the walk target; arriving or being stuck ends the walk.
   private void walkToward(Strategy hero, SpriteMap map) {
      int direction = hero.directionTo(map, walkX, walkY);
      hero.clearKeys();
      if(direction < 8) {
         int[] step = PathWalker.DIRECTIONS[direction];
         if(step[0] > 0) hero.keys[KEY_RIGHT] = true;
         if(step[0] < 0) hero.keys[KEY_LEFT] = true;
         if(step[1] > 0) hero.keys[KEY_DOWN] = true;
         if(step[1] < 0) hero.keys[KEY_UP] = true;
      } else {
         walkX = -1;
         walkY = -1;
      }
      hero.updateFacing();
   }

   private void stopWalking(Strategy hero) {
      walkX = -1;
      walkY = -1;
      hero.clearKeys();
      hero.updateFacing();
   }

   // Fight request for a mob (kind 0) or a map object (kind 1); the hero stops first.
   private void attack(int kind, int index) {
      stopWalking(GameClient.battlefield);
      battleRunning = true;
      GameClient.attackTarget(kind, index);
      battleRunning = false;
   }

   // The mob nearest to (x, y) within range (squared pixels), or -1.
   private static int findMob(int x, int y, int range) {
      Enemy[] units = GameClient.unitList.units;
      int found = -1;
      if(units == null) {
         return found;
      }
      for(int i = 0; i < units.length; i++) {
         if(units[i].passive) {
            int distance = GameClient.worldMap.distanceSquared(x, y, units[i].posX, units[i].posY);
            if(distance <= range) {
               range = distance;
               found = i;
            }
         }
      }
      return found;
   }

   // Menu 0 closes on Back by itself; FromGame is only for screens the map opens directly (see
   // openChat), whose Back then closes to the map instead of climbing the menu tree.
   private void openMenu() {
      walkX = -1;
      walkY = -1;
      GameClient.showMenu(0);
   }

   // Attacks a mob or map object next to (x, y); with nothing there it returns false.
   private boolean attackAt(int x, int y) {
      int mob = findMob(x, y, Math.max(Enemy.idleRange, Widget.cellWidth * Widget.cellWidth));
      if(mob >= 0) {
         attack(0, mob);
         return true;
      }
      int object = GameClient.worldMap.findObjectAt(x, y);
      if(object >= 0) {
         attack(1, object);
         return true;
      }
      return false;
   }

   private void setKey(int key, boolean down) {
      Strategy hero = GameClient.battlefield;
      walkX = -1;
      walkY = -1;
      hero.keys[key] = down;
      hero.updateFacing();
   }

   public final void setLeft(int keyCode) {
   }

   public final void setPosition(int x, int y) {
   }

   public final void setSize(int x, int y) {
      pressX = x;
      pressY = y;
      dragging = false;
   }

   public final void setOffset(int x, int y) {
      if(Math.abs(x - pressX) > 8 || Math.abs(y - pressY) > 8) {
         dragging = true;
      }
   }

   // A tap on a mob or object attacks it, on another hero opens his card, on the hero opens the
   // menu, elsewhere the hero walks there.
   public final void onSelect(int x, int y) {
      if(dragging) {
         dragging = false;
         return;
      }
      Strategy hero = GameClient.battlefield;
      int worldX = x + GameClient.viewport.x;
      int worldY = y + GameClient.viewport.y;
      if(attackAt(worldX, worldY) || showPlayerAt(worldX, worldY)) {
         return;
      }
      if(Math.abs(worldX - hero.posX) <= Widget.halfWidth && Math.abs(worldY - hero.posY) <= Widget.cellHeight) {
         openMenu();
         return;
      }
      // The target is kept inside the map; the hero wraps on its own at the edges.
      walkX = Math.max(0, Math.min(worldX, GameClient.worldMap.pixelWidth - 1));
      walkY = Math.max(0, Math.min(worldY, GameClient.worldMap.pixelHeight - 1));
   }

   public final void onStar() {
   }

   public final void onHash() {
   }

   public final void onKey1() {
   }

   public final void onKey3() {
   }

   public final void onKey7() {
   }

   public final void onKey9() {
   }

   public final void onKey0() {
   }

   public final void onSoftLeft() {
      openMenu();
   }

   public final void onSoftRight() {
      openMenu();
   }

   public final void onUp() {
      setKey(KEY_UP, true);
   }

   public final void onDown() {
      setKey(KEY_DOWN, true);
   }

   public final void onLeft() {
      setKey(KEY_LEFT, true);
   }

   public final void onRight() {
      setKey(KEY_RIGHT, true);
   }

   // Fire next to a mob or map object attacks it, next to another hero it opens his card;
   // otherwise it opens the game menu.
   public final void onFire() {
      Strategy hero = GameClient.battlefield;
      if(!attackAt(hero.posX, hero.posY) && !showPlayerAt(hero.posX, hero.posY)) {
         openMenu();
      }
   }

   public final void onUpReleased() {
      setKey(KEY_UP, false);
   }

   public final void onDownReleased() {
      setKey(KEY_DOWN, false);
   }

   public final void onLeftReleased() {
      setKey(KEY_LEFT, false);
   }

   public final void onRightReleased() {
      setKey(KEY_RIGHT, false);
   }

   public final void onReset() {
   }

   // Soft-key label of the map screen.
   public final void draw(Graphics g) {
      GameClient.drawTwoLabels(g, "Меню", "");
   }
}
