/*
 * Represents one game unit that is loaded from a binary stream, advanced by millisecond deltas and
 * drawn every frame. readState fills the fields in a fixed stream order. update first runs
 * tickAll, which handles floating numbers, rising images, hit icons and the death animation. For
 * living units it then runs updateTimers, which handles the attack countdown, shake reset, idle
 * bob, layered sprite slots and the healing projectile. advanceTime and tickHealth turn whole
 * elapsed seconds into health gains or losses and show them as a floating number. setAction and
 * beginAnimation choose the visual state that draw then renders through a SpriteMap, and every
 * method that touches hitEffects synchronizes on that vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Creature extends Placeable {
  /**
   * Loaded by readState; followUid starts at 0 when the constructor gets no stream.
   */
  public int moveAccumulator, walkTargetX, followUid;

  /**
   * Passed to every UnitRenderer offset lookup and to drawSprite, so it shifts anchors as well as
   * mirroring the body.
   */
  public boolean flipped;

  /**
   * Row of Balance.framePairs that selects the healing projectile sprite pair.
   */
  public int appearance;

  public int rank;

  /**
   * Seeded from uid in readState and reduced modulo the paletteOffsets length to choose offsetX
   * and offsetY.
   */
  public int paletteIndex;

  /** Render offset taken from the palette table. */
  public int offsetX = 0, offsetY = 0;

  public int owner;

  /**
   * 0 draws a UnitRenderer sprite with an idle bob, 1 draws layered CharacterSprite animations,
   * and any other value makes setAction ignore calls and drawBody draw no body.
   */
  public int type;

  public int uid;

  public String name;

  /** Set once the unit has died. */
  public boolean dead;

  /** Short shake offset applied while stunTimer runs. */
  public int facing = 0, moveMode = 0;

  /** Remaining duration of the shake offset in milliseconds. */
  public long stunTimer = 0;

  /**
   * For a unit on the player's team this makes tickHealth drain player energy and drawBody show
   * the efx frame above it.
   */
  public boolean controlled = false;

  public boolean canMove, canAttack;

  /**
   * Only bonusB is used here, as the percentage that scales maxHealth into barMax.
   */
  public int bonusA = 0, bonusB = 0, bonusC = 0, bonusD = 0, bonusE = 0, bonusF = 0, bonusG = 0;

  public int walkTargetY;
  public int weaponId;
  /**
   * copyFrom replaces this with the other unit's reference, so both units then share one
   * CombatStats.
   */
  public CombatStats stats      = new CombatStats();

  /**
   * readState reads health twice, and the later value is the one kept.
   */
  public long maxHealth, health;

  public int turnCounter;
  public int shots;
  public int blockCount = 0;
  public int attackCooldown = 0;
  public int reloadTime = 0;
  public int shieldAmount = 0;
  /**
   * Set when a type 1 animation runs out; drawBody then shows the first frame of the groupB pose
   * instead of the static groupA pose.
   */
  public boolean attackDone = false;
  public boolean showDamage;

  /**
   * Its sign chooses the font: zero or below uses textFontNegative, and only the magnitude is
   * printed.
   */
  public long damageValue;

  /**
   * knockVector, knockLength, knockStart and knockTimer hold the knockback that addTimedEffect
   * starts or merges.
   */
  public int damageTimer, spawnX, spawnY, knockVector[] = new int[2], knockLength, knockStart, knockTimer;
  /**
   * phaseTicks, stepAccumulator and phaseUp drive the type 0 idle bob in updateTimers.
   */
  public int phaseTicks;
  public int stepAccumulator;
  public boolean phaseUp;
  public boolean hasKnockback;
  /**
   * True draws a coloured bar; false prints the clamped health through healthBarRenderer.
   */
  public boolean hasHealthBar;

  public byte moveDirection;

  /**
   * Leftover milliseconds below one second, kept between calls by tickHealth and advanceTime.
   */
  public long ageMs, frameTimerMs;

  /**
   * Each element is an int[2] holding the effect type and its elapsed milliseconds.
   */
  public final Vector hitEffects = new Vector();

  public boolean shielded;

  /**
   * A positive count shows the matching status icon in drawOverlay.
   */
  public int poisonStacks, burnStacks;

  public int stunCount, frozenStacks;

  /**
   * drawHitEffects maps types 1, 2 and 3 to images; other types are still timed out but draw
   * nothing.
   */
  public final void addHitEffect(byte type) {
    synchronized (this.hitEffects) {
      int[] effect = new int[] {
          type, 0 };
      this.hitEffects.addElement(effect);
    }
  }

  /**
   * Runs for dead units too, so floating numbers, rising images and the death animation can finish
   * after death.
   */
  private void tickAll(int delta) {
    updateHitEffects(delta);
    updateEffects(delta);
    if (showDamage) {
      // damageTimer is clamped at floatDuration, so the rise never exceeds 30 px, and the number
      // is hidden on the tick after it gets there.
      if (damageTimer >= Balance.floatDuration) {
        showDamage = false;
      } else {
        damageTimer += delta;
        if (damageTimer > Balance.floatDuration) {
          damageTimer = Balance.floatDuration;
        }
      }
    }
    if (dead) {
      if (deathAnimActive) {
        this.deathTimer += delta;
        Resources.unitSprites[4].advance(healAnim, delta);
        // The death animation stops once deathTimer reaches Balance.globalCounter.
        if (this.deathTimer >= Balance.globalCounter) {
          this.deathAnimActive = false;
        }
      }
    }
  }

  public final void update(int delta) {
    tickAll(delta);
    // Dead units skip updateTimers, which freezes their bob, shake and attack animation.
    if (this.dead)
      return;
    updateTimers(delta);
  }

  /**
   * Heals one point per whole second. For example, frameTimerMs 400 plus 2300 gives 2700, so 2
   * seconds are healed and 700 is kept; health rises by 2, is capped at barMax, and 2 replaces any
   * shown value.
   */
  public final void advanceTime(long elapsed) {
    if (dead) return;
    this.frameTimerMs += elapsed;
    long seconds = this.frameTimerMs / 1000;
    if (seconds > 0) {
      this.frameTimerMs = this.frameTimerMs % 1000;
      showDamage = true;
      this.damageValue = seconds;
      this.damageTimer = 0;
      health += this.damageValue;
      if (health > barMax) {
        health = barMax;
      }
    }
  }

  /**
   * Returns true only for a dead unit, which it leaves untouched; otherwise it drains one health
   * point per whole second. For example, ageMs 900 plus 1250 gives 2150, so health drops by 2 and
   * 150 is kept.
   */
  public final boolean tickHealth(long elapsed) {
    if (dead) return true;
    ageMs += elapsed;
    if (ageMs < 0) {
      ageMs = -ageMs;
      ageMs = -ageMs;
    }

    long seconds = ageMs / 1000;

    // Attacking units of the own team drain the shared energy.
    if (Balance.current() != null) {
      if (teamId == Balance.current().player.teamId && controlled) {
        // Energy drains once per call with a positive elapsed time, not per second, and is then
        // kept within [0, last entry of Balance.levelCaps].
        if (elapsed > 0 && Balance.current().player.energyFreezeMs <= 0) {
          Balance.current().player.energy -= Balance.minorStep;
          if (Balance.current().player.energy < 0) {
            Balance.current().player.energy = 0;
          }
          if (Balance.current().player.energy > Balance.levelCaps[Balance.levelCaps.length - 1]) {
            Balance.current().player.energy = Balance.levelCaps[Balance.levelCaps.length - 1];
          }
        }
      }
    }

    if (seconds > 0) {
      ageMs = ageMs % 1000;
      if (showDamage) {
        // While a number is already visible the loss is added to it, so a heal and a drain in the
        // same window show their net value.
        damageValue += -seconds;
      } else {
        showDamage = true;
        damageValue = -seconds;
      }
      this.damageTimer = 0;
      health -= seconds;
      if (health <= 0) {
        health = 0;
      }
      if (Balance.current() != null) {
        // A unit at zero health is removed through destroyUnit only once levelEnded is set; before
        // that it stays at 0.
        if (health <= 0 && Balance.current().levelEnded) {
          Balance.current().destroyUnit(uid);
        }
      }
    }
    return false;
  }

  /**
   * Index that Balance.getUnit resolves to the unit the healing projectile flies toward.
   */
  public int targetIndex;

  public int waveIndex;

  public long cooldownMs, durationMs, elapsedMs;

  public int[] rangeBounds = new int[2];

  public int frameCount;

  public int[] offsets = new int[2];

  public int animStep;

  /**
   * These statics must be assigned before drawing: healthBarRenderer for units without
   * hasHealthBar, and both fonts for floating numbers.
   */
  public static NumberRenderer healthBarRenderer;
  public static SpriteFont textFontPositive, textFontNegative;
  /**
   * maxHealth scaled by bonusB; it caps health in advanceTime and is the full length of the health
   * bar.
   */
  public long barMax;

  /** Healing flash state shown above allied units. */
  public boolean healing;
  /**
   * Milliseconds since healing began, clamped at healDuration; drawHealing uses it as the fraction
   * of the path travelled.
   */
  public int healTimer;

  public Slot mainAnim = new Slot(0);

  /**
   * Parallel to linkedIds: slot i plays the layer of linkedIds[i].
   */
  public Slot[] subAnims = new Slot[0];

  /**
   * Used by both the healing projectile and the death animation; die resets it before it is
   * reused.
   */
  public Slot healAnim = new Slot(0);

  /** Death animation playback state. */
  public boolean deathAnimActive;
  public int deathTimer;

  /** Visual action state and pending transition. */
  public int actionState;
  /**
   * pendingAction and pendingParam are the last accepted request, which copyFrom re-applies after
   * changing the body.
   */
  public int pendingAction;
  public int pendingParam;
  public boolean animating = false;
  /**
   * -1 means no attack animation is counting down.
   */
  public long animRemainingMs = -1L;

  /**
   * Top effects are laid out in rows of three by addTopEffect; bottom effects sit after the damage
   * number.
   */
  public Vector topEffects = new Vector();
  public Vector bottomEffects = new Vector();
  /**
   * Vertical position, height and width of the current top-effect row.
   */
  private int labelY = 0;
  private int labelHeight = 0;
  private int labelWidth = 0;

  /**
   * With a null stream only the defaults below are set, and no palette offset is chosen.
   */
  public Creature(DataInputStream input) throws Exception {
    super(-1, -1);
    posX          = -1;
    posY          = -1;
    dead          = false;
    owner     = 0;
    type          = 0;
    followUid       = 0;
    experience  = 0;
    shielded    = false;
    actionState = 0;
    if (input == null) {
      return;
    }
    readState(input);
  }

  /**
   * Takes appearance data from another unit but keeps this unit's health and bonuses. barMax is
   * recomputed with this unit's bonusB and health is clamped to the new maxHealth. subAnims is
   * rebuilt for the new linkedIds, and the pending action is applied again so actionState suits
   * the new type.
   */
  public final void copyFrom(Creature other) {
    bodyId = other.bodyId;
    weaponId = other.weaponId;
    type = other.type;
    maxHealth = other.maxHealth;
    this.barMax = Balance.scaleByPercent(this.maxHealth, this.bonusB);
    if (health > maxHealth) {
      health = maxHealth;
    }
    stats = other.stats;
    this.linkedIds = other.linkedIds;
    this.subAnims = new Slot[this.linkedIds.length];
    for (int i = 0; i < this.linkedIds.length; i++) {
      this.subAnims[i] = new Slot(this.linkedIds[i]);
    }
    this.setAction(this.pendingAction, this.pendingParam);
  }

  /**
   * Adds offset to UnitRenderer.getLeftOffset; callers use the result as a y anchor for labels and
   * icons.
   */
  private int getAnchorY(int offset) {
    return UnitRenderer.getLeftOffset(type, bodyId, weaponId, flipped) + offset;
  }

  /**
   * Returns UnitRenderer.getRightOffset, which drawOverlay uses as the x position of the status
   * icons.
   */
  private int getSpriteHeight() {
    return UnitRenderer.getRightOffset(type, bodyId, weaponId, flipped);
  }

  public final void addBottomEffect(Image image) {
    // Starts at getAnchorY(-3), the same anchor as the damage number.
    this.bottomEffects.addElement(new RisingImage(image, getAnchorY(-3), 0, 30));
  }

  /**
   * The first image of a row is centred, the second sits to its left and the third to its right,
   * using the first image's width. The fourth image starts a new row above, moved up by the
   * tallest image of the previous row. The layout restarts once every top effect has expired.
   */
  public final void addTopEffect(Image image) {
    if (this.topEffects.size() == 0) {
      this.labelY = getAnchorY(-3);
      this.labelHeight = image.getHeight();
      this.labelWidth = image.getWidth();
    } else if (this.topEffects.size() % 3 == 0) {
      this.labelY -= this.labelHeight;
      this.labelHeight = image.getHeight();
      this.labelWidth = image.getWidth();
    }
    // The row height grows to the tallest image in it, so the next row clears all of them.
    if (image.getHeight() > this.labelHeight) {
      this.labelHeight = image.getHeight();
    }
    RisingImage effect = null;
    switch (this.topEffects.size() % 3) {
      case 0:
        effect = new RisingImage(image, -this.labelWidth / 2, this.labelY);
        break;
      case 1:
        effect = new RisingImage(image, -this.labelWidth / 2 - image.getWidth(), this.labelY);
        break;
      case 2:
        effect = new RisingImage(image, this.labelWidth / 2, this.labelY);
        break;
    }
    this.topEffects.addElement(effect);
  }

  private void updateEffects(int delta) {
    // Walks backwards so removing an element does not skip the next one; advance returns true when
    // the image is finished.
    for (int i = this.topEffects.size() - 1; i >= 0; i--) {
      RisingImage effect = (RisingImage)this.topEffects.elementAt(i);
      if (effect.advance(delta)) {
        this.topEffects.removeElementAt(i);
      }
    }
    for (int i = this.bottomEffects.size() - 1; i >= 0; i--) {
      RisingImage effect = (RisingImage)this.bottomEffects.elementAt(i);
      if (effect.advance(delta)) {
        this.bottomEffects.removeElementAt(i);
      }
    }
  }

  private void drawEffects(Graphics g, int x, int y) {
    // Top effects are hidden for dead units, but bottom effects keep drawing.
    if (!dead) {
      for (int i = this.topEffects.size() - 1; i >= 0; i--) {
        RisingImage effect = (RisingImage)this.topEffects.elementAt(i);
        effect.draw(g, x, y);
      }
    }
    int hpLeft = 0;
    String text = getDamageText();
    if (text != null) {
      // Half the damage text width: the number is centred on x, so this offset places bottom
      // effects just after its right edge.
      hpLeft = text.length() * GameClient.fontWidth / 2;
    }
    for (int i = this.bottomEffects.size() - 1; i >= 0; i--) {
      RisingImage effect = (RisingImage)this.bottomEffects.elementAt(i);
      effect.draw(g, x + hpLeft, y);
    }
  }

  /**
   * For type 0 the action is the state itself. For type 1, action 1 or action 0 with a param below
   * 8 use param as the state, and anything else becomes 9. A request for 8 or 9 keeps the current
   * state and marks the attack done when no animation is running. For example, state 2 with
   * setAction(0, 12) stays 2 and sets attackDone if animRemainingMs is negative.
   */
  public final void setAction(int action, int param) {
    int nextState;
    if (this.type == 0) {
      if (this.actionState == action) {
        return;
      }
      nextState = action;
    } else if (this.type == 1) {
      if (action == 1) {
        nextState = param;
      } else if (action == 0 && param < 8) {
        nextState = param;
      } else {
        nextState = 9;
      }
      // Repeated requests are ignored unless a finished attack needs a real state change; a second
      // 8 or 9 after the attack is done is also ignored.
      if ((this.actionState == nextState && !this.attackDone) || ((nextState == 8 || nextState == 9) && this.attackDone)) {
        return;
      }
      this.attackDone = false;
      // States 8 and 9 keep the current action state
      if (nextState == 8 || nextState == 9) {
        nextState = this.actionState;
        if (this.animRemainingMs < 0) {
          this.attackDone = true;
        }
      }
    } else {
      return;
    }
    this.actionState = nextState;
    // Any accepted change restarts the bob from zero, moving upward.
    this.stepAccumulator = 0;
    this.phaseUp = true;
    this.phaseTicks = 0;
    this.pendingAction = action;
    this.pendingParam = param;
  }

  /**
   * Only type 1 animates. The duration is frameCount times frameDelay of the groupC slot, and
   * states 8 and above use entry 3. For example, 6 frames at 100 ms give 600 ms.
   */
  public final void beginAnimation() {
    if (this.type != 1) {
      return;
    }
    this.attackDone = false;
    this.animating = true;
    CharacterSprite target = GameClient.characters[this.bodyId];
    this.animRemainingMs = target.slots[CharacterSprite.groupC[this.actionState >= 8 ? 3 : this.actionState]].frameCount *
      target.slots[CharacterSprite.groupC[this.actionState >= 8 ? 3 : this.actionState]].frameDelay;
    this.mainAnim.reset();
    for (int i = 0; i < this.subAnims.length; i++) {
      this.subAnims[i].reset();
    }
  }

  /**
   * Starts a 300 ms shake: draw adds facing (±1) and moveMode (-2) to the position until
   * updateTimers clears both.
   */
  public final void setFacing(boolean left) {
    this.stunTimer = 300L;
    this.moveMode = -2;
    this.facing = left ? -1 : 1;
  }

  private void updateTimers(int delta) {
    if (this.animRemainingMs >= 0) {
      this.animRemainingMs -= delta;
      // When the countdown drops below zero the animation stops and attackDone switches drawBody
      // to the held pose.
      if (this.animRemainingMs < 0) {
        this.animRemainingMs = -1L;
        this.attackDone = true;
        this.animating = false;
      }
    }

    this.stunTimer -= delta;
    if (this.stunTimer <= 0L) {
      this.stunTimer = 0L;
      this.facing = 0;
      this.moveMode = 0;
    }

    // The while loop consumes several steps when delta is large, so every thresholds entry must
    // be positive. phaseTicks bounces between 0 and enabledFlags[actionState], and draw uses it as
    // the bob offset.
    this.stepAccumulator += delta;
    if (this.type == 0) {
      while(this.stepAccumulator >= Balance.thresholds[this.actionState]) {
        if (this.phaseUp) {
          this.phaseTicks++;
          if (this.phaseTicks >= Balance.enabledFlags[this.actionState]) {
            this.phaseUp = false;
          }
        } else {
          this.phaseTicks--;
          if (this.phaseTicks <= 0) {
            this.phaseUp = true;
          }
        }
        // Example: a threshold of 100 and a delta of 250 take two bob steps and leave 50 for the
        // next tick.
        this.stepAccumulator -= Balance.thresholds[this.actionState];
      }
    }

    if (this.animating && this.type == 1) {
      // Entries of linkedIds set to -1 have no layer and are not advanced.
      GameClient.characters[this.bodyId].slots[CharacterSprite.groupC[this.actionState >= 8 ? 3 : this.actionState]].advance(this.mainAnim, delta);
      for (int i = 0; i < this.linkedIds.length; i++) {
        if (this.linkedIds[i] > -1) {
          GameClient.characters[this.linkedIds[i]].slots[CharacterSprite.groupC[this.actionState >= 8 ? 3 : this.actionState]].advance(this.subAnims[i], delta);
        }
      }
    }

    if (this.healing) {
      this.healTimer += delta;

      int index = appearance;
      int orientation = 0;
      Creature target = Balance.getUnit(this.targetIndex);
      if (target != null) {
        // Column 0 of framePairs is used when the target lies to the right, and also when there is
        // no target; column 1 is used otherwise.
        orientation = target.posX > this.posX ? 0 : 1;
      }

      Resources.unitSprites[Balance.framePairs[index][orientation]].advance(this.healAnim, delta);

      // Healing ends only after the timer reaches healDuration and the sprite slot reports that it
      // has finished.
      if (this.healTimer >= Balance.healDuration) {
        this.healTimer = Balance.healDuration;
        if (this.healAnim.finished) {
          this.healing = false;
        }
      }
    }
  }

  /**
   * Merges a new push into a running one. The remaining length is first computed and the x push
   * scaled by it; for example, vector 10, length 20 and start 5 give a remaining 15 and an x of 7.
   * An opposing x push is added to it with length |15 - duration|. Otherwise each axis keeps the
   * stronger push and the longer length is used. A resulting length of zero or below cancels the
   * knockback.
   */
  public final void addTimedEffect(int[] direction, int duration) {
    if (hasKnockback) {
      int x = this.knockLength - this.knockStart;
      this.knockVector[0] = (x * this.knockVector[0]) / this.knockLength;
      this.knockVector[1] = 0;
      this.knockLength = x;
      this.knockStart = 0;
      this.knockTimer = 0;
      if ((this.knockVector[0] > 0 && direction[0] < 0) || (this.knockVector[1] > 0 && direction[1] < 0)) {
        this.knockVector[0] += direction[0];
        this.knockVector[1] += direction[1];
        this.knockLength = Math.abs(this.knockLength - duration);
      } else {
        if (direction[0] < 0) {
          this.knockVector[0] = Math.min(direction[0], this.knockVector[0]);
        } else {
          this.knockVector[0] = Math.max(direction[0], this.knockVector[0]);
        }
        if (direction[1] < 0) {
          this.knockVector[1] = Math.min(direction[1], this.knockVector[1]);
        } else {
          this.knockVector[1] = Math.max(direction[1], this.knockVector[1]);
        }
        this.knockLength = Math.max(duration, this.knockLength);
      }
    } else {
      this.knockVector[0] = direction[0];
      this.knockVector[1] = direction[1];
      this.knockLength = duration;
      this.knockStart = 0;
      this.knockTimer = 0;
    }
    this.hasKnockback = true;
    this.knockStart = 0;
    this.knockTimer = 0;
    if (this.knockLength <= 0) {
      this.hasKnockback = false;
    }
  }

  private void updateHitEffects(int delta) {
    // Each effect lives until its elapsed time reaches floatDuration.
    synchronized (this.hitEffects) {
      for (int i = this.hitEffects.size() - 1; i >= 0; i--) {
        int[] effect = (int[])this.hitEffects.elementAt(i);
        effect[1] += delta;
        if (effect[1] >= Balance.floatDuration) {
          this.hitEffects.removeElementAt(i);
        }
      }
    }
  }

  private void drawHitEffects(Graphics graphics, int x, int y) {
    synchronized (this.hitEffects) {
      for (int i = this.hitEffects.size() - 1; i >= 0; i--) {
        int[] effect = (int[])this.hitEffects.elementAt(i);
        // The icon rises up to 30 px; for example, floatDuration 1000 and 500 ms elapsed give 15
        // px.
        int rise = 30 * effect[1] / Balance.floatDuration;
        Image image = null;
        switch (effect[0]) {
          case 1:
            image = Resources.images[42];
            break;
          case 2:
            image = Resources.images[44];
            break;
          case 3:
            image = Resources.images[43];
            break;
        }
        if (image != null) {
          String text = getDamageText();
          int hpLeft = 0;
          // With no number shown the icon is centred on x; with a number it starts at the number's
          // right edge.
          if (text == null) {
            hpLeft = -image.getWidth();
          } else {
            hpLeft = text.length() * GameClient.fontWidth;
          }
          graphics.drawImage(image, x + hpLeft / 2, y + getAnchorY(-3) - rise, 0);
        }
      }
    }
  }

  /**
   * Healing is cancelled because healAnim is reused for the death animation, which tickAll keeps
   * advancing while deathAnimActive holds.
   */
  public final void die() {
    this.dead = true;
    this.deathAnimActive = true;
    this.deathTimer = 0;
    this.healing = false;
    this.healAnim.reset();
  }

  /**
   * Compared with the player's teamSide: the same side gets the ally marker and a 2 px health bar,
   * and any other side gets the enemy marker and a 1 px bar.
   */
  public int teamSide;

  /**
   * Returns only the magnitude, with the sign shown by the font; null means no number is visible.
   */
  private String getDamageText() {
    if (!showDamage) {
      return null;
    }
    String s = Long.toString(damageValue <= 0 ? -damageValue : damageValue);
    return s;
  }

  /**
   * Draws rising images, hit icons, the centred damage number and then, for living units, the
   * status icons stacked downward.
   */
  private void drawOverlay(Graphics g, int x, int y) {
    drawEffects(g, x, y);
    drawHitEffects(g, x, y);
    if (showDamage) {
      int rise = 30 * damageTimer / Balance.floatDuration;
      String text = getDamageText();
      SpriteFont font = (damageValue <= 0 ? textFontNegative : textFontPositive);
      font.drawString(g, text, x - text.length() * GameClient.fontWidth / 2, y + getAnchorY(-3) - rise);
    }
    if (!dead) {
      int statusHeight = getStatusRowHeight();
      int iconX = getSpriteHeight();
      int iconY = getAnchorY(3);
      // Raises the icon column so it fits in full; for example, an anchor of -10 with 25 px of
      // icons starts at -25.
      if (-iconY < statusHeight) {
        iconY = -statusHeight;
      }
      if (shielded) {
        g.drawImage(UnitRenderer.paralyzeImage, x + iconX, y + iconY, 0);
        iconY += UnitRenderer.paralyzeImage.getHeight();
      }
      if (frozenStacks > 0) {
        g.drawImage(Resources.heartProtection, x + iconX, y + iconY, 0);
        iconY += Resources.heartProtection.getHeight();
      }
      if (poisonStacks > 0) {
        g.drawImage(Resources.heartStand, x + iconX, y + iconY, 0);
        iconY += Resources.heartStand.getHeight();
      }
      if (burnStacks > 0) {
        g.drawImage(Resources.heartDisarm, x + iconX, y + iconY, 0);
        iconY += Resources.heartDisarm.getHeight();
      }
    }
  }

  /**
   * Adds the icon heights plus a 1 px gap after each, then drops the last gap. For example, two 8
   * px icons give 8+1+8+1-1 = 17.
   */
  private int getStatusRowHeight() {
    int height = 0;
    if (shielded) {
      height += UnitRenderer.paralyzeImage.getHeight();
      height++;
    }
    if (frozenStacks > 0) {
      height += Resources.heartProtection.getHeight();
      height++;
    }
    if (poisonStacks > 0) {
      height += Resources.heartStand.getHeight();
      height++;
    }
    if (burnStacks > 0) {
      height += Resources.heartDisarm.getHeight();
      height++;
    }
    if (height > 0) {
      height--;
    }
    return height;
  }

  private void drawDeathAnim(Graphics graphics, int x, int y) {
    graphics.drawImage(UnitRenderer.shadowImages[1], x + UnitRenderer.shadowOffsets[1][0],
                       y + UnitRenderer.shadowOffsets[1][1], 0);
    // The death sprite is drawn from healAnim at a fixed offset of 12 px left and 24 px up.
    Resources.unitSprites[4].drawSlot(graphics, this.healAnim, x - 12, y - 24);
  }

  /**
   * Draws the team marker: image 12 for the player's team, image 10 for the same side and image 11
   * otherwise. It adds a selection marker when selectId matches uid and selectParam is non-zero,
   * then the body for the unit type and, for controlled units on the player's team, the efx frame.
   */
  private void drawBody(Graphics g, int x, int y, int offsetX, int offsetY, int selectId, int selectParam, int efxId) {
    if (Balance.current() != null) {
      if (teamId == Balance.current().player.teamId) {
        g.drawImage(Resources.images[12], x + GameClient.iconOffsetX, y + GameClient.iconOffsetY, 0);
      } else if (teamSide == Balance.current().player.teamSide) {
        g.drawImage(Resources.images[10], x + GameClient.iconOffsetX, y + GameClient.iconOffsetY, 0);
      } else {
        g.drawImage(Resources.images[11], x + GameClient.iconOffsetX, y + GameClient.iconOffsetY, 0);
      }
    }
    if (selectId == this.uid &&
        selectParam != 0) {
      g.drawImage(Resources.images[41], x - Resources.images[41].getWidth() / 2,
                  y - Resources.images[41].getHeight() - GameClient.iconOffsetY, 0);
    }

    if (this.type == 0) {
      UnitRenderer.drawSprite(g, x, y, this.bodyId, this.weaponId, this.flipped, offsetX, offsetY);
    } else if (this.type == 1) {
      int k;
      CharacterSprite character;
      if (this.weaponId > -1) {
        GameClient.units[this.weaponId].draw(g, x, y);
      }
      character = GameClient.characters[this.bodyId];

      // An animating unit plays groupC slots, a finished attack shows frame 0 of the groupB pose,
      // and otherwise the groupA pose is drawn. In layerOrders, -1 means the main body and other
      // entries index linkedIds; entries past its end, or whose id is -1, are skipped.
      if (this.animating) {
        k = CharacterSprite.groupC[this.actionState >= 8 ? 3 : this.actionState];
        int[] animFlow = CharacterSprite.layerOrders[k];
        for (int i = 0; i < animFlow.length; i++) {
          if (animFlow[i] == -1) {
            character.slots[k].drawSlot(g, this.mainAnim, x - character.items[k].frameIndices[0], y - character.items[k].frameIndices[1]);
          } else if (animFlow[i] < this.linkedIds.length && this.linkedIds[animFlow[i]] != -1) {
            GameClient.characters[this.linkedIds[animFlow[i]]].slots[k].drawSlot(g, this.subAnims[animFlow[i]], x - GameClient.characters[this.linkedIds[animFlow[i]]].items[k].frameIndices[0], y - GameClient.characters[this.linkedIds[animFlow[i]]].items[k].frameIndices[1]);
          }
        }

      } else if (this.attackDone) {
        k = CharacterSprite.groupB[this.actionState >= 8 ? 3 : this.actionState];
        int[] attorneyFlow = CharacterSprite.layerOrders[k];
        for (int j = 0; j < attorneyFlow.length; j++) {
          if (attorneyFlow[j] == -1) {
            character.slots[k].drawFrame(g, 0, x - character.items[k].frameIndices[0], y - character.items[k].frameIndices[1]);
          } else if (attorneyFlow[j] < this.linkedIds.length && this.linkedIds[attorneyFlow[j]] != -1) {
            GameClient.characters[this.linkedIds[attorneyFlow[j]]].slots[k].drawFrame(g, 0, x - GameClient.characters[this.linkedIds[attorneyFlow[j]]].items[k].frameIndices[0], y - GameClient.characters[this.linkedIds[attorneyFlow[j]]].items[k].frameIndices[1]);
          }
        }

      } else {
        k = CharacterSprite.groupA[this.actionState >= 8 ? 3 : this.actionState];
        int[] iAttorneyFlow = CharacterSprite.layerOrders[k];
        for (int i = 0; i < iAttorneyFlow.length; i++) {
          if (iAttorneyFlow[i] == -1) {
            character.slots[k].draw(g, x - character.items[k].frameIndices[0], y - character.items[k].frameIndices[1]);
          } else if (iAttorneyFlow[i] < this.linkedIds.length && this.linkedIds[iAttorneyFlow[i]] != -1) {
            GameClient.characters[this.linkedIds[iAttorneyFlow[i]]].slots[k].draw(g, x - GameClient.characters[this.linkedIds[iAttorneyFlow[i]]].items[k].frameIndices[0], y - GameClient.characters[this.linkedIds[iAttorneyFlow[i]]].items[k].frameIndices[1]);
          }
        }
      }

    }
    if (Balance.current() != null) {
      if (this.controlled) {
        if (teamId == Balance.current().player.teamId) {
          if (efxId > -1) {
            // The efx frame is centred on x and placed 62 px above the position.
            Resources.unitSprites[efxId].drawFrame(g, 0, x - Resources.unitSprites[efxId].frameWidth / 2, y - 46 - 16);
          }
        }
      }
    }
  }

  /**
   * Index into GameClient.characters for type 1, and the body id passed to UnitRenderer for type
   * 0.
   */
  public int bodyId;

  public int teamId;

  public int experience;

  /**
   * Character ids drawn as extra layers; -1 marks an empty layer.
   */
  public int[] linkedIds;

  /**
   * The world position plus palette offset and shake is converted to screen coordinates in offs
   * through m.clipToRect. For living units, state 0 bobs the body down by phaseTicks and state 1
   * shifts it left by twice phaseTicks. The overlay is drawn even for dead units.
   */
  public final void draw(Graphics g, Rect r, SpriteMap m, int selectId, int selectParam, int eft) {
    int[] offs = new int[2];
    m.clipToRect(r, posX + offsetX + facing, posY + offsetY + moveMode, 11, 36, offs);
    if (!this.dead) {
      int partOffsetY = 0, partOffsetX = 0;
      if (this.actionState == 0) {
        partOffsetY = phaseTicks;
      } else if (this.actionState == 1) {
        partOffsetX = -phaseTicks * 2;
      }
      drawBody(g, offs[0], offs[1], partOffsetX, partOffsetY, selectId, selectParam, eft);
      boolean selfOwner = Balance.current() == null ? false : teamSide != Balance.current().player.teamSide;
      drawHealthBar(g, offs[0], offs[1] + UnitRenderer.getLeftOffset(type, bodyId, weaponId, flipped), health, selfOwner);
    } else if (this.deathAnimActive) {
      drawDeathAnim(g, offs[0], offs[1]);
    }
    drawOverlay(g, offs[0], offs[1]);
  }

  /**
   * The width argument is the health value, clamped to [0, barMax]. mh is at least 1, so a zero
   * barMax cannot divide by zero; the black 20 px background is drawn first.
   */
  private void drawHealthBar(Graphics graphics, int xStart, int yStart, long width, boolean thinBar) {
    long h = Math.max(0, Math.min(width, barMax));
    if (hasHealthBar) {
      graphics.setColor(0);
      int wid = thinBar ? 1 : 2;
      graphics.fillRect(xStart - 10, yStart - wid, 20, wid);
      long mh = Math.max(barMax, 1);

      int r, g;
      // Colour fades from green to red. Above half, red rises as health falls, for example 75 of
      // 100 gives r = 127. Below half, green shrinks, for example 25 of 100 gives g = 127. Width
      // runs from 1 px to 20 px at full health.
      if (h > mh / 2) {
        g = 255;
        r = Math.max(0, (int)(255 * (mh - h) * 2 / mh));
      } else {
        r = 255;
        g = Math.max(0, (int)(255 * h * 2 / mh));
      }
      graphics.setColor(r, g, 0);
      graphics.fillRect(xStart - 10, yStart - wid, Math.max(0, (int)(1 + 19 * h / mh)), wid);
    } else {
      healthBarRenderer.drawNumber(h, xStart - 10, yStart - GameClient.fontWidth + 3, graphics);
    }
  }

  /**
   * The projectile moves from this unit toward the target by the fraction healTimer /
   * healDuration; for example, halfway through with a 100 px gap it sits 50 px along. Nothing is
   * drawn without a target, or when the screen point lies within 20 (summed axis distance) of
   * posX, posY + 12.
   */
  public final void drawHealing(Graphics graphics) {
    int index = appearance;
    int[] xy = new int[2];

    Creature self = Balance.getUnit(this.targetIndex);
    if (self == null) {
      return;
    }
    SpriteMap.computeDelta(posX + offsetX, posY + offsetY, self.posX + self.offsetX, self.posY + self.offsetY, xy);
    // The sprite column follows the sign of the x gap: 0 when the target is to the right, 1
    // otherwise.
    int facingIndex = xy[0] > 0 ? 0 : 1;
    GameClient.worldMap.clipToRect(GameClient.viewport, posX + offsetX + xy[0] * this.healTimer / Balance.healDuration,
                          posY + offsetY + xy[1] * this.healTimer / Balance.healDuration,
                          0, 0, xy);
    if (Math.abs(xy[0] - posX) + Math.abs(xy[1] - posY - 12) < 20) {
      return;
    }
    AnimSprite sprite = Resources.unitSprites[Balance.framePairs[index][facingIndex]];
    sprite.drawSlot(graphics, this.healAnim, xy[0] - sprite.frameWidth / 2, xy[1] - sprite.frameHeight / 2 - 13);
  }

  /**
   * Fields must be read in exactly the order the stream was written; the values that are discarded
   * are still read to keep later fields aligned. barMax and the palette offsets are computed last,
   * because they depend on maxHealth, bonusB and uid.
   */
  private void readState(DataInputStream input) throws Exception {
    uid = input.readInt();
    this.controlled = input.readBoolean();
    this.teamSide = input.readInt();
    velocity[0] = input.readInt();
    velocity[1] = input.readInt();
    health = input.readLong();
    this.experience = input.readInt();
    this.canAttack = input.readBoolean();
    followUid = input.readInt();
    canMove = input.readBoolean();
    walkTargetX = input.readInt();
    walkTargetY = input.readInt();
    moveAccumulator = input.readInt();
    this.frameTimerMs = input.readLong();
    this.ageMs = input.readLong();
    this.knockTimer = input.readInt();
    this.knockLength = input.readInt();
    this.knockStart = input.readInt();
    this.hasKnockback = input.readBoolean();
    this.poisonStacks = input.readInt();
    this.burnStacks = input.readInt();
    this.stunCount = input.readInt();
    this.shots = input.readInt();
    this.shielded = input.readBoolean();
    this.turnCounter = input.readInt();
    this.knockVector[0] = input.readInt();
    this.knockVector[1] = input.readInt();
    this.frozenStacks = input.readInt();
    input.readInt();
    this.blockCount = input.readInt();
    this.attackCooldown = input.readInt();
    this.reloadTime = input.readInt();
    input.readInt();
    this.shieldAmount = input.readInt();
    input.readInt();
    this.targetIndex = input.readInt();
    this.waveIndex = input.readInt();
    this.cooldownMs = input.readLong();
    this.durationMs = input.readLong();
    this.elapsedMs = input.readLong();
    this.spawnX = input.readInt();
    this.spawnY = input.readInt();
    this.rangeBounds[0] = input.readInt();
    this.rangeBounds[1] = input.readInt();
    this.frameCount = input.readInt();
    this.offsets[0] = input.readInt();
    this.offsets[1] = input.readInt();
    this.animStep = input.readInt();
    this.moveDirection = input.readByte();

    posX = input.readInt();
    posY = input.readInt();
    type = input.readInt();

    appearance = input.readInt();

    owner = input.readInt();

    this.bodyId = input.readInt();

    this.weaponId = input.readInt();

    input.readInt();

    this.teamId = input.readInt();

    input.readInt();

    // This second read replaces the health value read earlier.
    this.health = input.readLong();

    this.maxHealth = input.readLong();

    this.stats.read(input);

    this.rank = input.readInt();

    input.readInt();
    input.readInt();

    this.bonusA = input.readInt();
    this.bonusB = input.readInt();
    this.bonusC = input.readInt();
    this.bonusD = input.readInt();
    this.bonusE = input.readInt();
    this.bonusF = input.readInt();
    this.bonusG = input.readInt();

    this.name = input.readUTF();

    this.flipped = input.readBoolean();

    this.hasHealthBar = input.readBoolean();

    this.dead = input.readBoolean();

    input.readBoolean();

    int linkedCount = input.readInt();
    // A negative count is rejected with an IOException before any ids are read.
    if (linkedCount < 0) {
      throw new IOException("Invalid linked count: " + linkedCount);
    }
    Vector readIds = new Vector();
    for (int i = 0; i < linkedCount; i++) {
      readIds.addElement(new Integer(input.readInt()));
    }
    this.linkedIds = new int[readIds.size()];
    this.subAnims = new Slot[this.linkedIds.length];
    for (int i = 0; i < this.linkedIds.length; i++) {
      linkedIds[i] = ((Integer)readIds.elementAt(i)).intValue();
      this.subAnims[i] = new Slot(this.linkedIds[i]);
    }

    this.barMax = Balance.scaleByPercent(this.maxHealth, this.bonusB);

    this.paletteIndex = this.uid;
    this.updatePalette();
  }

  /**
   * The double modulo keeps the index in range for a negative uid; for example, count 4 and
   * paletteIndex -5 give -1, then 3.
   */
  private void updatePalette() {
    int count = Balance.paletteOffsets.length;
    int index = ((this.paletteIndex % count) + count) % count;
    this.offsetX = Balance.paletteOffsets[index][0];
    this.offsetY = Balance.paletteOffsets[index][1];
  }

}
