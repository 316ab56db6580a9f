/*
 * Simulates one player-driven kart in a scrolling top-down race. update() handles a frame: it
 * turns the input flags (steerLeft, steerRight, accelerating, braking, handbrake) into slide,
 * speed and heading changes, then moves the camera rather than the kart. The kart stays near a
 * fixed screen anchor while the map scrolls under it through GameView's shared camera and scroll
 * fields. The same pass tracks waypoint gates for wrong-way detection, counts checkpoints into
 * laps, ranks the kart against RaceState.racers, and arms curb hazards, spin-outs and respawns,
 * which render() later draws and times out. Achievement flags are static and shared by every Kart.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Kart {
    /**
     * Target speeds for mode 1, indexed by speedTier. raiseTier stops at 6, the last index, so the
     * tier never leaves the array.
     */
    public static final int[] speedThresholds = { 0, 130, 180, 230, 270, 290, 300 };
    public static final short[] prizeCoins = { 4, 10, 10, 6, 4, 10, 6, 4, 4, 8, 12, 16, 24 };
    /**
     * Static, so every Kart shares one set of 13 flags. achievementsShown runs parallel to
     * achievements and is set for entries already held when checkObtainedAchievements starts.
     */
    public static boolean[] achievements = new boolean[13], achievementsShown = new boolean[13];
    public static int achievementIndex;
    /**
     * Start time of the current spin in RaceState.currentTime units. render() plays the spin for
     * 2300 of those units after it. Being static, it is shared by all karts.
     */
    private static long spinStartTime;
    public boolean firstFrame = true;
    public int checkpointIndex = 0;
    public int checkpointCount = 0;
    /**
     * place is recomputed on every 5th frame by computePlace. prevPlace is the value sampled every
     * 20th frame and is used to count places gained.
     */
    public short place, prevPlace;
    /**
     * Frame number at which a backward gate crossing was seen. It is 0 after a forward crossing or
     * a respawn.
     */
    public int wrongWaySince = 0;
    public boolean onCurb = false;
    public boolean hazardActive = false;
    /**
     * Frame deadline shared by two states. During a curb hazard the kart respawns if the deadline
     * passes while it is still on the curb; during recovery the flags are cleared once it passes.
     */
    public int timer = 0;
    public boolean recovering = false;
    public boolean spinningOut = false;
    public boolean passedCheckpoint = false;

    public int heading;
    public int speed = 0;
    /**
     * Mode 0 accelerates and brakes toward maxSpeed; any other mode chases
     * speedThresholds[speedTier]. baseAccel is the usual per-frame gain and brakeRate the per-step
     * loss.
     */
    public int mode, baseAccel = 7, brakeRate = 10;
    public int maxSpeed = 280;
    public int slideStep = 3;
    /**
     * slide is a signed drift amount: positive while steering left, negative while steering right.
     * It grows by slideStep up to index in magnitude; with the defaults 3 and 21 it reaches
     * exactly 21 after seven frames.
     */
    public int slide, index = 21;
    public int speedTier;
    /**
     * Countdown before each braking step. It is reset to 1 after every step, so with this default,
     * braking applies every frame.
     */
    public int brakeDelay = 1;
    /**
     * At full slide, steerOffset moves by 2 / steerDivisor per frame. A divisor of 2 gives 1, and
     * any divisor above 2 gives 0 by integer division.
     */
    public int steerDivisor = 1;
    public int steerOffset;
    /**
     * driftState is 0 with no drift, 1 for a negative slide and 2 for a positive one; render adds
     * driftState * 24 to the sprite frame. intensity is extra acceleration, set to 20 while the
     * handbrake is held with no slide.
     */
    public int driftState, intensity;
    /**
     * Starts at 1 and rises each time the checkpoint count passes the number of checkpoints.
     */
    public int lapCount = 1;
    public boolean finished = false;
    /**
     * Frame of the most recent lap crossing or flagged checkpoint crossing.
     */
    public int lastCheckTick = 0;
    /**
     * Array offset (always even) of the last waypoint gate crossed. The constructor starts it at
     * the last pair, so crossing gate 0 first counts as a forward wrap.
     */
    public int waypointIndex = 0;
    public boolean steerLeft, steerRight;
    public boolean accelerating, braking, handbrake;

    /**
     * multiplier bounds how many pixels per frame the screen offsets move, and shift is the 10-bit
     * fixed-point scale. limit caps verticalOffset in both directions, while lateralOffset uses 32
     * directly.
     */
    private static final int multiplier = 5;
    private static final int shift = 10;
    private static final int limit = 37;

    private RaceState game;
    private GameView track;
    /**
     * Ring buffers of {worldX - tileSize, worldY - tileSize, time} entries, written by render.
     * Entries younger than 420 time units are drawn.
     */
    public long[][] ghostTrail = new long[10][3];
    public long[][] skidMarks = new long[5][3];

    /**
     * Cycles through 0..9 on each render call. During recovery the kart is drawn only in phases 6
     * to 9, which makes it blink.
     */
    public int blinkPhase;
    /**
     * Results of findCornerPieces, recorded when a hazard or spin begins. placeOnPiece reads them
     * to choose the respawn piece.
     */
    private int[] cornerPieces;
    /**
     * Screen anchor of the kart. x and y are this anchor minus the lateral and vertical offsets,
     * and the world position is x + cameraX, y + cameraY.
     */
    public int startX, startY;
    public int x, y;
    public int lateralOffset = 0;
    public int verticalOffset = 0;
    /**
     * Spin animation row, chosen by heading quadrant in beginSpinOut.
     */
    private int spriteDirection;

    private boolean spunThisLap = false;

    /**
     * Baseline for place-gain achievements. computePlace can return at most racerCount + 1, so the
     * baseline is last place.
     */
    private int startPlace;

    /**
     * x and y are screen coordinates and become the anchor startX, startY. heading is in degrees,
     * with 0 pointing right and 90 up the screen.
     */
    public Kart(int x, int y, int heading, GameView track, RaceState game) {
        this.x = this.startX = x;
        this.y = this.startY = y;
        this.heading = heading;
        this.track = track;
        this.game = game;
        this.startPlace = RaceState.racerCount + 1;
        this.waypointIndex = GameView.waypoints.length - 2;
    }

    /**
     * Clears the static achievement flags, which affects every kart. It also resets this kart's
     * spin flag and baseline place.
     */
    public final void resetState() {
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = false;
            achievementsShown[i] = false;
        }
        spunThisLap = false;
        startPlace = RaceState.racerCount + 1;
    }

    /**
     * Moves the world under the kart by shifting the camera, leaving x and y alone. The screen
     * offsets drift toward the side opposite the travel direction (up to 32 horizontally, limit
     * vertically) so more track shows ahead. The same amount is added to the camera step in fixed
     * point, so the kart's world position advances by about speed / 20 along the heading. On
     * diagonal headings the offsets decay back to zero. Callers must re-derive x and y from the
     * offsets afterwards.
     */
    private void applyPhysics() {
        int dx3 = 0;
        int dy3 = 0;
        // Snaps the heading down to a multiple of 15 degrees, the step between the 24 sprite
        // frames, so motion matches the drawn direction. For example, 52 becomes 45.
        int n3 = heading - heading % 15;
        // Headings within 45 degrees of 0 push lateralOffset up toward 32, which moves the kart
        // left on screen while it drives right. The exact boundary values 45 and 315 fall to the
        // diagonal branches below.
        if (heading > 315 || heading < 45) {
            if (lateralOffset < 32) {
                if ((lateralOffset += multiplier * TrigTable.cos(n3) >> shift) > 32) {
                    lateralOffset = 32;
                }
                dx3 += multiplier * TrigTable.cos(n3);
            }
        } else if (heading > 135 && heading < 225) {
            if (lateralOffset > -32) {
                if ((lateralOffset += multiplier * TrigTable.cos(n3) >> shift) < -32) {
                    lateralOffset = -32;
                }
                dx3 += multiplier * TrigTable.cos(n3);
            }
        } else if ((heading >= 270 && heading <= 315) || (heading <= 90 && heading >= 45)) {
            if (lateralOffset > 0) {
                if ((lateralOffset -= multiplier * TrigTable.cos(n3) >> shift) < 0) {
                    lateralOffset = 0;
                }
                dx3 -= multiplier * TrigTable.cos(n3);
            } else if (lateralOffset < 0) {
                if ((lateralOffset += multiplier * TrigTable.cos(n3) >> shift) > 0) {
                    lateralOffset = 0;
                }
                dx3 += multiplier * TrigTable.cos(n3);
            }
        } else if ((heading >= 90 && heading <= 135) || (heading <= 270 && heading >= 225)) {
            if (lateralOffset < 0) {
                if ((lateralOffset -= multiplier * TrigTable.cos(n3) >> shift) > 0) {
                    lateralOffset = 0;
                }
                dx3 -= multiplier * TrigTable.cos(n3);
            } else if (lateralOffset > 0) {
                if ((lateralOffset += multiplier * TrigTable.cos(n3) >> shift) < 0) {
                    lateralOffset = 0;
                }
                dx3 += multiplier * TrigTable.cos(n3);
            }
        }
        // Vertical counterpart using -sin, because screen y grows downward. Heading 270 (down)
        // raises verticalOffset toward limit, which lifts the kart on screen.
        if (heading > 225 && heading < 315) {
            if (verticalOffset < limit) {
                if ((verticalOffset += -(multiplier * TrigTable.sin(n3) >> shift)) > limit) {
                    verticalOffset = limit;
                }
                dy3 += -(multiplier * TrigTable.sin(n3));
            }
        } else if (heading > 45 && heading < 135) {
            if (verticalOffset > -limit) {
                if ((verticalOffset += -(multiplier * TrigTable.sin(n3) >> shift)) < -limit) {
                    verticalOffset = -limit;
                }
                dy3 += -(multiplier * TrigTable.sin(n3));
            }
        } else if ((heading >= 180 && heading <= 225) || (heading <= 360 && heading >= 315)) {
            if (verticalOffset > 0) {
                if ((verticalOffset -= -(multiplier * TrigTable.sin(n3) >> shift)) < 0) {
                    verticalOffset = 0;
                }
                dy3 -= -(multiplier * TrigTable.sin(n3));
            } else if (verticalOffset < 0) {
                if ((verticalOffset += -(multiplier * TrigTable.sin(n3) >> shift)) > 0) {
                    verticalOffset = 0;
                }
                dy3 += -(multiplier * TrigTable.sin(n3));
            }
        } else if ((heading >= 0 && heading <= 45) || (heading <= 180 && heading >= 135)) {
            if (verticalOffset < 0) {
                if ((verticalOffset -= -(multiplier * TrigTable.sin(n3) >> shift)) > 0) {
                    verticalOffset = 0;
                }
                dy3 -= -(multiplier * TrigTable.sin(n3));
            } else if (verticalOffset > 0) {
                if ((verticalOffset += -(multiplier * TrigTable.sin(n3) >> shift)) < 0) {
                    verticalOffset = 0;
                }
                dy3 += -(multiplier * TrigTable.sin(n3));
            }
        }
        // movement along the heading in fixed point (10 fractional bits)
        int dx = dx3 + speed / 20 * TrigTable.cos(n3);
        // Example, taking cos(0) as 1024 (the scale the >> 10 shifts imply): speed 280 at heading
        // 0 gives 14 * 1024, so the camera advances 14 pixels. While lateralOffset is still
        // growing, the extra 5 * 1024 makes it 19.
        int dy = dy3 + -(speed / 20 * TrigTable.sin(n3));
        // Each camera field is converted to fixed point, stepped and shifted back, so any fraction
        // below a pixel is dropped every frame. scrollX and scrollY get the same step to track the
        // position within the current tile.
        GameView.cameraX = (short) ((GameView.cameraX << shift) + dx >> shift);
        GameView.scrollX = (short) ((GameView.scrollX << shift) + dx >> shift);
        GameView.cameraY = (short) ((GameView.cameraY << shift) + dy >> shift);
        GameView.scrollY = (short) ((GameView.scrollY << shift) + dy >> shift);
        // The camera may not go above the map. The overshoot moves into verticalOffset so the kart
        // keeps its world position and moves on screen instead. The tile and sub-tile scroll state
        // is reset to the top.
        if (GameView.cameraY < 0) {
            verticalOffset -= GameView.cameraY;
            if (verticalOffset > GameView.cameraY + limit) {
                verticalOffset = GameView.cameraY + limit;
            }
            GameView.cameraY = 0;
            GameView.scrollOffsetY = 0;
            GameView.scrollY = 0;
        }
        // The same handling for the left map edge, with 32 in place of limit.
        if (GameView.cameraX < 0) {
            lateralOffset -= GameView.cameraX;
            if (lateralOffset > GameView.cameraX + 32) {
                lateralOffset = GameView.cameraX + 32;
            }
            GameView.cameraX = 0;
            GameView.scrollOffsetX = 0;
            GameView.scrollX = 0;
        }
        // scrollX and scrollY must end in 0..tileSize-1. Each whole tile crossed redraws one row
        // or column of scrollBuffer. These are loops because a single step may cross more than one
        // tile.
        Graphics g = GameView.scrollBuffer.getGraphics();
        if (GameView.scrollY < 0) {
            for (; GameView.scrollY < 0; GameView.scrollY += GameView.tileSize) {
                GameView.scrollUp(g);
            }
        } else if (GameView.scrollY >= GameView.tileSize) {
            for (; GameView.scrollY >= GameView.tileSize; GameView.scrollY -= GameView.tileSize) {
                GameView.scrollDown(g);
            }
        }
        if (GameView.scrollX < 0) {
            for (; GameView.scrollX < 0; GameView.scrollX += GameView.tileSize) {
                GameView.scrollLeft(g);
            }
            // After the left loop, scrollX is already in range, so this return only skips a
            // right-scroll check that could not fire.
            return;
        }
        if (GameView.scrollX >= GameView.tileSize) {
            for (; GameView.scrollX >= GameView.tileSize; GameView.scrollX -= GameView.tileSize) {
                GameView.scrollRight(g);
            }
        }
    }

    /**
     * Returns the kart's rectangle corners in screen coordinates: bgTileHeight long along the
     * heading and bgTileWidth across, centred on (x, y). Corners 0 and 1 are the rear pair, 2 and
     * 3 the front pair. At heading 0 they are (x-H/2, y-W/2), (x-H/2, y+W/2), (x+H/2, y-W/2) and
     * (x+H/2, y+W/2). Callers add the camera to get world coordinates.
     */
    private int[][] getCornerPoints() {
        int[][] corners = new int[4][2];
        int normalAngle;

        // The angle perpendicular to the heading, folded into 0..359. For example, heading 0 gives
        // 90 and heading 120 gives 330.
        if ((normalAngle = 90 - this.heading) >= 360) normalAngle -= 360;
        else if (normalAngle < 0) normalAngle += 360;
        corners[0][0] = this.x - (TrigTable.cos(this.heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.cos(normalAngle) >> 10);
        corners[0][1] = this.y + (TrigTable.sin(this.heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.sin(normalAngle) >> 10);
        corners[1][0] = this.x - (TrigTable.cos(this.heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.cos(normalAngle) >> 10);
        corners[1][1] = this.y + (TrigTable.sin(this.heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.sin(normalAngle) >> 10);
        corners[2][0] = this.x + (TrigTable.cos(this.heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.cos(normalAngle) >> 10);
        corners[2][1] = this.y - (TrigTable.sin(this.heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.sin(normalAngle) >> 10);
        corners[3][0] = this.x + (TrigTable.cos(this.heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.cos(normalAngle) >> 10);
        corners[3][1] = this.y - (TrigTable.sin(this.heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.sin(normalAngle) >> 10);

        return corners;
    }

    /**
     * One frame of player driving. The order matters: curb penalty, steering and slide, drift
     * drag, speed by mode, heading turn, waypoint gates, staggered collision and place checks,
     * camera movement, and finally the checkpoint test on the new position. Costlier checks are
     * spread across frames: curb on frameCount % 5 == 0, collisions on 1 and places on 3.
     */
    public final void update() {
        boolean bl;
        bl = false;
        // Because of the short-circuit, updateCurbState runs only on every 5th frame, so its
        // timers are checked at that rate. While on a curb a moving kart loses 2 per check, but
        // not below a third of its top speed; for example, maxSpeed 280 floors at 93.
        if (RaceState.frameCount % 5 == 0 && this.updateCurbState()) {
            bl = true;
            if (this.speed != 0) {
                this.speed -= 2;
                if (this.mode == 0) {
                    if (this.speed < this.maxSpeed / 3) {
                        this.speed = this.maxSpeed / 3;
                    }
                } else if (this.mode == 1) {
                    if (this.speed < speedThresholds[this.speedTier] / 3) {
                        this.speed = speedThresholds[this.speedTier] / 3;
                    }
                }
            }
        }

        if (this.speed != 0 && !this.spinningOut) {
            // Holding the handbrake with no slide and no braking gives a boost: intensity 20 is
            // added to the acceleration below.
            if (this.handbrake && this.slide == 0 && !this.braking && !bl) {
                this.driftState = 0;
                this.intensity = 20;
            } else {
                if (this.driftState == 0) {
                    this.driftState = 0;
                    this.intensity = 0;
                }

                // Steering left builds a positive slide by slideStep until it reaches index; at
                // full slide, steerOffset creeps toward -6. Steering left from a negative slide
                // first unwinds it, passing through 0.
                if (this.steerLeft) {
                    if (this.slide >= 0 && Math.abs(this.slide) < this.index) {
                        if ((this.slide += this.slideStep) > this.index - 1) {
                            this.driftState = 2;
                        } else {
                            this.driftState = 2;
                        }
                    } else if (this.slide < 0) {
                        if (Math.abs(this.slide += this.slideStep) > this.index - 1) {
                            if (this.slide > 0) {
                                this.driftState = 2;
                            } else {
                                this.driftState = 1;
                            }
                        } else {
                            if (this.slide == 0) {
                                this.driftState = 0;
                            } else {
                                if (this.slide > 0) {
                                    this.driftState = 2;
                                } else {
                                    this.driftState = 1;
                                }
                            }
                        }
                    } else if (Math.abs(this.slide) == this.index && Math.abs(this.steerOffset) < 6) {
                        steerOffset -= 2 / steerDivisor;
                    }
                } else if (this.steerRight) {
                    if (this.slide <= 0 && Math.abs(this.slide) < this.index) {
                        if (Math.abs(this.slide -= this.slideStep) > this.index - 1) {
                            this.driftState = 1;
                        } else {
                            this.driftState = 1;
                        }
                    } else if (this.slide > 0) {
                        if (Math.abs(this.slide -= this.slideStep) > this.index - 1) {
                            if (this.slide > 0) {
                                this.driftState = 2;
                            } else {
                                this.driftState = 1;
                            }
                        } else {
                            if (this.slide == 0) {
                                this.driftState = 0;
                            } else {
                                if (this.slide > 0) {
                                    this.driftState = 2;
                                } else {
                                    this.driftState = 1;
                                }
                            }
                        }
                    } else if (Math.abs(this.slide) == this.index && Math.abs(this.steerOffset) < 6) {
                        steerOffset += 2 / steerDivisor;
                    }
                } else {
                    if (this.slide > 0) {
                        if (Math.abs(this.slide) > this.slideStep) {
                            this.slide -= this.slideStep;
                            this.driftState = 2;
                        } else {
                            this.slide = 0;
                            this.driftState = 0;
                        }
                    } else if (this.slide < 0) {
                        if (Math.abs(this.slide) > this.slideStep) {
                            this.slide += this.slideStep;
                            this.driftState = 1;
                        } else {
                            this.slide = 0;
                            this.driftState = 0;
                        }
                    }

                    this.steerOffset = 0;
                }

                // A slide under 6 in magnitude never counts as drifting, so the first step of 3
                // shows no drift frame.
                if (this.slide < 6 && this.slide > -6) {
                    this.driftState = 0;
                }
            }
        }

        // Drifting costs a sixtieth of the speed each frame; at 280 that is 4.
        if (this.driftState == 2 || this.driftState == 1) {
            this.speed -= this.speed / 60;
        }

        if (this.mode == 0) {
            if (this.firstFrame) this.firstFrame = false;

            // Acceleration is withheld on curbs and while steering. Gains taper with the share of
            // maxSpeed. With 280 and baseAccel 7: up to 168 adds 7 plus intensity; up to 224 adds
            // 2 plus intensity, or 1 with the handbrake; up to 252 adds 1 unless the handbrake is
            // held; up to 280 adds 1 every other frame. Beyond 280 it still creeps up by 1 every
            // 5th frame.
            if (this.accelerating && !bl && !this.steerLeft && !this.steerRight) {
                if (this.speed > this.maxSpeed) {
                    if (RaceState.frameCount % 5 == 0) speed += 1;
                } else if (this.speed > 9 * this.maxSpeed / 10) {
                    if (RaceState.frameCount % 2 == 0) speed += 1;
                } else if (this.speed > 8 * this.maxSpeed / 10) {
                    if (!this.handbrake) speed += 1;
                } else if (this.speed > 6 * this.maxSpeed / 10) {
                    if (this.handbrake) {
                        speed += 1;
                    } else {
                        speed += this.baseAccel / 3 + this.intensity;
                    }
                } else {
                    speed += this.baseAccel + this.intensity;
                }
            } else if (this.braking) {
                this.brakeDelay -= 1;
                if (this.brakeDelay == 0) {
                    speed -= this.brakeRate;
                    if (speed < 60) speed = 60;
                    this.brakeDelay = 1;
                }
            }

        } else {
            // Below the tier target: without the handbrake it adds baseAccel up to 80% of the
            // target, 1 per frame up to 90%, then 1 every other frame. With the handbrake, or
            // below half the target at tier 2 and up, it adds 1. Above the target, or at tier 0,
            // it adds 1 every 5th frame.
            if (this.speedTier != 0 && speed <= speedThresholds[this.speedTier]) {
                if (this.speedTier <= 1 || speed >= speedThresholds[this.speedTier] / 2) {
                    if (!this.handbrake && speed > 9 * speedThresholds[this.speedTier] / 10) {
                        if (RaceState.frameCount % 2 == 0) speed += 1;
                    } else if ((this.handbrake || speed <= 8 * speedThresholds[this.speedTier] / 10) && !this.handbrake) {
                        speed += this.baseAccel;
                    } else {
                        speed += 1;
                    }
                } else {
                    speed += 1;
                }
            } else if (RaceState.frameCount % 5 == 0) {
                speed += 1;
            }

            // The handbrake boost applies only below 60% of maxSpeed, not 60% of the tier target.
            if (this.handbrake && speed < 6 * this.maxSpeed / 10) {
                speed += this.intensity;
            }

            // Speed well over the target sheds a tenth of the excess. For example, tier 3 (230)
            // with baseAccel 7 triggers from 233, and 260 drops by 3 to 257. At tier 0 the target
            // is 0, so speed falls by baseAccel each frame and is zeroed once below it, bringing
            // the kart to rest.
            if (this.speedTier != 0 && speed >= speedThresholds[this.speedTier] + this.baseAccel / 2) {
                speed -= (speed - speedThresholds[this.speedTier]) / 10;
            } else if (this.speedTier == 0 && speed >= speedThresholds[this.speedTier] + this.baseAccel / 2) {
                speed -= this.baseAccel;
            }

            if (speed < this.baseAccel) {
                speed = 0;
            }
        }

        // The heading turns only while the slide is not being counter-steered: a positive slide
        // turns unless steering right, a negative one unless steering left. Up to index / 2 the
        // turn is slide / 2 degrees; beyond that it is a fixed 6. For example, slide 9 turns 4 and
        // slide 21 turns 6.
        if (this.speed != 0 && this.slide != 0 && (this.slide < 0 || !this.steerRight) && (this.slide > 0 || !this.steerLeft)) {
            if (Math.abs(this.slide) <= index / 2) {
                heading += (this.slide / 2) * 1;
            } else {
                heading += (Math.abs(this.slide) / this.slide * 12 / 2) * 1;
            }
        }

        // Wrong-way tracking through waypoint gates. It is skipped while recovering or spinning
        // out.
        if (!this.recovering && !this.spinningOut) {
            for (int i = 0; i < GameView.waypoints.length; i += 2) {
                short px = GameView.waypoints[i];
                short py = GameView.waypoints[i + 1];
                // Only waypoints inside the 128 by 149 view, widened by spriteRange on every side,
                // are tested.
                if (px > GameView.cameraX - GameView.spriteRange && px < GameView.cameraX + 128 + GameView.spriteRange && py > GameView.cameraY - GameView.spriteRange && py < GameView.cameraY + 149 + GameView.spriteRange) {
                    int bAngle;

                    // bAngle is the direction of travel into this waypoint from the previous one.
                    // For the first waypoint it wraps to the last.
                    if (i == 0) {
                        bAngle = MathUtil.angleBetween(GameView.waypoints[GameView.waypoints.length - 2], GameView.waypoints[GameView.waypoints.length - 1], GameView.waypoints[i], GameView.waypoints[i + 1]);
                    } else {
                        bAngle = MathUtil.angleBetween(GameView.waypoints[i - 2], GameView.waypoints[i - 1], GameView.waypoints[i], GameView.waypoints[i + 1]);
                    }

                    if (bAngle < 0) bAngle += 360;

                    // Probe segment 50 pixels long along the heading, centred on the kart, in
                    // world coordinates less tileSize. cos(360 - h) and sin(360 - h) equal cos h
                    // and -sin h, which gives the screen-down y step.
                    int[] array = new int[4];
                    array[0] = this.x + GameView.cameraX - GameView.tileSize - (25 * TrigTable.cos(360 - this.heading) >> 10);
                    array[1] = this.y + GameView.cameraY - GameView.tileSize - (25 * TrigTable.sin(360 - this.heading) >> 10);
                    array[2] = this.x + GameView.cameraX - GameView.tileSize + (25 * TrigTable.cos(360 - this.heading) >> 10);
                    array[3] = this.y + GameView.cameraY - GameView.tileSize + (25 * TrigTable.sin(360 - this.heading) >> 10);

                    // Gate 240 pixels long through the waypoint, perpendicular to the step (cos b,
                    // -sin b); their dot product is zero.
                    int[] segPoints = { GameView.waypoints[i] - (120 * TrigTable.sin(bAngle) >> 10), GameView.waypoints[i + 1] - (120 * TrigTable.cos(bAngle) >> 10), GameView.waypoints[i] + (120 * TrigTable.sin(bAngle) >> 10), GameView.waypoints[i + 1] + (120 * TrigTable.cos(bAngle) >> 10) };

                    // Both segments are shifted into the same fixed point used by the other
                    // segment tests. Re-crossing the gate already recorded is ignored.
                    if (MathUtil.segmentsIntersect(array[0] << 10, array[1] << 10, array[2] << 10, array[3] << 10, segPoints[0] << 10, segPoints[1] << 10, segPoints[2] << 10, segPoints[3] << 10, null) && i != this.waypointIndex) {
                        // Reaching a higher gate is forward, except going from gate 0 back to the
                        // last. Reaching a lower gate is backward, except wrapping from the last
                        // gate to 0. For example, with offsets 0 to 14, 14 then 0 is forward and 0
                        // then 14 is backward.
                        if (i > this.waypointIndex) {
                            if (this.waypointIndex == 0 && i == GameView.waypoints.length - 2) {
                                this.wrongWaySince = RaceState.frameCount;
                            } else {
                                this.wrongWaySince = 0;
                            }
                        } else if (i < this.waypointIndex) {
                            if (this.waypointIndex == GameView.waypoints.length - 2 && i == 0) {
                                this.wrongWaySince = 0;
                            } else {
                                this.wrongWaySince = RaceState.frameCount;
                            }
                        }
                        this.waypointIndex = i;
                    }
                }
            }
        }

        if (RaceState.frameCount % 5 == 1) {
            this.checkCollisionsWithOthers();
        }

        if (RaceState.frameCount % 5 == 3) {
            this.place = this.computePlace();
        }

        // Every 20 frames, the places gained since the last sample are added to six stats
        // counters. Losing places adds nothing.
        if (RaceState.frameCount % 20 == 0) {
            if (this.place < this.prevPlace) {
                RaceState.stats[0] += this.prevPlace - this.place;
                RaceState.stats[1] += this.prevPlace - this.place;
                RaceState.stats[2] += this.prevPlace - this.place;
                RaceState.stats[4] += this.prevPlace - this.place;
                RaceState.stats[3] += this.prevPlace - this.place;
                RaceState.stats[5] += this.prevPlace - this.place;
            }

            this.prevPlace = this.place;
        }
        // A stopped kart skips applyPhysics, so the screen offsets and camera stay put.
        if (speed != 0) {
            this.applyPhysics();
            this.x = this.startX - this.lateralOffset;
            this.y = this.startY - this.verticalOffset;
        }

        // In screen mode 5, passing world y 4300 triggers a respawn. The corner pieces must be
        // captured first because placeOnPiece reads them.
        if (RaceState.screenMode == 5 && this.y + GameView.cameraY > 4300) {
            this.cornerPieces = this.findCornerPieces();
            this.beginRecovery();
        }

        // finished is true only for the frame in which the finishing crossing happens.
        this.finished = false;
        // The same probe as the gate test, shifted into fixed point here. It is tested against the
        // current checkpoint record {x1, y1, x2, y2, flag}.
        int[] array = new int[4];
        array[0] = this.x + GameView.cameraX - GameView.tileSize - (25 * TrigTable.cos(360 - this.heading) >> 10) << 10;
        array[1] = this.y + GameView.cameraY - GameView.tileSize - (25 * TrigTable.sin(360 - this.heading) >> 10) << 10;
        array[2] = this.x + GameView.cameraX - GameView.tileSize + (25 * TrigTable.cos(360 - this.heading) >> 10) << 10;
        array[3] = this.y + GameView.cameraY - GameView.tileSize + (25 * TrigTable.sin(360 - this.heading) >> 10) << 10;
        if (MathUtil.segmentsIntersect(array[0], array[1], array[2], array[3], GameView.segments[this.checkpointIndex] << 10, GameView.segments[this.checkpointIndex + 1] << 10, GameView.segments[this.checkpointIndex + 2] << 10, GameView.segments[this.checkpointIndex + 3] << 10, null)) {
            ++this.checkpointCount;
            // segments.length / 5 is the number of checkpoints, so a crossing beyond that starts a
            // new lap. With 4 checkpoints, crossings count 1 to 4; the fifth, at checkpoint 0
            // again, resets the count to 1 and raises lapCount.
            if (this.checkpointCount > GameView.segments.length / 5) {
                this.checkpointCount = 1;
                ++this.lapCount;
                if (RaceState.inChampionship) {
                    this.checkObtainedAchievements(true);
                }
                this.passedCheckpoint = true;
                this.lastCheckTick = RaceState.frameCount;
                // The race ends on this crossing when any of these holds: RaceState.player has
                // passed a non-zero maxLaps; elimination leaves the player last, or first with one
                // racer; or time attack has run out. rankings then gets -1 and the finishing frame
                // in the slot for this kart's place.
                if ((RaceState.maxLaps != 0 && RaceState.player.lapCount > RaceState.maxLaps) || (RaceState.eliminationMode && (RaceState.player.place == RaceState.racerCount + 1 || RaceState.player.place == 1 && RaceState.racerCount == 1)) || RaceState.timeAttack && RaceState.timeRemaining <= 0) {
                    this.finished = true;
                    int index;
                    RaceState.rankings[index = RaceState.rankSlot(this.place - 1)][0] = -1;
                    RaceState.rankings[index][1] = RaceState.frameCount;
                }
            } else if (GameView.segments[this.checkpointIndex + 4] == 1 && (this.checkpointCount != 1 || this.lapCount != 1)) {
                if (RaceState.inChampionship) {
                    this.checkObtainedAchievements(false);
                }
                this.passedCheckpoint = true;
                this.lastCheckTick = RaceState.frameCount;
            }
            // The last record ends at segments.length - 1, so the index wraps to 0 after it;
            // otherwise it steps forward one record of 5.
            if (this.checkpointIndex + 4 == GameView.segments.length - 1) {
                this.checkpointIndex = 0;
                return;
            }
            this.checkpointIndex += 5;
        }
    }

    /**
     * Updates the shared achievement flags after a flagged checkpoint (finishedLap false) or a
     * completed lap (true). Flags already held are first marked shown, before any new flag is set.
     */
    public final void checkObtainedAchievements(boolean finishedLap) {
        int n;
        int i;
        int j;
        final boolean bl = true;
        for (i = 0; i < achievements.length; ++i) {
            if (achievements[i]) {
                achievementsShown[i] = bl;
            }
        }
        // Places gained since startPlace: exactly 2 sets flag 0, and 3 to 5 set flag 1; a gain of
        // 1 or more than 5 sets neither. For example, with 5 racers the start is 6, so reaching
        // 3rd is a gain of 3.
        if (this.place < this.startPlace) {
            switch (this.startPlace - this.place) {
                case 2:
                    if (!achievements[0]) {
                        achievements[0] = bl;
                        break;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (!achievements[1]) {
                        achievements[1] = bl;
                    }
                    break;
            }
        }

        if (finishedLap) {
            // Flag 4 rewards a lap without a spin-out. A lap with a spin clears spunThisLap so the
            // next lap can qualify, but only while flag 4 is still unearned.
            if (!achievements[4]) {
                if (!this.spunThisLap) {
                    achievements[4] = bl;
                } else {
                    this.spunThisLap = false;
                }
            }
            // lapCount has already been raised, so 2 means the first lap has just ended. Leading
            // at that moment sets flag 2.
            if (this.lapCount == 2 && this.place == 1) {
                achievements[2] = bl;
            }
            // count opponents that are at least a lap behind
            j = 0;
            // For example, at lapCount 4 this counts racers on lap 2 or lower.
            i = 0;
            while (i < RaceState.racerCount) {
                n = j;
                if (RaceState.racers[i].lap <= this.lapCount - 2) {
                    n = j + 1;
                }
                ++i;
                j = n;
            }
            // Counts 1 to 5 map to flags 8 to 12. A higher count also sets the lower flags
            // together with their shown flags, so only the highest appears new. A count of 0 or
            // above 5 changes nothing.
            switch (j) {
                case 1:
                    if (!achievements[8]) {
                        achievements[8] = bl;
                        break;
                    }
                    break;
                case 2:
                    if (!achievements[9]) {
                        achievements[8] = bl;
                        achievementsShown[8] = bl;
                        achievements[9] = bl;
                        break;
                    }
                    break;
                case 3:
                    if (!achievements[10]) {
                        achievements[8] = bl;
                        achievementsShown[8] = bl;
                        achievements[9] = bl;
                        achievementsShown[9] = bl;
                        achievements[10] = bl;
                        break;
                    }
                    break;
                case 4:
                    if (!achievements[11]) {
                        achievements[8] = bl;
                        achievementsShown[8] = bl;
                        achievements[9] = bl;
                        achievementsShown[9] = bl;
                        achievements[10] = bl;
                        achievementsShown[10] = bl;
                        achievements[11] = bl;
                        break;
                    }
                    break;
                case 5:
                    if (!achievements[12]) {
                        achievements[8] = bl;
                        achievementsShown[8] = bl;
                        achievements[9] = bl;
                        achievementsShown[9] = bl;
                        achievements[10] = bl;
                        achievementsShown[10] = bl;
                        achievements[11] = bl;
                        achievementsShown[11] = bl;
                        achievements[12] = bl;
                        break;
                    }
                    break;
            }
            // Beyond maxLaps the race is over for this kart. Holding the handbrake sets flag 3.
            // The final place selects exactly one of flags 5, 6 and 7, or none below third. A win
            // also adds 1 to stats 11 to 16.
            if (this.lapCount > RaceState.maxLaps) {
                if (this.handbrake) {
                    achievements[3] = bl;
                }
                switch (this.place) {
                    case 1:
                        achievements[5] = bl;
                        achievements[6] = false;
                        achievements[7] = false;
                        ++RaceState.stats[11];
                        ++RaceState.stats[12];
                        ++RaceState.stats[13];
                        ++RaceState.stats[14];
                        ++RaceState.stats[15];
                        ++RaceState.stats[16];
                        break;
                    case 2:
                        achievements[5] = false;
                        achievements[6] = bl;
                        achievements[7] = false;
                        break;
                    case 3:
                        achievements[5] = false;
                        achievements[6] = false;
                        achievements[7] = bl;
                        break;
                    default:
                        achievements[5] = false;
                        achievements[6] = false;
                        achievements[7] = false;
                        break;
                }
            }
        }
    }

    /**
     * Moves with acceleration capped at maxSpeed, without braking, steering or checkpoint logic.
     * As in update, x and y are rebuilt from the offsets after applyPhysics.
     */
    public final void coast() {
        if (this.accelerating) {
            this.speed += this.baseAccel + this.intensity;
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
        }
        this.applyPhysics();
        this.x = this.startX - this.lateralOffset;
        this.y = this.startY - this.verticalOffset;
    }

    /**
     * A lighter drive step: accelerate to maxSpeed or brake down to 0 (not the 60 floor in
     * update), move, then advance checkpointIndex on a crossing without counting checkpoints or
     * laps.
     */
    public final void driveAlongTrack() {
        if (this.accelerating) {
            this.speed += this.baseAccel + this.intensity;
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }

        } else if (this.braking) {
            --this.brakeDelay;
            if (this.brakeDelay == 0) {
                this.speed -= this.brakeRate;
                if (this.speed < 0) {
                    this.speed = 0;
                }
                this.brakeDelay = 1;
            }
        }
        this.applyPhysics();
        this.x = this.startX - this.lateralOffset;
        this.y = this.startY - this.verticalOffset;


        // Probe from 50 pixels behind to 14 pixels ahead along the heading, in world coordinates
        // without the tileSize offset that update subtracts.
        int[] array = new int[4];
        array[0] = (this.x + GameView.cameraX - (50 * TrigTable.cos(360 - this.heading) >> 10)) << 10;
        array[1] = (this.y + GameView.cameraY - (50 * TrigTable.sin(360 - this.heading) >> 10)) << 10;
        array[2] = (this.x + GameView.cameraX + (14 * TrigTable.cos(360 - this.heading) >> 10)) << 10;
        array[3] = (this.y + GameView.cameraY + (14 * TrigTable.sin(360 - this.heading) >> 10)) << 10;
        if (MathUtil.segmentsIntersect(array[0], array[1], array[2], array[3], GameView.segments[this.checkpointIndex] << 10, GameView.segments[this.checkpointIndex + 1] << 10, GameView.segments[this.checkpointIndex + 2] << 10, GameView.segments[this.checkpointIndex + 3] << 10, null)) {
            this.checkpointIndex += 5;
            // Wraps on stepping past the last record, the same point update reaches through its
            // length - 1 test.
            if (this.checkpointIndex == GameView.segments.length) {
                this.checkpointIndex = 0;
            }
        }
    }

    /**
     * Slows at twice brakeRate per step and stops at 0, whatever the input flags say.
     */
    public final void coastDown() {
        --this.brakeDelay;
        if (this.brakeDelay == 0) {
            this.speed -= this.brakeRate * 2;
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.brakeDelay = 1;
        }
        this.applyPhysics();
        this.x = this.startX - this.lateralOffset;
        this.y = this.startY - this.verticalOffset;
    }

    /**
     * Checks only the single tile under the kart's world position. The loop matches ids 4 and 5,
     * then each pair 16 higher, from 20 and 21 up to 148 and 149; the ranges below add the rest.
     */
    private boolean isOnCurb() {
        short tile = GameView.tileAt(this.x + GameView.cameraX, this.y + GameView.cameraY);
        for (int i = 4; i < 149; i += 16) {
            if (tile == i || tile == i + 1) {
                return true;
            }
        }
        if ((tile >= 74 && tile <= 79) || (tile >= 90 && tile <= 95) || (tile >= 161 && tile <= 164) || (tile >= 169 && tile <= 207) || (tile >= 212 && tile <= 223) || (tile >= 285 && tile <= 287)) {
            return true;
        }
        return false;
    }

    /**
     * Curb state machine, driven every 5th frame by update. First contact, when not spinning, arms
     * a 20-frame deadline, records the corner pieces and clears ghostTrail. Staying on the curb
     * past the deadline respawns the kart. After a respawn, once off the curb and past the
     * deadline, steering, recovering and spin flags are cleared. Leaving the curb otherwise
     * disarms the hazard. Returns whether the kart is on a curb now.
     */
    private boolean updateCurbState() {
        this.onCurb = this.isOnCurb();
        if (this.onCurb && !this.hazardActive && !this.spinningOut) {
            this.timer = RaceState.frameCount + 20;
            this.hazardActive = true;
            this.cornerPieces = this.findCornerPieces();
            this.ghostTrail = new long[10][3];
        } else if (this.onCurb && this.hazardActive) {
            if (this.timer <= RaceState.frameCount) {
                this.beginRecovery();
            }
        } else if (this.recovering) {
            // Requires strictly passing the deadline, unlike the <= test above.
            if (this.timer < RaceState.frameCount) {
                steerLeft = steerRight = false;
                this.recovering = false;
                this.spinningOut = false;
            }
        } else {
            this.timer = 0;
            this.hazardActive = false;
        }
        return this.onCurb;
    }

    /**
     * Respawns the kart and starts a 15-frame grace period. While recovering, render blinks the
     * kart and update skips the gate test.
     */
    private void beginRecovery() {
        this.placeOnPiece();
        this.recovering = true;
        this.timer = RaceState.frameCount + 15;
        this.hazardActive = false;
    }

    /**
     * Walks cornerPieces from last to first, so the kept values come from the lowest-numbered
     * corner that has a piece. If none has, the kart is left where it is. A record holds the type
     * at its start and its x and y at xIndex and yIndex. tileFlagsC and tileFlagsD give the type's
     * extent along x and y.
     */
    private void placeOnPiece() {
        short j = GameView.noValue;
        short k = GameView.noValue;
        short l = GameView.noValue;
        int[] array;
        int m = (array = this.cornerPieces).length - 1;
        while (m >= 0) {
            if (array[m] != GameView.noValue) {
                j = GameView.objectPositions[array[m]];
                k = GameView.objectPositions[array[m] + GameView.xIndex];
                l = GameView.objectPositions[array[m] + GameView.yIndex];
            }

            --m;
        }
        if (j != GameView.noValue) {
            this.speed = 0;
            this.accelerating = false;
            this.braking = false;
            if (this.mode == 1) {
                this.speedTier = 0;
            }
            // Places the kart at the middle of the 128 by 149 view (the integer halves 64 and 74),
            // with both offsets cleared.
            this.x = 64;
            this.y = 74;
            this.lateralOffset = 0;
            this.verticalOffset = 0;
            // The camera is set so that point lands inside the piece. Types 8, 10, 16 and 17 use a
            // quarter or three-quarter point of its extent on each axis; every other type uses its
            // centre.
            if (j == 8) {
                GameView.cameraX = (short) (k + 3 * GameView.tileFlagsC[j] / 4 - this.x);
                GameView.cameraY = (short) (l + 3 * GameView.tileFlagsD[j] / 4 - this.y);
            } else if (j == 10) {
                GameView.cameraX = (short) (k + GameView.tileFlagsC[j] / 4 - this.x);
                GameView.cameraY = (short) (l + 3 * GameView.tileFlagsD[j] / 4 - this.y);
            } else if (j == 16) {
                GameView.cameraX = (short) (k + 3 * GameView.tileFlagsC[j] / 4 - this.x);
                GameView.cameraY = (short) (l + GameView.tileFlagsD[j] / 4 - this.y);
            } else if (j == 17) {
                GameView.cameraX = (short) (k + GameView.tileFlagsC[j] / 4 - this.x);
                GameView.cameraY = (short) (l + GameView.tileFlagsD[j] / 4 - this.y);
            } else {
                GameView.cameraX = (short) (k + GameView.tileFlagsC[j] / 2 - this.x);
                GameView.cameraY = (short) (l + GameView.tileFlagsD[j] / 2 - this.y);
            }
            // The scroll tile index and sub-tile remainder are rebuilt from the new camera.
            // renderMap then redraws the view, since the jump is not made through the per-tile
            // scroll calls.
            GameView.scrollOffsetX = (short) (GameView.cameraX / GameView.tileSize);
            GameView.scrollOffsetY = (short) (GameView.cameraY / GameView.tileSize);
            GameView.scrollX = (short) (GameView.cameraX % GameView.tileSize);
            GameView.scrollY = (short) (GameView.cameraY % GameView.tileSize);
            // Faces the kart from the nearest waypoint toward the one after it.
            this.heading = this.headingToNextWaypoint();
            this.slide = 0;
            steerLeft = steerRight = false;
            this.driftState = 0;
            this.wrongWaySince = 0;
            GameView.renderMap();
        }
    }

    /**
     * Distance from getFrontPoint to the midpoint of the current checkpoint segment. computePlace
     * uses it to order karts within the same sector, smaller meaning closer.
     */
    public final long checkpointDistance() {
        final int[] frontPoint = this.getFrontPoint();
        return MathUtil.distance(frontPoint[0], frontPoint[1], (GameView.segments[this.checkpointIndex] + GameView.segments[this.checkpointIndex + 2]) / 2, (GameView.segments[this.checkpointIndex + 1] + GameView.segments[this.checkpointIndex + 3]) / 2);
    }

    /**
     * Place is 1 plus the number of racers ahead: more laps, or the same lap and a higher sector,
     * or the same sector and a shorter checkpoint distance. Equal distances do not count, so tied
     * karts share a place. For example, on equal laps, one racer in a later sector makes this kart
     * 2nd.
     */
    public final short computePlace() {
        short place = 1;
        for (int i = 0; i < RaceState.racerCount; ++i) {
            if (this.lapCount < RaceState.racers[i].lap) {
                ++place;
            } else if (this.lapCount == RaceState.racers[i].lap) {
                if (this.checkpointCount < RaceState.racers[i].sector) {
                    ++place;
                } else if (this.checkpointCount == RaceState.racers[i].sector && this.checkpointDistance() > RaceState.racers[i].checkpointDistance()) {
                    ++place;
                }
            }
        }

        return place;
    }

    /**
     * Picks a world-coordinate point from the corners by heading quadrant, averaging the x of one
     * corner pair with the y of another. At heading 0 or 90 this is the kart's centre; at 0,
     * corners 0 and 2 average to x and corners 0 and 1 to y. Every int heading falls into one
     * branch, so the -1 defaults are always replaced.
     */
    private int[] getFrontPoint() {
        int[][] corners = this.getCornerPoints();
        int[] point = new int[2];

        point[0] = -1;
        point[1] = -1;
        if (this.heading > 45 && this.heading <= 135) {
            point[0] = corners[2][0] + (corners[3][0] - corners[2][0]) / 2 + GameView.cameraX;
            point[1] = corners[2][1] + (corners[0][1] - corners[2][1]) / 2 + GameView.cameraY;
        } else if (this.heading > 135 && this.heading <= 225) {
            point[0] = corners[3][0] + (corners[1][0] - corners[3][0]) / 2 + GameView.cameraX;
            point[1] = corners[3][1] + (corners[2][1] - corners[3][1]) / 2 + GameView.cameraY;
        } else if (this.heading > 225 && this.heading <= 315) {
            point[0] = corners[1][0] + (corners[0][0] - corners[1][0]) / 2 + GameView.cameraX;
            point[1] = corners[1][1] + (corners[3][1] - corners[1][1]) / 2 + GameView.cameraY;
        } else if (this.heading > 315 || this.heading <= 45) {
            point[0] = corners[0][0] + (corners[2][0] - corners[0][0]) / 2 + GameView.cameraX;
            point[1] = corners[0][1] + (corners[1][1] - corners[0][1]) / 2 + GameView.cameraY;
        }

        return point;
    }

    /**
     * Finds the waypoint nearest the kart, taking the first unconditionally to seed the search and
     * keeping the earliest on ties. Returns the angle from it to the following waypoint, wrapping
     * from the last to the first.
     */
    private int headingToNextWaypoint() {
        int nearest = -1;
        final int[] frontPoint;
        final int frontX = (frontPoint = this.getFrontPoint())[0];
        final int frontY = frontPoint[1];
        long bestDistance = -1L;
        for (int i = 0; i < GameView.waypoints.length; i += 2) {
            final long distance;
            if ((distance = MathUtil.distance(frontX, frontY, GameView.waypoints[i], GameView.waypoints[i + 1])) < bestDistance || i == 0) {
                bestDistance = distance;
                nearest = i;
            }
        }
        int i;
        if (nearest == GameView.waypoints.length - 2) {
            i = 0;
        } else {
            i = nearest + 2;
        }
        return MathUtil.angleBetween(GameView.waypoints[nearest], GameView.waypoints[nearest + 1], GameView.waypoints[i], GameView.waypoints[i + 1]);
    }

    /**
     * One piece lookup per corner in world coordinates, kept in corner order, so placeOnPiece
     * prefers entry 0, a rear corner.
     */
    private int[] findCornerPieces() {
        final int[] array = new int[4];
        final int[][] corners = this.getCornerPoints();
        for (int i = 0; i < 4; ++i) {
            array[i] = pieceAt(corners[i][0] + GameView.cameraX, corners[i][1] + GameView.cameraY);
        }

        return array;
    }

    /**
     * Finds the piece under a world point in objectPositions, a flat array of records recordStride
     * long. It searches on x or y depending on scrollAxis. It then walks back over earlier records
     * whose span on that axis (start to start plus tileFlagsC or tileFlagsD) still covers the
     * coordinate. findIndex scans on from there using both coordinates.
     */
    private static int pieceAt(final int x, final int y) {
        int record;
        if (GameView.scrollAxis == 1) {
            record = RaceState.searchIndex(GameView.objectPositions, GameView.xIndex, GameView.recordStride, x);
            for (record -= GameView.recordStride; record > 0 && GameView.objectPositions[record + GameView.xIndex] <= x && GameView.tileFlagsC[GameView.objectPositions[record]] + GameView.objectPositions[record + GameView.xIndex] >= x; record -= GameView.recordStride) {
            }
            record += GameView.recordStride;
        } else {
            record = RaceState.searchIndex(GameView.objectPositions, GameView.yIndex, GameView.recordStride, y);
            for (record -= GameView.recordStride; record > 0 && GameView.objectPositions[record + GameView.yIndex] <= y && GameView.tileFlagsD[GameView.objectPositions[record]] + GameView.objectPositions[record + GameView.yIndex] >= y; record -= GameView.recordStride) {
            }
            record += GameView.recordStride;
        }
        return RaceState.findIndex(GameView.objectPositions, record, x, y);
    }

    /**
     * Builds each racer's rectangle with the same formula as getCornerPoints, but from the racer's
     * world position. The four edges of this kart are tested against the racer's four. On contact,
     * both are pushed 10 pixels apart along the line between them (at a unit scale of 1024); this
     * kart moves by shifting the camera.
     */
    private void checkCollisionsWithOthers() {
        final int[][] corners = this.getCornerPoints();
        for (int position = 0; position < RaceState.racerCount; ++position) {
            int index;
            if ((index = 90 - RaceState.racers[position].heading) >= 360) {
                index -= 360;
            } else if (index < 0) {
                index += 360;
            }
            final int ox0 = RaceState.racers[position].posX - (TrigTable.cos(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.cos(index) >> 10);
            final int oy0 = RaceState.racers[position].posY + (TrigTable.sin(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.sin(index) >> 10);
            final int ox1 = RaceState.racers[position].posX - (TrigTable.cos(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.cos(index) >> 10);
            final int oy1 = RaceState.racers[position].posY + (TrigTable.sin(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.sin(index) >> 10);
            final int ox2 = RaceState.racers[position].posX + (TrigTable.cos(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.cos(index) >> 10);
            final int oy2 = RaceState.racers[position].posY - (TrigTable.sin(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 - (GameView.bgTileWidth / 2 * TrigTable.sin(index) >> 10);
            final int ox3 = RaceState.racers[position].posX + (TrigTable.cos(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.cos(index) >> 10);
            final int oy3 = RaceState.racers[position].posY - (TrigTable.sin(RaceState.racers[position].heading) * GameView.bgTileHeight >> 10) / 2 + (GameView.bgTileWidth / 2 * TrigTable.sin(index) >> 10);
            // test every edge of this kart against every edge of the other racer
            if (MathUtil.segmentsIntersect(corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, ox0 << 10, oy0 << 10, ox1 << 10, oy1 << 10, null)
                    || MathUtil.segmentsIntersect(corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, ox1 << 10, oy1 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox0 << 10, oy0 << 10, null)
                    || MathUtil.segmentsIntersect(corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox0 << 10, oy0 << 10, ox1 << 10, oy1 << 10, null)
                    || MathUtil.segmentsIntersect(corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox1 << 10, oy1 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[1][0] + GameView.cameraX << 10, corners[1][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox0 << 10, oy0 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox0 << 10, oy0 << 10, ox1 << 10, oy1 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox1 << 10, oy1 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[3][0] + GameView.cameraX << 10, corners[3][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox0 << 10, oy0 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, ox0 << 10, oy0 << 10, ox1 << 10, oy1 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, ox1 << 10, oy1 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox3 << 10, oy3 << 10, null)
                    || MathUtil.segmentsIntersect(corners[2][0] + GameView.cameraX << 10, corners[2][1] + GameView.cameraY << 10, corners[0][0] + GameView.cameraX << 10, corners[0][1] + GameView.cameraY << 10, ox2 << 10, oy2 << 10, ox0 << 10, oy0 << 10, null)) {
                // a is the direction from this kart's centre to the racer's position.
                final int a = MathUtil.angleBetween(this.x + GameView.cameraX, this.y + GameView.cameraY, RaceState.racers[position].posX, RaceState.racers[position].posY);
                final Racer racer = RaceState.racers[position];
                racer.posX += TrigTable.cos(a) * 10 >> shift;
                racer.posY -= TrigTable.sin(a) * 10 >> shift;
                // push this kart the opposite way
                final int pushX = TrigTable.cos(180 + a) * 10;
                // A fixed-point push of 10 * 1024, applied like a camera step in applyPhysics.
                final int pushY = -TrigTable.sin(180 + a) * 10;
                GameView.cameraX = (short) ((GameView.cameraX << shift) + pushX >> shift);
                GameView.scrollX = (short) ((GameView.scrollX << shift) + pushX >> shift);
                GameView.cameraY = (short) ((GameView.cameraY << shift) + pushY >> shift);
                GameView.scrollY = (short) ((GameView.scrollY << shift) + pushY >> shift);
                // Only one tile step per axis is handled here, unlike the loops in applyPhysics.
                final Graphics graphics = GameView.scrollBuffer.getGraphics();
                if (GameView.scrollY < 0) {
                    GameView.scrollUp(graphics);
                    GameView.scrollY += GameView.tileSize;
                } else if (GameView.scrollY >= GameView.tileSize) {
                    GameView.scrollDown(graphics);
                    GameView.scrollY -= GameView.tileSize;
                }
                if (GameView.scrollX < 0) {
                    GameView.scrollLeft(graphics);
                    GameView.scrollX += GameView.tileSize;
                } else if (GameView.scrollX >= GameView.tileSize) {
                    GameView.scrollRight(graphics);
                    GameView.scrollX -= GameView.tileSize;
                }
                // A heading difference of 50 or more counts as a hard hit, except when one heading
                // is under 25 and the other over 335, which are close across 0. For example, 10
                // and 350 differ by 340 but count as aligned.
                if (Math.abs(this.heading - RaceState.racers[position].heading) >= 50 && (this.heading >= 25 || RaceState.racers[position].heading <= 335) && (this.heading <= 335 || RaceState.racers[position].heading >= 25)) {
                    // On a hard hit this kart spins out, and the racer keeps half its speed, at
                    // least 20. If this kart is already spinning, setting position to racerCount
                    // ends the loop.
                    if (!this.spinningOut) {
                        this.beginSpinOut();
                        RaceState.racers[position].speed = RaceState.racers[position].speed / 2;
                        if (RaceState.racers[position].speed < 20) {
                            RaceState.racers[position].speed = 20;
                        }
                    } else {
                        position = RaceState.racerCount;
                    }
                } else {
                    // On an aligned bump, a faster kart drops to 80% of a moving racer's speed,
                    // otherwise to 80% of its own. For example, 200 against 150 gives 120, and
                    // against a stopped racer 160. Mode 0 keeps at least 60 unless stopped.
                    if (this.speed > RaceState.racers[position].speed * 8 / 10 && RaceState.racers[position].speed != 0) {
                        this.speed = RaceState.racers[position].speed * 8 / 10;
                    } else {
                        this.speed = this.speed * 8 / 10;
                    }
                    if (this.mode == 0 && this.speed != 0 && this.speed < 60) {
                        this.speed = 60;
                    }
                }
            }
        }
    }

    /**
     * Starts a spin: the heading is folded once into 0..359, the spin row is chosen by quadrant,
     * input flags and slide are cleared, and the start time is stored for render. Corner pieces
     * are captured for the later respawn unless the curb check already took them.
     */
    private void beginSpinOut() {
        if (this.heading >= 360) {
            this.heading -= 360;
        } else if (this.heading < 0) {
            this.heading += 360;
        }
        if (this.heading > 45 && this.heading <= 135) {
            this.spriteDirection = 1;
        } else if (this.heading > 135 && this.heading <= 225) {
            this.spriteDirection = 0;
        } else if (this.heading > 225 && this.heading <= 315) {
            this.spriteDirection = 3;
        } else if (this.heading > 315 || this.heading <= 45) {
            this.spriteDirection = 2;
        }
        // The chained assignment clears steerLeft, steerRight, accelerating and braking. Its
        // result is false, so driftState becomes 0.
        this.driftState = (this.braking = (this.accelerating = (this.steerRight = (this.steerLeft = false)))) ? 1 : 0;
        this.slide = 0;
        this.spinningOut = true;
        if (!this.onCurb) {
            this.cornerPieces = this.findCornerPieces();
        }
        if (RaceState.inChampionship && !this.spunThisLap) {
            this.spunThisLap = true;
        }
        // Stored in the static field, so a spin by any kart restarts the shared timer.
        spinStartTime = RaceState.currentTime;
    }

    /**
     * Returns true only for negative values other than -1. For example, -2 gives true, while -1
     * and 0 give false.
     */
    public static boolean drawnAmongRacers(int n) {
        boolean bl = true;
        if (n != -1 && n < 0) {
            bl = true;
        } else {
            bl = false;
        }
        return bl;
    }

    /**
     * Entering mode 1 resets the tier, so the kart starts by chasing speedThresholds[0], which is
     * 0.
     */
    public final void setMode(final int mode) {
        this.mode = mode;
        if (this.mode == 1) {
            this.speedTier = 0;
        }
    }

    /**
     * Capped at 6, the last index of speedThresholds. It also clears firstFrame.
     */
    public final void raiseTier() {
        if (this.firstFrame) {
            this.firstFrame = false;
        }
        if (this.speedTier < 6) {
            ++this.speedTier;
        }
    }

    /**
     * Floored at 0.
     */
    public final void lowerTier() {
        if (this.speedTier > 0) {
            --this.speedTier;
        }
    }

    /**
     * Draws the kart and its effects, and also advances state. It ends a spin after 2300 time
     * units and respawns the kart, records ghost and skid positions, and steps blinkPhase. The
     * heading is folded once into 0..359 here.
     */
    public final void render(Graphics graphics) {
        int j = 0;

        if (heading >= 360) {
            heading -= 360;
        } else if (heading < 0) {
            heading += 360;
        }
        int divisor2;
        // The sprite frame is heading / 15, from 0 to 23. On an active hazard above tier 1, a
        // random jitter of up to 10 degrees shakes it. As long as randomRange stays within its
        // bounds, truncating division keeps the frame in 0..23: 345 + 10 gives 23, and 0 - 10
        // gives 0.
        if (this.hazardActive && speedTier > 1) {
            divisor2 = (heading - (heading % 15) + RandomUtil.randomRange(-10, 10)) / 15;
        } else {
            divisor2 = (heading - (heading % 15)) / 15;
        }

        // Clips drawing to the 128 by 149 view.
        graphics.setClip(0, 0, 128, 149);
        final int[][] corners = this.getCornerPoints();

        if (this.spinningOut && !this.recovering) {
            // For 2300 units the spin animation replaces the kart. After that the spin ends, and
            // the kart respawns unless the stage is cleared (screen mode 5) or the race is
            // finished (other modes).
            if (RaceState.currentTime < spinStartTime + 2300L) {
                GameView.sprites[0].drawAnimated(graphics, spriteDirection, RaceState.currentTime - spinStartTime, x, y, false);
            } else {
                this.spinningOut = false;
                if ((RaceState.screenMode == 5 && !RaceState.stageCleared) || (RaceState.screenMode != 5 && !this.finished)) {
                    this.beginRecovery();
                }
            }
        } else if (!this.recovering || (this.recovering && blinkPhase > 5)) {

            // Reached when not recovering, or while recovering only in blink phases 6 to 9. Ghost
            // entries hold world position less tileSize, so subtracting the camera and adding
            // tileSize back gives screen coordinates.
            for (int i = 0; i < this.ghostTrail.length; ++i) {
                if (RaceState.currentTime - this.ghostTrail[i][2] < 420L) {
                    GameView.sprites[0].drawAnimated(graphics, 4, RaceState.currentTime - this.ghostTrail[i][2], (int) (this.ghostTrail[i][0] - GameView.cameraX + GameView.tileSize), (int) (this.ghostTrail[i][1] - GameView.cameraY + GameView.tileSize), false);
                }
            }

            // Ghost positions are recorded only on odd frames, so of the 10 slots indexed by
            // frameCount % 10, only the odd ones are filled.
            if (this.hazardActive && speed > 40 && RaceState.frameCount % 2 == 1) {
                final int n3 = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4 + GameView.cameraX - GameView.tileSize;
                final int n4 = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4 + GameView.cameraY - GameView.tileSize;
                this.ghostTrail[RaceState.frameCount % 10][0] = n3;
                this.ghostTrail[RaceState.frameCount % 10][1] = n4;
                this.ghostTrail[RaceState.frameCount % 10][2] = RaceState.currentTime;
            }

            if (RaceState.skidMarksEnabled) {
                for (int k = 0; k < this.skidMarks.length; ++k) {
                    if (RaceState.currentTime - this.skidMarks[k][2] < 420L) {
                        GameView.sprites[0].drawAnimated(graphics, 5, RaceState.currentTime - this.skidMarks[k][2], (int) (this.skidMarks[k][0] - GameView.cameraX + GameView.tileSize), (int) (this.skidMarks[k][1] - GameView.cameraY + GameView.tileSize), false);
                    }
                }
                // Skid slots use frameCount % 5, and odd frames still reach all five residues: 1,
                // 3, 0, 2, 4.
                if (RaceState.frameCount % 2 == 1 && this.speed > 40) {
                    final int n5 = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4 + GameView.cameraX - GameView.tileSize;
                    final int n6 = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4 + GameView.cameraY - GameView.tileSize;
                    this.skidMarks[RaceState.frameCount % 5][0] = n5;
                    this.skidMarks[RaceState.frameCount % 5][1] = n6;
                    this.skidMarks[RaceState.frameCount % 5][2] = RaceState.currentTime;
                }
            }
            // Frames come in 24-frame blocks per driftState: 0 straight, 1 negative slide, 2
            // positive slide.
            GameView.sprites[0].drawFrame(graphics, divisor2 + this.driftState * 24, this.x, this.y);
            if (RaceState.screenMode == 0 || RaceState.screenMode == 1) {
                final int n7 = this.x;
                // In screen modes 0 and 1, a "1P" label is drawn in white (0xFFFFFF) above the
                // sprite, raised by bgTileHeight plus 5 plus the font height. It is clipped to a
                // 10-pixel-wide box starting 5 pixels left of x.
                j = this.y - GameView.bgTileHeight - 5 - GameView.fontHeightB;

                graphics.setClip(n7 - 5, j, 10, 5 + GameView.fontHeightB);
                graphics.setColor(16777215);
                GameView.fontText.drawString(graphics, "1P".toCharArray(), n7, j, GameView.anchorTopLeft);
            }
        }

        // Advanced on every call, including calls that draw nothing, so the blink keeps its
        // 10-call cycle.
        this.blinkPhase = (this.blinkPhase + 1) % 10;
    }
}
