/*
 * Controls a map walker that, on each update, advances a two-state ping-pong animation, checks its
 * distance to the player unit and moves according to a mode. The modes are waypoint patrol, random
 * offset patterns around waypoint 0, fleeing, chasing and returning to a saved home point. load
 * must run before update or draw: it reads the waypoints and settings, places the walker at
 * waypoint 0 and derives the per-direction step delays. update returns true only when contact
 * should start a battle. draw renders the unit with a speech bubble or a level badge, and can be
 * hidden by blinking.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PatrolEnemy extends Walker {
  public static final class Waypoint {
    public int[] position;
    public int waitTime;
    public boolean showsSpeech;
    public String text;
    public int speechTime;
    public boolean jumpsToNext;

    /**
     * Defaults: origin position, no wait, no speech, empty text, a 5000 ms speech time and no
     * jump.
     */
    public Waypoint() { this.position = new int[2]; this.waitTime = 0; this.showsSpeech = false; this.text = ""; this.speechTime = 5000; this.jumpsToNext = false; }

  }

  public int levelCode = 0;
  public int animTimer;
  public int animFrame;
  public boolean animForward;
  public boolean moving;
  public int moveTimer;
  public int mode;
  public int pathIndex;
  public int patternIndex;
  /**
   * Milliseconds per step, indexed by the direction that directionTo returns (0..9); load fills
   * every slot.
   */
  public int[] stepDelays = new int[10];
  public int aggroRangeSq;
  /**
   * Squared so that it compares directly against grid.distanceSq.
   */
  public int auxValue;
  public int auxState;
  public boolean walksHome;
  public int homeX;
  public int homeY;
  public int homeMode;
  public boolean homeMoving;
  public boolean showingSpeech = false;
  public TextLayout speechLayout = new TextLayout();
  public int speechTimer = 0;
  public int waitTimer = 0;
  public String name;
  public Waypoint[] waypoints;
  public int startMode;
  public int spriteId;
  public int paletteId;
  public int stepTime;
  public int aggroRange;
  public int reaction;
  public boolean startsBattle;
  public boolean loadedFlag;
  public boolean armed;
  /**
   * Leave threshold in tenths of aggroRangeSq; for example, 20 means twice the squared range.
   */
  public static int leaveRangeFactor;
  public static final int[] FRAME_COUNTS = { 1, 1 };
  public static final int[] FRAME_DURATIONS = { 333, 100 };
  public static int contactDistanceSq;
  public static int rearmDistanceSq;
  public static int[] screenPos = new int[2];
  /**
   * patterns[pattern][step] holds {dx, dy, delay}: the offsets are relative to waypoint 0, and the
   * delay is how long to stay idle before walking to that step.
   */
  public static int[][][] patterns;
  private boolean blinking = false;
  private boolean blinkVisible;
  private long blinkTime;

  /**
   * While blinking, update returns at once and draw starts hidden, toggling visibility every 200
   * ms.
   */
  public final void startBlinking() {
    this.blinking = true;
    this.blinkVisible = false;
    this.blinkTime = System.currentTimeMillis();
  }

  public final void stopBlinking() {
    this.blinking = false;
    this.blinkVisible = false;
  }

  public PatrolEnemy() {
    super(0, 0, 5, 10, 5, 2);
    resetAnimation();
    this.moveTimer = 0;
    // startMode is still its default 0 at this point, so both indices become 0 and patterns is not
    // touched; load sets the real values.
    this.pathIndex = this.startMode == 2 ? -1 : 0;
    this.patternIndex = this.startMode == 2 ? Engine.randomBelow(patterns.length) : 0;
    this.moving = false;
    this.walksHome = true;
    this.armed = true;
  }

  /**
   * Only mode 0 stops the walker. The animation restarts only when the moving flag actually
   * changes, so switching between two moving modes keeps the current frame.
   */
  private void setMode(int mode) {
    this.mode = mode;
    boolean wasMoving = this.moving;
    this.moving = true;
    if (this.mode == 0) this.moving = false;
    this.moveTimer = 0;
    if (wasMoving != this.moving) resetAnimation();
  }

  public final void draw(Graphics g, Rect view, Grid grid, boolean showLevel) {
    if (this.blinking) {
      if (System.currentTimeMillis() - this.blinkTime > 200) {
        this.blinkTime = System.currentTimeMillis();
        this.blinkVisible = !this.blinkVisible;
      }
      if (!this.blinkVisible) return;
    }
    // screenPos is a static scratch array shared by all instances and is overwritten on each call.
    grid.toScreen(view, this.x, this.y, 11, 36, screenPos);
    int idleFrame = 0, movingFrame = 0;
    if (this.moving) movingFrame = -this.animFrame; else idleFrame = this.animFrame;
    UnitRenderer.drawUnit(g, screenPos[0], screenPos[1], this.spriteId, this.paletteId, true, movingFrame, idleFrame);
    // The speech bubble takes priority over the level badge; the text is laid out in a 124-pixel
    // box above the bubble image.
    if (this.showingSpeech) {
      g.drawImage(GameMain.uiImages[14], screenPos[0], screenPos[1] - 39, Graphics.HCENTER|Graphics.BOTTOM);
      this.speechLayout.draw(g, screenPos[0] - 124 / 2 - 1, screenPos[1] - 39 - 25, 124, 18, 0, 0, GameMain.fontSmall);
    } else if ((this.levelCode > 0) && showLevel) {
      // levelCode packs the level as levelCode % 10000 and the tier as levelCode / 10000; the tier
      // is clamped to 1..6 to choose one of the icons at uiImages[35..40].
      int levelIcon = GameMain.compareLevel(this.levelCode % 10000, GameMain.playerState.combatLevel);
      g.drawImage(GameMain.uiImages[16 + levelIcon], screenPos[0] - 12, screenPos[1] - 58 + 4, 0);
      int level = this.levelCode % 10000;
      int tier = this.levelCode / 10000;
      if (tier <= 0) tier = 1;
      if (tier > 6) tier = 6;
      // Centres the digits plus the 9-pixel tier icon on the unit. For example, level 12 with
      // digitWidth 5 gives (10 + 9) / 2 = 9, so the number starts at x - 10 and the icon at x +
      // (10 - 9) / 2 + 1 = x + 1.
      GameMain.imageLoader.drawNumber(level, screenPos[0] - (BitmapFont.measureWidth(Integer.toString(level)) * GameMain.digitWidth + 9) / 2 - 1, screenPos[1] - 58 + 4, g);
      g.drawImage(GameMain.uiImages[34 + tier], screenPos[0] + (BitmapFont.measureWidth(Integer.toString(level)) * GameMain.digitWidth - 9) / 2 + 1, screenPos[1] - 60 + 4, 0);
    }
  }

  private void resetAnimation() {
    this.animTimer = 0;
    this.animForward = true;
    this.animFrame = 0;
  }

  private void returnHome() {
    this.x = this.homeX;
    this.y = this.homeY;
    setMode(this.homeMode);
    this.moving = this.homeMoving;
  }

  public final boolean update(Rect view, Unit unit, Grid grid, Tile[] tiles, ItemData[] items) {
    if (this.blinking) return false;
    this.animTimer = (int) (this.animTimer + Engine.deltaTime);
    int n = 0;
    if (this.moving) n = 1;
    // Frames bounce between 0 and FRAME_COUNTS[n], advancing every 333 ms when idle and every 100
    // ms when moving. The loop catches up after a long frame delta.
    while (this.animTimer >= FRAME_DURATIONS[n]) {
      if (this.animForward) {
        this.animFrame++;
        if (this.animFrame == FRAME_COUNTS[n]) this.animForward = false;
      } else {
        this.animFrame--;
        if (this.animFrame == 0) this.animForward = true;
      }
      this.animTimer -= FRAME_DURATIONS[n];
    }
    int dist;
    // Contact returns true before any movement is processed, but only while armed and when this
    // enemy starts battles.
    if ((dist = grid.distanceSq(unit.x, unit.y, this.x, this.y, grid.tileWidth, grid.tileHeight)) <= contactDistanceSq && this.armed && this.startsBattle) return true;
    // Once disarmed, the walker rearms only after the player is at least rearmDistanceSq away.
    if (!this.armed) this.armed = (dist >= rearmDistanceSq);
    // modes: 0 idle, 1 waypoint patrol, 2 random pattern, 3 flee, 4 chase, 5 return home
    if (this.mode != 3 && this.mode != 4) {
      // On entering aggro range, the current spot, mode and moving flag are saved as home, unless
      // the walker is already returning home, so the original spot is kept. While fleeing or
      // chasing, the else branch switches to mode 5 once dist reaches aggroRangeSq *
      // leaveRangeFactor / 10 (for example, 25 * 20 / 10 = 50) or the walker is disarmed.
      if (dist <= this.aggroRangeSq && this.armed) {
        if (this.mode != 5) {
          this.homeX = this.x;
          this.homeY = this.y;
          this.homeMode = this.mode;
          this.homeMoving = this.moving;
        }
        if (this.reaction == 0) {
          setMode(3);
        } else if (this.reaction == 2) {
          setMode(4);
        }
      }
    } else if (dist >= this.aggroRangeSq * leaveRangeFactor / 10 || !this.armed) setMode(5);
    // moveTimer builds up time available for steps. waitTimer counts down and can go negative;
    // mode 1 clamps it to 0.
    this.moveTimer = (int) (this.moveTimer + Engine.deltaTime);
    this.waitTimer = (int) (this.waitTimer - Engine.deltaTime);
    if (this.showingSpeech) {
      this.speechTimer = (int) (this.speechTimer - Engine.deltaTime);
      if (this.speechTimer <= 0) {
        this.speechTimer = 0;
        this.showingSpeech = false;
      }
    }
    int targetX = this.x, targetY = this.y;
    int next;
    // Targets the waypoint after pathIndex, wrapping to 0, and stands still while a wait at the
    // current waypoint is still running.
    if (this.mode == 1) {
      if (this.waitTimer <= 0) {
        this.moving = true;
        this.waitTimer = 0;
        if ((next = this.pathIndex + 1) >= this.waypoints.length) next = 0;
        targetX = this.waypoints[next].position[0]; targetY = this.waypoints[next].position[1];
      } else {
        this.moving = false;
      }
    } else if (this.mode == 2) {
      // When idle, waits the next step's delay, then starts walking to waypoint 0 plus that step's
      // offset. Reaching the second-to-last index resets pathIndex to -1 and picks a new random
      // pattern.
      if ((next = this.pathIndex + 1) >= patterns[this.patternIndex].length) next = 0;
      if (!this.moving) {
        if (this.moveTimer >= patterns[this.patternIndex][next][2]) {
          resetAnimation();
          this.moving = true;
          this.moveTimer = 0;
          this.pathIndex++;
          if (this.pathIndex >= patterns[this.patternIndex].length - 1) {
            this.pathIndex = -1;
            this.patternIndex = Engine.randomBelow(patterns.length);
          }
          targetX = this.waypoints[0].position[0] + patterns[this.patternIndex][this.pathIndex + 1][0]; targetY = this.waypoints[0].position[1] + patterns[this.patternIndex][this.pathIndex + 1][1];
        }
      } else {
        targetX = this.waypoints[0].position[0] + patterns[this.patternIndex][next][0]; targetY = this.waypoints[0].position[1] + patterns[this.patternIndex][next][1];
      }
    } else if (this.mode == 3) {
      // The target mirrors the player through the walker's own position. The walker halts once
      // dist reaches 9/10 of the leave threshold; with aggroRangeSq 25 and factor 20, that is 45
      // against 50.
      targetX = this.x + this.x - unit.x; targetY = this.y + this.y - unit.y;
      if (dist >= this.aggroRangeSq * leaveRangeFactor * 9 / 100) {
        targetX = this.x;
        targetY = this.y;
      }
    } else if (this.mode == 4) {
      targetX = unit.x; targetY = unit.y;
    } else if (this.mode == 5) {
      targetX = this.homeX; targetY = this.homeY;
      // When walking home is disabled and the home point is off screen, the walker jumps straight
      // home.
      if (!this.walksHome && !grid.isOnScreen(view, this.homeX, this.homeY, 11, 36)) returnHome();
    }
    int dir;
    // A direction of 8 or more means the target is reached. moveTimer is cleared then, except in
    // modes 0 and 2, so a pattern's idle delay keeps accumulating.
    if ((dir = directionTo(grid, targetX, targetY)) >= 8 && this.mode != 0 && this.mode != 2) this.moveTimer = 0;
    if (dir < 8) {
      boolean stepping = true;
      // Takes as many steps as the accumulated time pays for, recomputing the direction after each
      // step and charging the delay of the direction actually taken.
      while (this.moveTimer >= this.stepDelays[dir] && stepping) {
        int oldX = this.x, oldY = this.y;
        int taken = dir;
        step(dir, grid, tiles, items, -1);
        dir = directionTo(grid, targetX, targetY);
        // If a step left the position unchanged while the target was still unreached, the pattern
        // advances to its next step so the walker does not stall against an obstacle.
        if (this.mode == 2 && dir < 8 && oldX == this.x && oldY == this.y) {
          this.pathIndex++;
          if (this.pathIndex >= patterns[this.patternIndex].length - 1) {
            this.pathIndex = -1;
            this.patternIndex = Engine.randomBelow(patterns.length);
          }
        }
        if (dir >= 8) {
          stepping = false;
          if (this.mode == 1) {
            // On arrival, moves to the next waypoint and loads its wait and speech, wrapping the
            // speech text to 110 pixels. A jumping waypoint teleports the walker to the one after
            // it, and the loop repeats for that waypoint.
            do {
              this.pathIndex++;
              if (this.pathIndex >= this.waypoints.length) this.pathIndex = 0;
              this.waitTimer = this.waypoints[this.pathIndex].waitTime;
              this.showingSpeech = this.waypoints[this.pathIndex].showsSpeech;
              if (this.showingSpeech) {
                TextDecoder decoder;
                (decoder = new TextDecoder()).decode(this.waypoints[this.pathIndex].text, true, GameMain.fontSmall);
                this.speechLayout.wrap(decoder, 110, 1, GameMain.fontSmall);
                this.speechTimer = this.waypoints[this.pathIndex].speechTime;
              }
              if (this.waypoints[this.pathIndex].jumpsToNext) {
                int jumpIndex;
                if ((jumpIndex = this.pathIndex + 1) >= this.waypoints.length) jumpIndex = 0;
                this.x = this.waypoints[jumpIndex].position[0];
                this.y = this.waypoints[jumpIndex].position[1];
              }
            } while (this.waypoints[this.pathIndex].jumpsToNext);
          } else if (this.mode == 2) {
            resetAnimation();
            this.moving = false;
          } else if (this.mode == 5) {
            // Arriving home restores the saved mode and moving flag.
            directionTo(grid, targetX, targetY);
            returnHome();
          }
        }
        this.moveTimer -= this.stepDelays[taken];
      }
    }
    return false;
  }

  /**
   * Read order: a discarded string, name, waypoint count and waypoints, then the settings. Two
   * ints are read and discarded. An IOException is swallowed, leaving the fields read so far.
   */
  public final void load(DataInputStream stream) {
    try {
      stream.readUTF();
      this.name = stream.readUTF();
      int count = stream.readInt(); this.waypoints = new Waypoint[count];
      for (int i = 0; i < count; i++) {
        this.waypoints[i] = new Waypoint();
        this.waypoints[i].position[0] = stream.readInt();
        this.waypoints[i].position[1] = stream.readInt();
        this.waypoints[i].waitTime = stream.readInt();
        this.waypoints[i].speechTime = stream.readInt();
        this.waypoints[i].showsSpeech = stream.readBoolean();
        this.waypoints[i].text = stream.readUTF();
        this.waypoints[i].jumpsToNext = stream.readBoolean();
      }
      this.startsBattle = stream.readBoolean();
      this.startMode = stream.readInt();
      this.spriteId = stream.readInt();
      this.paletteId = stream.readInt();
      this.stepTime = stream.readInt();
      this.aggroRange = stream.readInt();
      this.reaction = stream.readInt();
      stream.readInt();
      this.levelCode = stream.readInt();
      this.loadedFlag = stream.readBoolean();
      stream.readInt();
    } catch (IOException iOException) {}
    // Requires at least one waypoint, because every mode uses waypoint 0 as its base.
    setPosition(this.waypoints[0].position[0], this.waypoints[0].position[1]);
    // startMode 1 maps to mode 0 (idle) and 0 maps to mode 1 (patrol); other values are used as
    // they are.
    setMode(this.startMode == 1 ? 0 : (this.startMode == 0 ? 1 : this.startMode));
    // Odd directions use stepTime and even ones use about 1.4 times it; for example, a stepTime of
    // 200 gives 280.
    for (int i = 1; i < 10; i += 2) this.stepDelays[i] = this.stepTime;
    for (int i = 0; i < 10; i += 2) this.stepDelays[i] = this.stepTime * 1404 / 1000;
    if (this.startMode == 2) {
      this.pathIndex = -1;
      this.patternIndex = Engine.randomBelow(patterns.length);
    }
    this.aggroRangeSq = this.aggroRange * this.aggroRange;
  }
}
