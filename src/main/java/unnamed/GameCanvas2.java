package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu canvas (GameClient.mainMenu): draws the open menu screen of GameMenu2's table, or one
 * of its own built-in screens, and turns keys into GameMenu2 calls.
 */
public final class GameCanvas2 implements Screen, KeyHandler {

   public static String[][] helpTitles = new String[20][];
   public static String[][] helpTexts = new String[20][];
   public static int state;

   public GameMenu2 menu = new GameMenu2(this);
   public int currentMenu = -1;
   public int selection;
   public boolean busy;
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

   // number picker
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

   public GameCanvas2() {
   }

   public final void showScreen(int id) {
   }

   public final void setMode(int mode) {
   }

   public final void layout() {
   }

   public final void showText(String text, int x) {
   }

   public final void resetView() {
   }

   public final void selectSkill(int skill, int row, boolean header) {
   }

   public final void update() {
   }

   public final void render(Graphics g) {
   }

   public final void setLeft(int keyCode) {
   }

   public final void setPosition(int x, int y) {
   }

   public final void setSize(int x, int y) {
   }

   public final void setOffset(int x, int y) {
   }

   public final void onSelect(int x, int y) {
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
   }

   public final void onSoftRight() {
   }

   public final void onUp() {
   }

   public final void onDown() {
   }

   public final void onLeft() {
   }

   public final void onRight() {
   }

   public final void onFire() {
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

   public final void draw(Graphics g) {
   }
}
