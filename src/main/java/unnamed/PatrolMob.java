/*
 * Runs one map enemy as a small mode machine and draws it. load reads its waypoints and settings
 * and picks a starting mode. update is meant to be called each frame: it advances a back-and-forth
 * walk animation, compares the player's map distance with static ranges to enter or leave pursuit,
 * picks a target for the current mode and steps toward it while stateTime covers each step. render
 * projects the position to the screen and draws the unit with either a speech bubble or a reward
 * badge. freeze stops update and makes render blink.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PatrolMob extends MapWalker {
    /**
     * The last four decimal digits are the amount shown; the quotient by 10000 is a tier that
     * render clamps to 1..6.
     */
    public int reward = 0;

    public int tickAccum;
    public int frame;
    public boolean countingUp;
    /**
     * Indexed by flipped (1 when set): the frame counts 0 to 1 and back, stepping every 333 units
     * of frameDelta when flipped is clear and every 100 when it is set.
     */
    public static final int[] cycleLengths = {1, 1};
    public static final int[] tickPeriods = {333, 100};
    
    public int mode;
    public int waypointIndex;
    public int pathIndex;
    /**
     * Step cost per direction 0..9; load gives odd indices moveSpeed and even ones moveSpeed *
     * 1404 / 1000, so 100 becomes 100 and 140.
     */
    public int[] modeDurations = new int[10];
    /**
     * Compared directly with map.distance results, like noticeRange and loseRange.
     */
    public int sightRangeSq;
    public int unusedTimer;
    public int unusedCounter;
    public boolean skipPathCheck;
    /**
     * savedX, savedY, savedMode and savedFacing hold where pursuit began, for mode 5 to return to.
     */
    public int savedX;
    public int savedY;
    public int savedMode;
    public boolean savedFacing;


    public int stateTime;

    
    /**
     * Static, so every instance shares it; chaseFactor is counted in tenths.
     */
    public static int chaseFactor;
    public static int noticeRange;
    public static int loseRange;
    /**
     * Shared scratch output for projectToScreen, overwritten on each render.
     */
    public static int[] screenPosition = new int[2]; 
    public boolean flipped;
    public boolean showingSpeech = false; 
    public SpriteAnimation speechBubble = new SpriteAnimation(); 
    public int speechTime = 0;
    public int waitTime = 0;
    
    public String pathName;
    public Waypoint[] waypoints;
    public int movementType;
    public int spriteW;
    public int spriteH;
    public int moveSpeed;
    public int sightRange;
    public int attackStyle;
    public boolean canBeSeen;
    public boolean loopPath;
    
    /**
     * Shared routes; each entry is {dx, dy, dwell}, with dx and dy relative to the first waypoint.
     */
    public static int[][][] pathRoutes;
    
    public boolean alerted;

    private boolean frozen = false;
    private long lastBlinkTime;
    private boolean blinkOn;


	/**
	 * While frozen, update returns false at once and render starts a blink cycle from now.
	 */
	public final void freeze() {
        frozen = true;
        blinkOn = false;
        lastBlinkTime = System.currentTimeMillis();
    }

    public final void unfreeze() {
        frozen = false;
        blinkOn = false;
    }
    
    
    public PatrolMob() {
        super(0, 0, 5, 10, 5, 2);
        resetCycle();
        stateTime = 0;
        // load makes this same choice again once movementType has been read.
        if (movementType == 2) {
            waypointIndex = -1;
            pathIndex = Engine.randomInt(pathRoutes.length);
        } else {
            waypointIndex = 0;
            pathIndex = 0;
        }
        flipped = false;
        skipPathCheck = true;
        alerted = true;
    }

    /**
     * flipped is cleared only for mode 0 and stateTime restarts; the walk cycle resets only when
     * flipped actually changes.
     */
    private void setMode(int targetMode) {
        mode = targetMode;
        boolean wasFlipped = flipped;
        flipped = true;
        if (mode == 0) {
            flipped = false;
        }
        stateTime = 0;
        if (wasFlipped != flipped) {
            resetCycle();
        }
    }

    public final void render(Graphics g, Bounds pos, Board map, boolean showReward) {
        if (frozen) {
            // Toggles every 200 ms of wall time, and the unit is drawn only in the on phase.
            if ((System.currentTimeMillis() - lastBlinkTime) > 200) {
                lastBlinkTime = System.currentTimeMillis();
                blinkOn = !blinkOn;
            }
            if (!blinkOn) return;
        }
        map.projectToScreen(pos, posX, posY, 7, 24, screenPosition);
        int hFrame = 0;
        int vFrame = 0;

        // flipped picks which sprite argument receives the frame, with the vertical one negated.
        if (flipped) {
            vFrame = -frame;
        } else {
            hFrame = frame;
        }
        Unit.drawUnit(g, screenPosition[0], screenPosition[1], spriteW, spriteH, true, vFrame, hFrame);

        // A speech bubble takes the place of the reward badge.
        if (showingSpeech) {
            g.drawImage(Prop.icons[14], screenPosition[0], screenPosition[1] - 26, 33);
            speechBubble.drawLines(g, screenPosition[0] - 110 / 2, screenPosition[1] - 24 - 24, 110, 16, 0, 0, Prop.speechFont);
            return;
        }   
        
        if (reward > 0 && showReward) { 
            // For reward 30025 the amount is 25 and the tier 3.
            int rewardType = reward % 10000;
            int iconIdx = Prop.rewardIcon(rewardType, Prop.player.bonus);

             g.drawImage(Prop.icons[16 + iconIdx], screenPosition[0] - 12, screenPosition[1] - 41, 0);
            rewardType = reward % 10000;
            int tier = (reward / 10000);
            if (tier <= 0) {
                tier = 1;
            }
            if (tier > 6) {
                tier = 6;
            }
            // Number and tier icon are centered together on x: with 2 digits of width 6 the number
            // starts at x - 10 and the icon at x + 1.
            Prop.digitFont.drawNumber(rewardType, screenPosition[0] - (Integer.toString(rewardType).length() * Prop.digitWidth + 9) / 2, screenPosition[1] - 39, g);

            g.drawImage(Prop.icons[34 + tier], screenPosition[0] + (Integer.toString(rewardType).length() * Prop.digitWidth - 9) / 2, screenPosition[1] - 40, 0);
        }
    }

    private void resetCycle() {
        tickAccum = 0;
        countingUp = true;
        frame = 0;
    }

    private void restorePosition() {
        posX = savedX;
        posY = savedY;
        setMode(savedMode);
        flipped = savedFacing;
    }

    public final boolean update(Bounds viewport, PlayerStats player, Board map, Tile[] tiles, Decoration[] decals) {
    	if (frozen) return false;
        tickAccum += Engine.frameDelta;
        int speedIdx = flipped ? 1 : 0;
        // May run several times in one frame after a long delta.
        while (tickAccum >= tickPeriods[speedIdx]) {
            if (countingUp) {
                frame++;
                if (frame == cycleLengths[speedIdx]) {
                    countingUp = false;
                }
            } else {
                frame--;
                if (frame == 0) {
                    countingUp = true;
                }
            }
            tickAccum -= tickPeriods[speedIdx];
        }
        int playerDist = map.distance(player.posX, player.posY, posX, posY, map.tiles, map.decorations);
        // Contact ends the update early with true, with no movement this frame.
        if (playerDist <= noticeRange && alerted && canBeSeen) {
            return true;
        }
        // Once cleared, alerted is set again only when the player is at least loseRange away.
        if (!alerted) {
            alerted = playerDist >= loseRange;
        }
        // Pursuit stops at chaseFactor tenths of sightRangeSq: sightRange 5 and chaseFactor 20
        // give a limit of 50.
        if (mode == 3 || mode == 4) {
            if (playerDist >= sightRangeSq * chaseFactor / 10 || !alerted) {
                setMode(5);
            }
        } else if (playerDist <= sightRangeSq && alerted) {
            // Not overwritten when pursuit restarts during a return, so the spot where the first
            // pursuit began is kept.
            if (mode != 5) {
                savedX = posX;
                savedY = posY;
                savedMode = mode;
                savedFacing = flipped;
            }
            // Any attackStyle other than 0 or 2 leaves the mode unchanged.
            if (attackStyle == 0) {
                setMode(3);
            } else if (attackStyle == 2) {
                setMode(4);
            }
        }
        
        stateTime += Engine.frameDelta;
        // Counts down in every mode and may go below zero; mode 1 resets it to 0.
        waitTime -= Engine.frameDelta;
        
        if (showingSpeech) {
            speechTime -= Engine.frameDelta;
            if (speechTime <= 0) {
                speechTime = 0;
                showingSpeech = false;
            }
        }
        
        int targetX = posX;
        int targetY = posY;
        
        // Mode 1 stands while waitTime lasts, then heads for the next waypoint, wrapping to the
        // first.
        if (mode == 1) {
            if (waitTime <= 0) {
                flipped = true;
                waitTime = 0;
                int nextWaypoint = waypointIndex + 1;
                if (nextWaypoint >= waypoints.length) {
                    nextWaypoint = 0;
                }
                targetX = waypoints[nextWaypoint].position[0];
                targetY = waypoints[nextWaypoint].position[1];
            } else {
                flipped = false;
            }
            
        } else if (mode == 2) {
            int nextPathWaypoint = waypointIndex + 1;
            if (nextPathWaypoint >= pathRoutes[pathIndex].length) {
                nextPathWaypoint = 0;
            }
            
            if (!flipped) {
                // The dwell value of the next route entry sets how long the unit stands before
                // walking to it.
                if (stateTime >= pathRoutes[pathIndex][nextPathWaypoint][2]) {
                    resetCycle();
                    flipped = true;
                    stateTime = 0;
                    waypointIndex++;
                    // After the last entry, the index goes back to -1 and a random route is
                    // chosen, so the next target is entry 0 of that route.
                    if (waypointIndex >= pathRoutes[pathIndex].length - 1) {
                        waypointIndex = -1;
                        pathIndex = Engine.randomInt(pathRoutes.length);
                    }
                    targetX = waypoints[0].position[0] + pathRoutes[pathIndex][waypointIndex + 1][0];
                    targetY = waypoints[0].position[1] + pathRoutes[pathIndex][waypointIndex + 1][1];
                }
            } else {
                targetX = waypoints[0].position[0] + pathRoutes[pathIndex][nextPathWaypoint][0];
                targetY = waypoints[0].position[1] + pathRoutes[pathIndex][nextPathWaypoint][1];
            }
            
        } else if (mode == 3) {
            // The target is the player's position mirrored through the unit, a point directly away
            // from the player; it stops at 90% of the pursuit limit, 45 against 50 in the earlier
            // example.
            targetX = posX + posX - player.posX;
            targetY = posY + posY - player.posY;
            if (playerDist >= sightRangeSq * chaseFactor * 9 / 100) {
                targetX = posX;
                targetY = posY;
            }
            
        } else if (mode == 4) {
            targetX = player.posX;
            targetY = player.posY;
            
        } else if (mode == 5) {
            targetX = savedX;
            targetY = savedY;
            // If the saved spot is not clear, the unit jumps straight back to it.
            if (!skipPathCheck && !map.isClear(viewport, savedX, savedY, 7, 24)) {
                restorePosition();
            }
        }
        
        // A result of 8 or more means no step is needed toward the target.
        int direction = getDirection(map, targetX, targetY);
        // Except in modes 0 and 2, time is not stored up while the unit sits at its target.
        if (direction >= 8 && mode != 0 && mode != 2) {
            stateTime = 0;
        }
        
        if (direction < 8) {
            boolean canMove = true;
            // Each step costs the duration of the direction taken, so one frame can take several
            // steps or none.
            while (stateTime >= modeDurations[direction] && canMove) {
                int oldX = posX;
                int oldY = posY;
                int taken = direction;
                move(direction, map, tiles, decals, -1);
                direction = getDirection(map, targetX, targetY);
                
                // In mode 2, a step that leaves the position unchanged skips to the next route
                // entry so the unit does not stay stuck.
                if (mode == 2 && direction < 8 && oldX == posX && oldY == posY) {
                    waypointIndex++;
                    if (waypointIndex >= pathRoutes[pathIndex].length - 1) {
                        waypointIndex = -1;
                        pathIndex = Engine.randomInt(pathRoutes.length);
                    }
                }
                
                if (direction >= 8) {
                    canMove = false;
                    if (mode == 1) {
                        // Arrival takes on the waypoint's wait and speech; a waypoint marked
                        // continues puts the unit at the next waypoint and that one is processed
                        // as well.
                        do {
                            waypointIndex++;
                            if (waypointIndex >= waypoints.length) {
                                waypointIndex = 0;
                            }
                            waitTime = waypoints[waypointIndex].waitTime;
                            showingSpeech = waypoints[waypointIndex].showSpeech;
                            if (showingSpeech) {
                                // The speech is encoded and wrapped to 110 pixels, the same width
                                // render uses for the bubble.
                                TextEncoder encoder = new TextEncoder();
                                encoder.encode(waypoints[waypointIndex].speech, true);
                                speechBubble.wrapText(encoder, 110, 1, Prop.speechFont);
                                speechTime = waypoints[waypointIndex].time;
                            }
                            if (waypoints[waypointIndex].continues) {
                                int nextPos = waypointIndex + 1;
                                if (nextPos >= waypoints.length) {
                                    nextPos = 0;
                                }
                                posX = waypoints[nextPos].position[0];
                                posY = waypoints[nextPos].position[1];
                            }
                        } while (waypoints[waypointIndex].continues);
                    } else if (mode == 2) {
                        resetCycle();
                        flipped = false;
                    } else if (mode == 5) {
                        getDirection(map, targetX, targetY);
                        // At the saved spot the pre-pursuit mode is restored, and then the facing.
                        restorePosition();
                    }
                }
                // Charged for the direction actually taken, even if the mode changed during the
                // step.
                stateTime -= modeDurations[taken];
            }
        }
        return false;
    }

    /**
     * Reads a discarded string, the path name, count-prefixed waypoints, then settings; the two
     * bare readInt calls are skipped values. IOException is swallowed.
     */
    public final void load(DataInputStream is) {
        try {
            is.readUTF();
            pathName = is.readUTF();
            int waypointCount = is.readInt();
            waypoints = new Waypoint[waypointCount];
            for (int i = 0; i < waypointCount; i++) {
                waypoints[i] = new Waypoint();
                waypoints[i].position[0] = is.readInt();
                waypoints[i].position[1] = is.readInt();
                waypoints[i].waitTime = is.readInt();
                waypoints[i].time = is.readInt();
                waypoints[i].showSpeech = is.readBoolean();
                waypoints[i].speech = is.readUTF();
                waypoints[i].continues = is.readBoolean();
            }
            canBeSeen = is.readBoolean();
            movementType = is.readInt();
            spriteW = is.readInt();
            spriteH = is.readInt();
            moveSpeed = is.readInt();
            sightRange = is.readInt();
            attackStyle = is.readInt();
            is.readInt();
            reward = is.readInt();
            loopPath = is.readBoolean();
            is.readInt();
        } catch (IOException e) {
        }
        setPosition(waypoints[0].position[0], waypoints[0].position[1]);
        // movementType 1 starts standing in mode 0, 0 starts waypoint patrol in mode 1, and any
        // other value is used as the mode itself.
        if (movementType == 1) {
            setMode(0);
        } else if (movementType == 0) {
            setMode(1);
        } else {
            setMode(movementType);
        }
        for (int i = 1; i < 10; i += 2) {
            modeDurations[i] = moveSpeed;
        }
        for (int i = 0; i < 10; i += 2) {
            modeDurations[i] = moveSpeed * 1404 / 1000;
        }
        if (movementType == 2) {
            waypointIndex = -1;
            pathIndex = Engine.randomInt(pathRoutes.length);
        }
        sightRangeSq = sightRange * sightRange;
    }

    public static final class Waypoint {
        public int[] position;
        public int waitTime;
        public boolean showSpeech;
        public String speech;
        public int time;
        public boolean continues;

        public Waypoint() {
            position = new int[2];
            waitTime = 0;
            showSpeech = false;
            speech = "";
            // Defaults: no wait, no speech and a speech time of 5000.
            time = 5000;
            continues = false;
        }
    }
}
