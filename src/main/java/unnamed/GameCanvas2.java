package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu canvas (GameClient.mainMenu). It shows one screen at a time: a menu of GameMenu2's
 * table, or one of its own screens for ids the table lacks (dialog 14, name and password 3/30,
 * screen size 16, exit 18, help 19, battle result 24/25 ...). A screen is two framed panels: the
 * info text on top (originY panel rows) and the list below (originX rows, two lines a row), with
 * the soft-key labels in the bottom bar. Keys are turned into GameMenu2 calls.
 */
public final class GameCanvas2 implements Screen, KeyHandler {

   /** Help lists per screen id; GameClient.loadConstants fills slot 19 (help screen 19). */
   public static String[][] helpTitles = new String[20][];
   public static String[][] helpTexts = new String[20][];

   public GameMenu2 menu = new GameMenu2(this);
   public int currentMenu = -1;
   /** Cursor row among the visible rows. */
   public int selection;
   public boolean busy;
   /** Set by the world page 96: the world map heads the info text, which rolls up by itself. */
   public boolean newSession;
   public int mode;

   // dialog 14
   public String headerText;
   public String footerText;
   public boolean closable;
   public int pendingTarget;
   public String leftLabel;
   public String rightLabel;
   public boolean dialogModal;

   // text window 38
   public String windowText;
   public String windowTitle;
   public int pendingWindow;

   // hero card 63
   public int infoTab;
   public int infoPlayerId;
   public int infoLevel;
   public int infoRating;
   public String infoName;
   public String infoClan;
   public String infoStatus;
   public boolean infoOnline;
   public String[] infoLines;

   // number picker, shown when the menu gives no rows
   public boolean editable;
   public boolean showValue;
   public String unitLabel;
   public int minValue;
   public int maxValue;
   public int value;
   public int defaultValue;

   public int pendingCode;
   public int level3Cost;
   public int level2Cost;
   public String socket;
   public int canvasHeight;
   public int canvasWidth;

   /** Sizes offered by screen 16 besides the whole canvas. */
   private static final int[][] sizes = new int[][]{{128, 128}, {128, 160}, {176, 208}, {176, 220}, {240, 320}, {320, 240}, {360, 640}, {640, 360}};

   private MenuScreen current;
   /** null means the number picker. */
   private String[] rows = new String[0];
   private String infoText = "";
   private int infoScroll;
   private int textHeight;
   private long rollTime;
   private int top;
   private int returnMenu = 1;
   private int serial;
   private int[][] sizeList;
   private int pointerY;
   private int infoRows = 2;
   private int listRows = 3;
   private boolean layoutPending = true;
   private boolean textPending = true;
   private final PanelFrame infoPanel = new PanelFrame();
   private final PanelFrame listPanel = new PanelFrame();
   private final Overlay text = new Overlay();

   public GameCanvas2() {
   }

   /**
    * Opens a screen: a table menu through GameMenu2.findItem, else one of the canvas's own. Id 38
    * (text window) opens the native TextBox and leaves the current screen as it is.
    */
   public final void showScreen(int id) {
      if (id == 38) {
         GameMenu2.openWindow(this.windowTitle.trim(), this.windowText, this.pendingWindow / 1000000, this.pendingWindow % 1000000);
         return;
      }

      MenuScreen screen = GameMenu2.findItem(id);
      if (screen == null && GameMenu2.findItem(this.currentMenu) != null) {
         this.returnMenu = this.currentMenu;
      }

      int opened = ++this.serial;
      this.currentMenu = id;
      this.current = screen;
      this.selection = 0;
      this.top = 0;
      this.newSession = false;
      this.infoText = "";
      this.infoScroll = 0;
      this.textPending = true;
      if (screen != null) {
         this.infoRows = screen.originY;
         this.listRows = screen.originX;
         // getItemStrings may send requests and may itself open another screen.
         String[] items = screen.getItemStrings();
         if (opened != this.serial) {
            return;
         }

         this.rows = items;
         if (items == null && this.value < this.minValue) {
            this.value = this.minValue;
         }
      } else {
         this.openOwnScreen(id);
      }

      this.layoutPending = true;
      if (this.rows != null && this.rows.length > 0) {
         this.selectRow();
      }
   }

   private void openOwnScreen(int id) {
      this.infoRows = 3;
      this.listRows = 1;
      switch(id) {
      case 3:
      case 30:
         this.infoRows = 2;
         this.listRows = 2;
         // Screen 30 is the same page after a wrong password (GameClient.login result 3 says so).
         this.rows = new String[]{"Имя: " + GameClient.playerName, "Пароль: " + GameClient.padLeft("", '*', GameClient.accountName.length()), this.isNewGame() ? "Создать героя" : "Войти"};
         break;
      case 14:
         this.infoRows = 4;
         this.rows = this.closable ? new String[]{this.leftLabel} : new String[]{this.leftLabel, this.rightLabel};
         break;
      case 16:
         this.listRows = 3;
         this.sizeList = new int[sizes.length + 1][];
         this.sizeList[0] = new int[]{GameClient.canvasWidth, GameClient.canvasHeight};
         int count = 1;
         for(int i = 0; i < sizes.length; ++i) {
            if (sizes[i][0] <= GameClient.canvasWidth && sizes[i][1] <= GameClient.canvasHeight && (sizes[i][0] != GameClient.canvasWidth || sizes[i][1] != GameClient.canvasHeight)) {
               this.sizeList[count++] = sizes[i];
            }
         }

         this.rows = new String[count];
         for(int i = 0; i < count; ++i) {
            this.rows[i] = this.sizeList[i][0] + "x" + this.sizeList[i][1];
         }

         this.infoText = "Сейчас " + GameClient.viewport.width + "x" + GameClient.viewport.height;
         break;
      case 18:
      case 28:
         // 28 is the flag at the battle's edge: leaving a live battle is a retreat
         // (BattleNetThread sends 1300200 once BattleScreen.paused is set).
         this.infoRows = 2;
         this.rows = new String[]{"Да", "Нет"};
         this.infoText = id == 18 ? "Выйти из игры?" : "Покинуть бой?";
         break;
      case 19:
         this.listRows = 3;
         this.rows = helpTitles[19];
         break;
      case 24:
      case 25:
         this.infoRows = 5;
         this.rows = new String[]{"OK"};
         this.infoText = BattleScreen.battleName + "\rВраги: " + BattleScreen.enemyCount + "\rСоюзники: " + BattleScreen.allyCount + "\rВолны: " + BattleScreen.waveCount + "\rОтряды: " + BattleScreen.unitCount + "\rПрипасы: " + BattleScreen.supplyCount + "\rОчки: " + BattleScreen.scoreValue;
         // The hero update (1600000) stores the gold and item changes for this page
         // (GameClient.applyBattleResult; a lost battle brings none, and loadBattleResources has
         // already set goldGained to 0) and puts the map back under it; the page stays up.
         BattleScreen.itemsGained = 0;
         BattleScreen.finishBattle();
         this.infoText = this.infoText + "\rЗолото: " + BattleScreen.goldGained + "\rВещи: " + BattleScreen.itemsGained;
         GameClient.battlefield.mode = 1;
         GameClient.gameCanvas.pendingScreenSetKey = this;
         GameClient.gameCanvas.setKeyHandler = this;
         break;
      case 61:
         this.infoRows = 2;
         this.listRows = 2;
         this.rows = new String[]{"Мелкий", "Средний", "Крупный"};
         break;
      default:
         this.rows = new String[]{"OK"};
      }
   }

   private boolean isNewGame() {
      return this.currentMenu == 3 && this.menu.getValue("flg_NewGame").equals("1");
   }

   /**
    * Startup: the canvas goes over the splash already staged as scene 1 (GameClient.dialog) as
    * screen and key handler, and opens screen id (1, the start menu). Unlike showMenu it leaves
    * the hero alone.
    */
   public final void setMode(int id) {
      GameClient.gameCanvas.pendingScreenSetKey = this;
      GameClient.gameCanvas.setKeyHandler = this;
      this.showScreen(id);
      GameClient.gameCanvas.setPaused();
   }

   /** The viewport changed: the panels are laid out again before the next draw. */
   public final void layout() {
      this.layoutPending = true;
   }

   /** Sets the info text; x is the first line shown. */
   public final void showText(String text, int x) {
      this.infoText = text;
      this.infoScroll = x * (GameClient.font.cellHeight + 1);
      this.textPending = true;
   }

   /** Clears the info text (header and OK rows have none); page 72 (Качества) shows the hero's qualities there. */
   public final void resetView() {
      this.showText(this.currentMenu == 72 ? this.qualities() : "", 0);
   }

   /** Each quality name of the download (GameClient.skillNames) with its value from the hero's skills (Strategy.damageTable). */
   private String qualities() {
      String page = "";
      for(int i = 0; i < GameClient.skillNames.length; ++i) {
         page = page + (i > 0 ? "\r" : "") + GameClient.skillNames[i] + ": " + GameClient.battlefield.damageTable[i];
      }

      return page;
   }

   /**
    * Skill help from slot 19 of the help lists: the skill's own entry on its header row, and the
    * last entry (the one past the skills) on the learn row.
    */
   public final void selectSkill(int skill, int row, boolean header) {
      int index = header ? skill : helpTexts[19].length - 1;
      this.showText(helpTitles[19][index] + "\r" + helpTexts[19][index], 0);
   }

   /** Text typed in the native TextBox for the name and password screens. */
   public final void applyText(int id, int index, boolean ok, String text) {
      if (ok) {
         if (index == 0) {
            GameClient.playerName = text;
         } else if (index == 1) {
            GameClient.accountName = text;
         }
      }

      if (this.currentMenu == id) {
         this.openOwnScreen(id);
      }
   }

   private void selectRow() {
      this.infoScroll = 0;
      if (this.current != null) {
         try {
            this.current.selectVisibleOption(this.selection);
         } catch (Exception e) {
         }
      } else if (this.currentMenu == 14) {
         this.showText(this.selection == 0 ? this.headerText : this.footerText, 0);
      } else if (this.currentMenu == 19) {
         this.showText(helpTexts[19][this.selection], 0);
      }
   }

   private void moveCursor(int step) {
      int count = this.rows.length;
      if (count > 0) {
         this.selection = (Math.max(0, this.selection) + step + count) % count;
         this.selectRow();
      }
   }

   private void scrollInfo(int pixels) {
      this.infoScroll = Math.max(0, Math.min(Math.max(0, this.textHeight - this.infoPanel.innerHeight), this.infoScroll + pixels));
   }

   private void changeValue(int step) {
      this.value = Math.max(this.minValue, Math.min(this.maxValue, this.value + step));
   }

   private void fire() {
      if (this.current != null) {
         if (this.rows == null) {
            this.menu.canUse(this.currentMenu, 0);
         } else if (this.selection >= 0 && this.selection < this.rows.length) {
            this.menu.canUse(this.currentMenu, this.selection);
         }

         return;
      }

      switch(this.currentMenu) {
      case 3:
      case 30:
         if (this.selection < 2) {
            GameMenu2.openWindow(this.selection == 0 ? "Имя" : "Пароль", this.selection == 0 ? GameClient.playerName : GameClient.accountName, this.currentMenu, this.selection);
         } else if (this.isNewGame()) {
            int result = GameClient.register();
            if (result == 1 || result == 2) {
               GameClient.login(null);
            } else if (result != 0) {
               GameClient.battleScreen.showMessage("Героя создать не удалось", 3000);
            }
         } else {
            GameClient.login(null);
         }
         break;
      case 14:
         this.answer(this.selection == 0);
         break;
      case 16:
         GameClient.setScreenSize(this.sizeList[this.selection][0], this.sizeList[this.selection][1]);
         this.showScreen(this.returnMenu);
         break;
      case 18:
         if (this.selection == 0) {
            GameClient.requestExit();
         } else {
            this.showScreen(1);
         }
         break;
      case 19:
         break;
      case 24:
      case 25:
         this.menu.resetState();
         break;
      case 28:
         if (this.selection == 0) {
            BattleScreen.paused = true;
         }

         this.returnToBattle();
         break;
      case 61:
         // Font sizes small, medium and large of the chat form (MessageForm).
         GameClient.setServerId(this.selection == 0 ? 8 : this.selection == 1 ? 0 : 16);
         this.showScreen(this.returnMenu);
         break;
      default:
         this.showScreen(this.returnMenu);
      }
   }

   private void back() {
      if (this.current != null) {
         this.menu.handleCurrent();
         return;
      }

      switch(this.currentMenu) {
      case 14:
         if (!this.dialogModal) {
            this.answer(this.closable);
         }
         break;
      case 24:
      case 25:
         this.menu.resetState();
         break;
      case 28:
         this.returnToBattle();
         break;
      default:
         this.showScreen(this.returnMenu);
      }
   }

   /**
    * Dialog 14 answer. Code 21 is the error dialog of GameClient.showError: its OK ends the game
    * through the splash (phase 2 opens the download page first when the client is outdated).
    * Code 300 asks to leave a battle replay. Any other code goes to its menu's onKey; when that
    * opens nothing, the dialog's menu is shown again.
    */
   private void answer(boolean yes) {
      int target = this.pendingTarget;
      if (target == 21) {
         GameClient.effects.start(2);
         // showError's switch is sticky, so the splash must also be its next scene and handler.
         GameClient.gameCanvas.nextScreen1 = GameClient.effects;
         GameClient.gameCanvas.nextScreen2 = null;
         GameClient.gameCanvas.keyHandlerNext = GameClient.effects;
      } else if (target == 300) {
         // A pause outside a live battle ends the replay (BattleNetThread).
         if (yes) {
            BattleScreen.paused = true;
         }

         this.returnToBattle();
      } else {
         int opened = this.serial;
         this.menu.setItemFlag(target, yes);
         if (opened == this.serial) {
            this.showScreen(target / 1000000);
         }
      }
   }

   private void returnToBattle() {
      GameClient.gameCanvas.setKeyHandler = GameClient.battleState;
      GameClient.closeMenu();
   }

   private void layoutPanels() {
      if (PanelFrame.borderImages == null) {
         PanelFrame.loadImages();
      }

      int frame = 4 * PanelFrame.cornerSize;
      int free = GameClient.viewport.height - 10 * GameClient.getTierLimit();
      int info = Math.max(1, this.infoRows);
      int list = Math.max(1, this.listRows);
      while(info > 1 && (info + list) * PanelFrame.tileSize + frame > free) {
         --info;
      }

      int y = Math.max(0, (free - (info + list) * PanelFrame.tileSize - frame) / 2);
      this.infoPanel.layout(GameClient.viewport, (byte)3, (byte)0, y, 0, info);
      this.listPanel.layout(GameClient.viewport, (byte)3, (byte)0, y + info * PanelFrame.tileSize + 2 * PanelFrame.cornerSize, 0, list);
      if (!GameClient.debugMode) {
         // The panel buffers are the panels' black background; PanelFrame clears only the height
         // of its first layout, so a taller panel later would show the mutable image's white.
         this.infoPanel.bufferGraphics.fillRect(0, 0, this.infoPanel.bufferWidth, this.infoPanel.innerHeight);
         this.listPanel.bufferGraphics.fillRect(0, 0, this.listPanel.bufferWidth, this.listPanel.innerHeight);
      }

      this.layoutPending = false;
      this.textPending = true;
   }

   private void layoutText() {
      String shown = this.infoText == null ? "" : this.infoText;
      if (this.currentMenu == 63 || this.currentMenu == 40) {
         shown = this.heroCard() + "\r" + shown;
      }

      TextLayout layout = new TextLayout();
      layout.layout(shown, true, GameClient.font);
      this.text.layout(layout, this.infoPanel.bufferWidth - 4, 1, GameClient.font);
      this.textHeight = this.text.lineWidths.length * this.text.lineSpacing;
      this.textPending = false;
   }

   private String heroCard() {
      String card = this.infoName + "\rКлан: " + this.infoClan + "\rУровень: " + this.infoLevel + "\rРейтинг: " + this.infoRating + "\r" + (this.infoOnline ? "В игре" : "Не в игре") + "\r" + this.infoStatus;
      if (this.infoLines != null) {
         for(int i = 0; i < this.infoLines.length; ++i) {
            card = card + "\r" + this.infoLines[i];
         }
      }

      return card;
   }

   public final void update() {
      if (this.newSession && System.currentTimeMillis() - this.rollTime >= 40L) {
         this.rollTime = System.currentTimeMillis();
         if (++this.infoScroll > this.textHeight) {
            this.infoScroll = 0;
         }
      }
   }

   public final void render(Graphics g) {
      if (this.layoutPending) {
         this.layoutPanels();
      }

      if (this.textPending) {
         this.layoutText();
      }

      SpriteFont font = GameClient.font;
      g.setClip(0, 0, GameClient.viewport.width, GameClient.viewport.height);
      this.infoPanel.draw(g);
      this.listPanel.draw(g);
      g.setClip(this.infoPanel.drawX, this.infoPanel.drawY, this.infoPanel.bufferWidth, this.infoPanel.innerHeight);
      if (this.newSession && GameClient.mapImage != null) {
         this.paintWorldMap(g, GameClient.mapImage, GameClient.battlefield);
      }

      this.text.draw(g, this.infoPanel.drawX + 2, this.infoPanel.drawY + 1, this.infoPanel.bufferWidth - 4, this.infoPanel.innerHeight - 1, -this.infoScroll, this.currentMenu == 14 || this.currentMenu == 18 ? 0 : 1, font);
      int x = this.listPanel.drawX;
      int y = this.listPanel.drawY;
      int width = this.listPanel.bufferWidth;
      int lineHeight = font.cellHeight + 1;
      g.setClip(x, y, width, this.listPanel.innerHeight);
      if (this.rows == null) {
         font.drawString(g, this.unitLabel + (this.showValue ? String.valueOf(this.value) : ""), x + 3, y + 1);
         GameClient.drawBar(g, x + 3, y + lineHeight + 3, width - 6, 6, (long)(this.value - this.minValue), (long)this.defaultValue, true);
      } else {
         int visible = Math.max(1, this.listPanel.innerHeight / lineHeight);
         if (this.selection >= 0 && this.selection < this.top) {
            this.top = this.selection;
         } else if (this.selection >= this.top + visible) {
            this.top = this.selection - visible + 1;
         }

         boolean scroll = this.rows.length > visible;
         if (scroll) {
            width -= Resources.images[45].getWidth();
         }

         for(int i = this.top; i < this.rows.length && i < this.top + visible; ++i) {
            int rowY = y + (i - this.top) * lineHeight;
            if (i == this.selection) {
               GameClient.drawFilledPanel(g, x + 1, rowY, width - 2, lineHeight, 4204544);
            }

            font.drawString(g, SpriteFont.truncate(width / GameClient.fontWidth - 1, this.rows[i]), x + 3, rowY + 1);
         }

         if (scroll) {
            GameClient.drawScrollBar(g, x, y, this.listPanel.bufferWidth, this.listPanel.innerHeight, Math.max(0, this.selection), this.rows.length - 1, true);
         }
      }

      g.setClip(0, 0, GameClient.viewport.width, GameClient.viewport.height);
   }

   /**
    * The world page (96, newSession): GameClient.mapImage heads the info text, which selectOption
    * pushed a screen down so the world name stands under it. The image is a grid of world tiles
    * (mapTileWidth x mapTileHeight after mapPadX, mapPadY); the hero's world (Strategy.worldId) is
    * framed in white, his place in it dotted, and the image is shifted to keep them in view.
    */
   private void paintWorldMap(Graphics g, Image image, Strategy hero) {
      int columns = Math.max(1, (image.getWidth() - GameClient.mapPadX) / GameClient.mapTileWidth);
      int tileX = GameClient.mapPadX + hero.worldId % columns * GameClient.mapTileWidth;
      int tileY = GameClient.mapPadY + hero.worldId / columns * GameClient.mapTileHeight;
      int markX = tileX + hero.posX * GameClient.mapTileWidth / GameClient.worldMap.pixelWidth;
      int markY = tileY + hero.posY * GameClient.mapTileHeight / GameClient.worldMap.pixelHeight;
      int width = this.infoPanel.bufferWidth;
      int x = this.infoPanel.drawX + (image.getWidth() <= width ? (width - image.getWidth()) / 2 : Math.max(width - image.getWidth(), Math.min(0, width / 2 - markX)));
      int y = this.infoPanel.drawY + 1 - this.infoScroll;
      g.drawImage(image, x, y, 0);
      g.setColor(0xFFFFFF);
      g.drawRect(x + tileX, y + tileY, GameClient.mapTileWidth - 1, GameClient.mapTileHeight - 1);
      g.fillRect(x + markX - 1, y + markY - 1, 3, 3);
   }

   /** The soft-key labels. */
   public final void draw(Graphics g) {
      if (this.currentMenu == 14) {
         GameClient.drawTwoLabels(g, this.leftLabel, this.closable ? "" : this.rightLabel);
      } else {
         GameClient.drawTwoLabels(g, "ɥВыбор", "ɫНазад");
      }
   }

   public final void setLeft(int keyCode) {
   }

   public final void setPosition(int x, int y) {
   }

   public final void setSize(int x, int y) {
      this.pointerY = y;
   }

   /** Dragging scrolls the info text. */
   public final void setOffset(int x, int y) {
      if (y < this.listPanel.y) {
         this.scrollInfo(this.pointerY - y);
      }

      this.pointerY = y;
   }

   /**
    * A tap: in the bottom bar it is a soft key; on a list row it moves the cursor there, or fires
    * when the cursor is already on it; on the picker it steps the value down or up.
    */
   public final void onSelect(int x, int y) {
      if (y >= GameClient.viewport.height - 10 * GameClient.getTierLimit()) {
         if (x < GameClient.viewport.width / 2) {
            this.onSoftLeft();
         } else {
            this.onSoftRight();
         }
      } else if (y >= this.listPanel.drawY && y < this.listPanel.drawY + this.listPanel.innerHeight) {
         if (this.rows == null) {
            this.changeValue(x < GameClient.viewport.width / 2 ? -1 : 1);
            return;
         }

         int row = this.top + (y - this.listPanel.drawY) / (GameClient.font.cellHeight + 1);
         if (row == this.selection) {
            this.fire();
         } else if (row < this.rows.length) {
            this.selection = row;
            this.selectRow();
         }
      }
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
      if (this.currentMenu == 14) {
         this.answer(true);
      } else {
         this.fire();
      }
   }

   public final void onSoftRight() {
      this.back();
   }

   public final void onUp() {
      if (this.rows == null) {
         this.changeValue(10);
      } else if (this.rows.length > 1) {
         this.moveCursor(-1);
      } else {
         this.scrollInfo(-this.text.lineSpacing);
      }
   }

   public final void onDown() {
      if (this.rows == null) {
         this.changeValue(-10);
      } else if (this.rows.length > 1) {
         this.moveCursor(1);
      } else {
         this.scrollInfo(this.text.lineSpacing);
      }
   }

   public final void onLeft() {
      if (this.rows == null) {
         this.changeValue(-1);
      } else {
         this.scrollInfo(-this.text.lineSpacing);
      }
   }

   public final void onRight() {
      if (this.rows == null) {
         this.changeValue(1);
      } else {
         this.scrollInfo(this.text.lineSpacing);
      }
   }

   public final void onFire() {
      this.fire();
   }

   public final void onUpReleased() {
   }

   public final void onDownReleased() {
   }

   public final void onLeftReleased() {
   }

   public final void onRightReleased() {
   }

   public final void onReset() {
   }
}
