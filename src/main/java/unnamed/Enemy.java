/*
 * Represents an enemy that moves on the map through PathWalker steps. It runs a per-frame mode
 * state machine in update and draws itself in render. load fills the data, then spawn places it
 * and picks the starting mode, the per-direction step times and the squared sight range. update
 * combines these with the static tuning fields (idleRange, wakeRange, retreatScale, routes). Modes
 * are 0 standing, 1 walking the steps list, 2 following random routes around steps[0], 3 fleeing,
 * 4 chasing and 5 returning to the spot saved when the target came into sight.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends PathWalker {
    public int id;
    public int bounty;
    public int behavior;
    /**
     * Milliseconds per step for each direction index that directionTo returns; spawn gives odd
     * indices baseStep and even indices baseStep*1404/1000, e.g. 100 and 140.
     */
    public int[] stepTimes;
    public boolean showBanner;
    public int bannerTime;
    /**
     * Milliseconds left to stand at the current mode-1 waypoint; it keeps counting down below
     * zero, which update treats like zero.
     */
    public int waitTimer;
    public String label;
    public Step[] steps;
    public int spriteW;
    public int spriteH;
    public boolean aggressive;
    public int range;
    // Read with the type in load and per instance in map stage 7; while false the enemy is off
    // the map (SpatialGrid skips it).
    public boolean passive;
    public int baseStep;
    public int stateTimer;
    public int mode;
    /**
     * While blinking, render hides the sprite on every other 200 ms phase and update never returns
     * true.
     */
    private long blinkStart;
    private boolean blinkOn;
    private boolean blinking = false;
    /**
     * While false the enemy neither returns true nor starts fleeing or chasing, and a running flee
     * or chase ends; update sets it again once dist2 reaches wakeRange.
     */
    public boolean awake;
    /**
     * True in moving phases: it picks the second animation period and makes render bob the sprite
     * down instead of up.
     */
    public boolean flipped;
    /**
     * Ping-pong counter: animFrame climbs to animSteps[idx] and back to 0, one step per
     * animPeriods[idx] ms, animUp giving the direction.
     */
    public int animTimer;
    public int animFrame;
    public boolean animUp;
    public int sightRangeSq;
    /**
     * 0 flees (mode 3) and 2 chases (mode 4) when the target enters sight; other values keep the
     * current mode.
     */
    public int engageMode;
    /**
     * Position, mode and pose captured when the target enters sight; mode 5 walks back here and
     * restoreSaved reapplies them.
     */
    public int savedX;
    public int savedY;
    public int savedState;
    public boolean savedFlipped;
    public int spareValue;
    public int secondSpareValue;
    public boolean atOrigin;
    /**
     * Last waypoint left: an index into steps for mode 1, into routes[routeIndex] for mode 2,
     * where -1 means the next goal is the route's first point.
     */
    public int pathIndex;
    public int routeIndex;
    /**
     * Tenths of sightRangeSq at which flee or chase ends; 20 would end them at dist2 = 2 ×
     * sightRangeSq.
     */
    public static int retreatScale;
    public static final int[] animSteps;
    public static final int[] animPeriods;
    public static int idleRange;
    public static int wakeRange;
    public static int[] screenPos;
    /**
     * Mode-2 routes: routes[r][p] is {dx, dy, wait ms}, offset from steps[0].pos.
     */
    public static int[][][] routes;
    public Overlay banner;

    static {
        // Index 0 is the standing pose, 1 the moving one; with one step each, animFrame toggles
        // 0/1 every 333 ms standing and every 100 ms moving.
        animSteps = new int[]{1, 1};
        animPeriods = new int[]{333, 100};
        // One scratch buffer shared by all enemies, filled by clipToRect in render.
        screenPos = new int[2];
    }

    public final void startBlink() {
        this.blinking = true;
        this.blinkOn = false;
        this.blinkStart = System.currentTimeMillis();
    }

    public final void stopBlink() {
        this.blinking = false;
        this.blinkOn = false;
    }

    /**
     * Only defaults; load and spawn set the mode, step times and sight range that update relies
     * on.
     */
    public Enemy() {
        super(0, 0, 5, 10, 5, 2);
        this.bounty = 0;
        this.stepTimes = new int[10];
        this.showBanner = false;
        this.bannerTime = 0;
        this.waitTimer = 0;
        this.banner = new Overlay();
        this.resetAnim();
        this.stateTimer = 0;
        if (this.behavior == 2) {
            this.pathIndex = -1;
            this.routeIndex = OffscreenBuffer.nextRandom(Enemy.routes.length);
        } else {
            this.pathIndex = 0;
        }
        this.flipped = false;
        this.atOrigin = true;
        this.awake = true;
    }
    /**
     * One mode-1 waypoint: the target point, the ms to wait after arriving, optional banner text
     * shown for duration ms, and chained, which makes update jump on to the following waypoint.
     */
    public static final class Step {
        public int[] pos;
        public int waitTime;
        public boolean showText;
        public String text;
        public int duration;
        public boolean chained;

        public Step() {
            pos = new int[2];
            waitTime = 0;
            showText = false;
            text = "";
            duration = 5000;
            chained = false;
        }
    }
    /**
     * Every mode but 0 uses the moving pose; the animation restarts only when the pose changes.
     */
    private void setState(int state) {
        mode = state;
        boolean oldFlip = flipped;
        flipped = true;
        if (mode == 0) {
            flipped = false;
        }
        stateTimer = 0;
        if (oldFlip != flipped) {
            resetAnim();
        }
    }

    private void resetAnim() {
        animFrame = 0;
        animTimer = 0;
        animUp = true;
    }

    /**
     * setState derives flipped from the mode, so savedFlipped is applied afterwards to take
     * effect.
     */
    private void restoreSaved() {
        posX = savedX;
        posY = savedY;
        this.setState(savedState);
        flipped = savedFlipped;
    }

    /**
     * Advances one frame of OffscreenBuffer.frameDelta ms: animates, measures the target, switches
     * mode, picks a goal for the mode, then spends stateTimer on steps toward it.
     */
    public final boolean update(Rect mapBounds, Strategy target, SpriteMap terrain, Widget[] collisionTargets, MapState[] obstacles) {
        int k;
        animTimer += OffscreenBuffer.frameDelta;
        int idx = 0;
        if (flipped) {
            idx = 1;
        }
        // Loops so a long frame advances several animation steps: at 100 ms per step, animTimer
        // 250 takes two steps and keeps 50.
        while (animTimer >= animPeriods[idx]) {
            if (animUp) {
                animFrame++;
                if (animFrame == animSteps[idx]) {
                    animUp = false;
                }
            } else {
                animFrame--;
                if (animFrame == 0) {
                    animUp = true;
                }
            }
            animTimer -= animPeriods[idx];
        }
        // Squared distance, so every threshold below is squared too.
        int dist2 = (terrain.distanceSquared(target.posX, target.posY, posX, posY));
        // The only path that returns true.
        if (!blinking && dist2 <= idleRange && awake && aggressive) {
            return true;
        }
        if (!awake) {
            awake = dist2 >= wakeRange;
        }
        // Flee or chase becomes a return (mode 5) once the target is beyond retreatScale tenths of
        // the sight range or the enemy is not awake.
        if (mode == 3 || mode == 4) {
            if (dist2 >= sightRangeSq * retreatScale / 10 || !awake) {
                setState(5);
            }
        } else if (dist2 <= sightRangeSq && awake) {
            // Not overwritten during mode 5, so a target re-entering sight while returning keeps
            // the original spot.
            if (mode != 5) {
                savedX = posX;
                savedY = posY;
                savedState = mode;
                savedFlipped = flipped;
            }
            if (this.engageMode == 0) {
                setState(3);
            } else if (this.engageMode == 2) {
                setState(4);
            }
        }
        stateTimer += OffscreenBuffer.frameDelta;
        waitTimer -= OffscreenBuffer.frameDelta;
        if (showBanner) {
            bannerTime -= OffscreenBuffer.frameDelta;
            if (bannerTime <= 0) {
                bannerTime = 0;
                showBanner = false;
            }
        }
        int goalX = posX;
        int goalY = posY;
        if (mode == 1) {
            if (waitTimer <= 0) {
                flipped = true;
                this.waitTimer = 0;
                k = (this.pathIndex + 1);
                if (k >= steps.length) {
                    k = 0;
                }
                goalX = (steps[k].pos[0]);
                goalY = (steps[k].pos[1]);
            } else {
                flipped = false;
            }
        } else if (mode == 2) {
            // k is the point approached or just reached. Standing, the enemy waits k's wait entry,
            // then advances pathIndex to k (restarting at -1 on a new random route after the last
            // point) and heads for the next point.
            k = (pathIndex + 1);
            if (k >= routes[routeIndex].length) {
                k = 0;
            }
            if (!flipped) {
                if (stateTimer >= (routes[routeIndex][k][2])) {
                    resetAnim();
                    flipped = true;
                    stateTimer = 0;
                    ++pathIndex;
                    if (pathIndex >= routes[routeIndex].length - 1) {
                        pathIndex = -1;
                        routeIndex = OffscreenBuffer.nextRandom(routes.length);
                    }
                    goalX = (steps[0].pos[0] + routes[routeIndex][pathIndex + 1][0]);
                    goalY = (steps[0].pos[1] + routes[routeIndex][pathIndex + 1][1]);
                }
            } else { // motion
                goalX = (steps[0].pos[0] + routes[routeIndex][k][0]);
                goalY = (steps[0].pos[1] + routes[routeIndex][k][1]);
            }
        } else if (mode == 3) {
            // Goal is the target mirrored through the enemy, e.g. enemy (10,10), target (12,10)
            // gives (8,10); at 90% of the end distance it stands still instead.
            goalX = (posX + posX - target.posX);
            goalY = (posY + posY - target.posY);
            if (dist2 >= sightRangeSq * retreatScale * 9 / 100) {
                goalX = posX;
                goalY = posY;
            }
        } else if (mode == 4) {
            goalX = target.posX;
            goalY = target.posY;
        } else if (mode == 5) {
            goalX = (savedX);
            goalY = (savedY);
            // With atOrigin cleared and the saved spot outside mapBounds (the same 11 by 36 box
            // render uses), it jumps back at once instead of walking.
            if (!atOrigin) {
                if (!terrain.overlapsRect(mapBounds, savedX, savedY, 11, 36)) {
                    restoreSaved();
                }
            }
        }
        int step;
        // A result of 8 or more means no step; stateTimer is then cleared so time doesn't bank up,
        // except in modes 0 and 2, where mode 2 times route waits with it.
        if ((step = this.directionTo(terrain, goalX, goalY)) >= 8 && mode != 0 && mode != 2) {
            this.stateTimer = 0;
        }
        if (step < 8) {
            boolean moved = true;
            // One step per stepTimes[step] ms banked: stateTimer 300 with 140 ms steps takes two
            // steps and keeps 20; arrival ends the loop.
            while (this.stateTimer >= stepTimes[step] && moved) {
                int dx = posX;
                int dy = posY;
                int taken = step;
                this.moveInDirection(step, terrain);
                step = directionTo(terrain, goalX, goalY);
                // A step that left the position unchanged in mode 2 moves on to the next route
                // point, or a new route.
                if (mode == 2 && step < 8 && dx == posX && dy == posY) {
                    ++pathIndex;
                    if (pathIndex >= routes[routeIndex].length - 1) {
                        pathIndex = -1;
                        routeIndex = OffscreenBuffer.nextRandom(routes.length);
                    }
                }
                if (step >= 8) {
                    moved = false;
                    if (mode == 1) {
                        // Mode-1 arrival: take the next waypoint (wrapping), load its wait and
                        // banner, and for chained waypoints jump to the one after and repeat, all
                        // in this frame.
                        while (true) {
                            pathIndex++;
                            if (pathIndex >= steps.length) {
                                pathIndex = 0;
                            }
                            waitTimer = steps[pathIndex].waitTime;
                            showBanner = steps[pathIndex].showText;
                            if (showBanner) { // load and start banner
                                final TextLayout l = new TextLayout();
                                l.layout(steps[pathIndex].text, true, GameClient.font);
                                this.banner.layout(l, 110, 1, GameClient.font);
                                this.bannerTime = steps[pathIndex].duration;
                            }
                            if (steps[pathIndex].chained) {
                                k = pathIndex + 1;
                                if (k >= steps.length) {
                                    k = 0;
                                }
                                posX = (steps[k].pos[0]);
                                posY = (steps[k].pos[1]);
                            }
                            if (!steps[pathIndex].chained) break;
                        }
                    } else if (mode == 2) {
                        // Standing lets the reached point's wait start timing.
                        this.resetAnim();
                        this.flipped = false;
                    } else if (mode == 5) {
                        directionTo(terrain, goalX, goalY);
                        this.restoreSaved();
                    }
                }
                // Charges the direction actually taken, not the one just recomputed.
                stateTimer -= stepTimes[taken];
            }
        }
        return false;
    }

    /**
     * Draws the sprite at the screen point from clipToRect, bobbed by animFrame, then above it
     * either the banner or, when showBounties is set, the bounty tag.
     */
    public final void render(Graphics g, Rect mapBounds, SpriteMap terrain, boolean showBounties) {
        if (this.blinking) {
            final long t = System.currentTimeMillis();
            if (t - this.blinkStart > 200) {
                this.blinkStart = t;
                this.blinkOn = !this.blinkOn;
            }
            if (!this.blinkOn) {
                return;
            }
        }
        int fly = 0;
        int drop = 0;
        terrain.clipToRect(mapBounds, posX, posY, 11, 36, screenPos);
        if (flipped) {
            drop = -animFrame;
        } else {
            fly = animFrame;
        }
        UnitRenderer.drawSprite(g, screenPos[0], screenPos[1], spriteW, spriteH, true, drop, fly);
        final int leftOffset = UnitRenderer.getLeftOffset(0, spriteW, spriteH, true);
        if (showBanner) {
            g.drawImage(Resources.images[14], screenPos[0], screenPos[1] + leftOffset, Graphics.HCENTER | Graphics.BOTTOM);
            this.banner.draw(g, screenPos[0] - 63, screenPos[1] + leftOffset - 25, 124, 18, 0, 0, GameClient.font);
        } else if (bounty > 0 && showBounties) {
            // bounty packs two numbers: the low four decimal digits are the coins (also compared
            // with the battlefield level to pick tag image 16 + result) and the rest, clamped to
            // 1..6, picks icon 34 + n; 30250 gives 250 coins and image 37.
            final int idx = 16 + (GameClient.compareLevels(bounty % 10000, GameClient.battlefield.level));
            int zeroes = bounty / 10000;
            if (zeroes <= 0) {
                zeroes = 1;
            }
            if (zeroes > 6) {
                zeroes = 6;
            }
            g.drawImage(Resources.images[idx], screenPos[0] - 12, screenPos[1] + leftOffset - 19 + 4, 0);
            final int coins = bounty % 10000;
            // The number and the 9 px icon are centred together: the digits start half their
            // combined width left of centre and the icon follows them.
            GameClient.resources.drawNumber(coins, screenPos[0]- (SpriteFont.measure(Integer.toString(coins)) * GameClient.fontWidth + 9) / 2 - 1, screenPos[1] + leftOffset - 19 + 4, g);
            g.drawImage(Resources.images[34 + zeroes], screenPos[0] + (SpriteFont.measure(Integer.toString(coins)) * GameClient.fontWidth - 9) / 2 + 1, screenPos[1] + leftOffset - 19 + 4 - 2, 0);
        }
    }

    /**
     * Reads one record in fixed order; actor records also carry steps, behavior, baseStep and
     * range, and unused values are read and dropped to stay aligned. On IOException it logs,
     * keeping fields already read. placeAtStart spawns at steps[0], so steps must have been read.
     */
    public final void load(DataInputStream dis, boolean actor, boolean placeAtStart) {
        try {
            dis.readUTF();
            this.label = dis.readUTF();
            if (actor) {
                this.steps = new Step[dis.readInt()];
                for (int i = 0; i < this.steps.length; i++) {
                    this.steps[i] = new Step();
                    this.steps[i].pos[0] = dis.readInt();
                    this.steps[i].pos[1] = dis.readInt();
                    this.steps[i].waitTime = dis.readInt();
                    this.steps[i].duration = dis.readInt();
                    this.steps[i].showText = dis.readBoolean();
                    this.steps[i].text = dis.readUTF();
                    this.steps[i].chained = dis.readBoolean();
                }
            }
            this.aggressive = dis.readBoolean();
            if (actor) {
                this.behavior = dis.readInt();
            }
            this.spriteW = dis.readInt();
            this.spriteH = dis.readInt();
            if (actor) {
                this.baseStep = dis.readInt();
                this.range = dis.readInt();
            }
            this.engageMode = dis.readInt();
            dis.readInt();
            this.bounty = dis.readInt();
            this.passive = dis.readBoolean();
            dis.readInt();
        } catch (IOException e) {
            GameClient.logError("Can't load enemy", false, true, e);
        }
        if (placeAtStart) {
            spawn(this.steps[0].pos[0], this.steps[0].pos[1]);
        }
    }

    /**
     * Maps behavior 1 to mode 0, 0 to mode 1 and any other value to that mode; reads baseStep and
     * range, so it runs after load.
     */
    public final void spawn(int x, int y) {
        setPosition(x, y);
        if (this.behavior == 1) {
            this.setState(0);
        } else if (this.behavior == 0) {
            this.setState(1);
        } else {
            this.setState(this.behavior);
        }
        for (int i = 1; i < 10; i += 2) {
            this.stepTimes[i] = this.baseStep;
        }
        for (int i = 0; i < 10; i += 2) {
            this.stepTimes[i] = this.baseStep * 1404 / 1000;
        }
        if (this.behavior == 2) {
            this.pathIndex = -1;
            this.routeIndex = OffscreenBuffer.nextRandom(Enemy.routes.length);
        } else {
            this.pathIndex = 0;
        }
        this.sightRangeSq = (this.range * this.range);
    }
}
