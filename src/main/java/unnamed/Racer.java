/*
 * Drives one computer-controlled car. Each frame, update steers it along the waypoint lines stored
 * in GameView, yields to or overtakes cars it finds ahead, accelerates, moves it and counts gates,
 * laps and its race place; draw renders its sprite and skid marks. Cars interact through the
 * shared RaceState.racers array: findNearbyRacers stores indices into it for later frames, a
 * passing car sets yielding on the car it overtakes, resolveOverlaps pushes pairs of cars apart,
 * and an eliminated car removes itself. update spreads its heavier work over five frames using
 * RaceState.frameCount modulo 5. All maths is integer, with TrigTable results scaled by 1024, as
 * the shifts by 10 show.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Positions use track units with y growing downward, so moving along a heading adds cos to x and
 * subtracts sin from y. Headings are in degrees, and draw and the +360 corrections in update bring
 * them back into 0..359.
 */
public final class Racer {

    /**
     * Frames left before the next braking step once the car has finished; it counts down from 4 to
     * 0 and is then reset to 4.
     */
    public int brakeTimer;
    /**
     * Static, so every Racer shares it. Each constructor overwrites it, leaving the heading given
     * to the most recently built car, and finished cars all turn to it.
     */
    public static int gridHeading;
    /**
     * Even index into the flattened x,y arrays GameView.innerLine and outerLine; the point being
     * driven to sits at waypointIndex+2 and +3. The value -2 means the target is the first point
     * (indices 0 and 1) and the previous point is the last one.
     */
    public int waypointIndex;
    /**
     * Start of the next gate in GameView.segments, which stores five ints per gate, the first four
     * being the end points x0,y0,x1,y1; it steps by 5 and wraps to 0.
     */
    private int segmentIndex;
    /**
     * Starts at 1 and rises each time the car crosses the gate that follows its final sector.
     */
    public int lap;
    public boolean finished;
    /**
     * Gates crossed in the current lap. It is 0 only before the first gate and is reset to 1 on
     * each lap change, so with N gates it runs up to N before the lap rises.
     */
    public int sector;
    /**
     * Frame counts taken at each gate crossing, one row per lap (capped at row 10) and one column
     * per gate.
     */
    public int[][] sectorTimes;
    public int targetHeading;
    public int posX;
    public int posY;
    /**
     * Signed steering rate: heading moves by turnRate/2 degrees per frame, and positive values
     * raise the heading.
     */
    public int turnRate;
    public int heading;
    /**
     * Each frame moves the car speed/20 units, so speed is held in steps twenty times finer than
     * position.
     */
    public int speed;
    public int accel;
    public int maxSpeed;
    public int brakeForce;
    /**
     * turnStep is added to turnRate each frame until its magnitude reaches maxTurnRate; with 6 and
     * 18 full rate takes three frames.
     */
    public int turnStep;
    public int maxTurnRate;
    /**
     * Picks a block of 24 sprite frames in draw: 0 with no turn, 1 while turning left, 2 while
     * turning right.
     */
    public int turnDirection;
    /**
     * Fixed start-position number. Unlike the array index, it does not change when racers are
     * removed, so rankings, elimination and the overlap pairing rely on it.
     */
    public int slot;
    public int spriteVariant;
    /**
     * passing is true while the car follows outerLine to overtake; waitingToPass lets the pass end
     * at the next outer waypoint that is far enough away. yielding is set on a car by the car
     * overtaking it and makes it match the speed of a slower car in front.
     */
    public boolean passing;
    public boolean waitingToPass;
    public boolean yielding;
    /**
     * Indices into RaceState.racers from the last findNearbyRacers scan, -1 when none. A car ahead
     * that is itself passing becomes the side rival, and any other becomes the front rival; with
     * several matches, the last one in array order is kept.
     */
    public int sideRivalIndex;
    public int frontRivalIndex;
    /**
     * Holds up to racerCount-1 indices, because the scan skips this car; nearbyCount says how many
     * entries are valid.
     */
    public int[] nearbyIndices;
    public int nearbyCount;
    /**
     * Set for one frame when the car copies a slower car's speed; it blocks the normal speed
     * increase for that frame.
     */
    public boolean avoiding;
    /**
     * Ring of five skid marks, each {x, y, RaceState.currentTime when laid}; only draw writes and
     * reads it.
     */
    public long[][] skidMarks;
    public boolean turningRight;
    public boolean turningLeft;
    /**
     * Set true at the start of every update; acceleration also checks it.
     */
    public boolean moved;
    private GameView trackData;
    private RaceState raceState;
    /**
     * Race place from getPlace, refreshed every fifth frame; 1 is first, and the player is counted
     * too.
     */
    public short rank;
    /**
     * Direction of the current leg of the followed line, from the previous waypoint to the target;
     * it is used to lay the crossing gate across that leg.
     */
    public int aimHeading;

    /**
     * Sets fixed handling values (accel 10, brakeForce 20, turnStep 6, maxTurnRate 18), places the
     * car and aims it at the second inner-line point. maxSpeed is replaced at the end by 180, plus
     * 6 for each slot below 5, plus RandomUtil.randomRange(1,16), plus 4 per difficulty level. For
     * example, slot 0 at difficulty 2 with a roll of 10 gets 180+30+10+8 = 228.
     */
    public Racer(int startX, int startY, int heading, GameView trackData, RaceState raceState, int slot, int spriteVariant) {        this.brakeTimer = 4;
        this.waypointIndex = 0;
        this.segmentIndex = 0;
        this.lap = 1;
        this.finished = false;
        this.sector = 0;
        this.sectorTimes = null;
        this.targetHeading = 0;
        this.accel = 10;
        this.maxSpeed = 120;
        this.brakeForce = 20;
        this.turnStep = 6;
        this.maxTurnRate = 18;
        this.skidMarks = new long[5][3];
        this.posX = startX;
        this.posY = startY;
        this.targetHeading = heading;
        this.heading = heading;
        gridHeading = heading;
        this.trackData = trackData;
        this.raceState = raceState;
        this.slot = slot;
        this.spriteVariant = spriteVariant;
        // Rows 0..10 by lap and one column per gate; update clamps the row with Math.min(..., 10),
        // so later laps share row 10.
        this.sectorTimes = new int[11][GameView.segments.length / 5];
        this.targetHeading = MathUtil.angleBetween(this.posX,
                                                   this.posY,
                                                   GameView.innerLine[this.waypointIndex + 2],
                                                   GameView.innerLine[this.waypointIndex + 3]);
        // angleBetween can return a negative angle, and one addition of 360 maps it into the
        // heading range.
        if(this.targetHeading < 0)
        {
            this.targetHeading += 360;
        }
        // Sized from the racer count at construction. The scan never stores this car, so it writes
        // at most racerCount-1 entries.
        this.nearbyIndices = new int[RaceState.racerCount - 1];
        this.maxSpeed = 180 + (5 - slot) * 6 + RandomUtil.randomRange(1,16) + RaceState.difficulty*4;
    }

    /**
     * Counts how many cars are strictly ahead and adds one. A car is ahead if it has more laps, or
     * the same lap and more sectors, or the same lap and sector and a smaller checkpointDistance.
     * The player is checked first, so place is 1 or 2 before the racers loop. Comparing this car
     * with itself adds nothing because every test is strict, and cars tied on all three values
     * share a place.
     */
    public final short getPlace()
    {
        short place = 1;
        if(lap < RaceState.player.lapCount)
        {
            place = 2;
        }
        else
        {
            if(lap == RaceState.player.lapCount)
            {
                if(sector < RaceState.player.checkpointCount)
                {
                    place = 2;
                }
                else
                {
                    // A larger checkpointDistance means the car is farther from the next gate, and
                    // therefore behind.
                    if(sector == RaceState.player.checkpointCount && checkpointDistance() > RaceState.player.checkpointDistance())
                    {
                        place = 2;
                    }
                }
            }
        }
        // Example: this car on lap 2 sector 3 against a racer on lap 2 sector 4. The laps tie, the
        // sector is smaller, so place rises by one.
        for(int i = 0; i < RaceState.racerCount; i++)
        {
            if(lap < RaceState.racers[i].lap)
            {
                place++;
            }
            else
            {
                if(lap == RaceState.racers[i].lap)
                {
                    if(sector < RaceState.racers[i].sector)
                    {
                        place++;
                    }
                    else
                    {
                        if(sector == RaceState.racers[i].sector && checkpointDistance() > RaceState.racers[i].checkpointDistance())
                        {
                            place++;
                        }
                    }
                }
            }
        }
        return place;
    }

    /**
     * Builds this car's rectangle (length bgTileHeight-10, width bgTileWidth-5) centred on its
     * position, does the same for each later car, and tests all 16 edge pairs with
     * segmentsIntersect on coordinates shifted left by 10. On any crossing, both cars are shoved
     * 10 units apart along the line between their centres, and this car takes the other car's
     * speed, with a floor of 20; the other car's speed is left as it was.
     */
    private void resolveOverlaps()
    {
        int bottom_left_x = 0;
        int bottom_left_y = 0;
        int carAngle;
        // Taking cos and sin of 90-heading gives the sideways vector (sin heading, cos heading),
        // at right angles to the forward vector (cos heading, -sin heading); the corners are
        // offset along it by half the width.
        if((carAngle = 90 - heading) >= 360)
        {
            carAngle -= 360;
        }
        else if(carAngle < 0)
        {
            carAngle += 360;
        }
        int myLen = GameView.bgTileHeight - 10;
        int myWid = GameView.bgTileWidth - 5;
        // Corners 0 and 1 sit half a length behind the centre and 2 and 3 half a length ahead,
        // with 0 and 2 on one side and 1 and 3 on the other, so the edges are 0-1, 1-3, 3-2 and
        // 2-0.
        int x0 = (posX - (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y0 = (posY + (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x1 = (posX - (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y1 = (posY + (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x2 = (posX + (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y2 = (posY - (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x3 = (posX + (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y3 = (posY - (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        for (int other = 0; other < RaceState.racerCount; other++)
        {
            if(RaceState.racers[other].slot <= this.slot) // each pair once, by slot: an elimination moves the racers down the array
            {
                continue;
            }
            int otherAngle;
            if((otherAngle = 90 - RaceState.racers[other].heading) >= 360)
            {
                otherAngle -= 360;
            }
            else if(otherAngle < 0)
            {
                otherAngle += 360;
            }
            // The other car gets the same dimensions; only its position and heading differ.
            int x0_o = RaceState.racers[other].posX - (((myLen * TrigTable.cos(RaceState.racers[other].heading)) >> 10) / 2) - (((myWid / 2) * TrigTable.cos(otherAngle))>>10);
            int y0_o = RaceState.racers[other].posY + (((myLen * TrigTable.sin(RaceState.racers[other].heading)) >> 10) / 2) - (((myWid / 2) * TrigTable.sin(otherAngle))>>10);
            int x1_o = RaceState.racers[other].posX - (((myLen * TrigTable.cos(RaceState.racers[other].heading)) >> 10) / 2) + (((myWid / 2) * TrigTable.cos(otherAngle))>>10);
            int y1_o = RaceState.racers[other].posY + (((myLen * TrigTable.sin(RaceState.racers[other].heading)) >> 10) / 2) + (((myWid / 2) * TrigTable.sin(otherAngle))>>10);
            int x2_o = RaceState.racers[other].posX + (((myLen * TrigTable.cos(RaceState.racers[other].heading)) >> 10) / 2) - (((myWid / 2) * TrigTable.cos(otherAngle))>>10);
            int y2_o = RaceState.racers[other].posY - (((myLen * TrigTable.sin(RaceState.racers[other].heading)) >> 10) / 2) - (((myWid / 2) * TrigTable.sin(otherAngle))>>10);
            int x3_o = RaceState.racers[other].posX + (((myLen * TrigTable.cos(RaceState.racers[other].heading)) >> 10) / 2) + (((myWid / 2) * TrigTable.cos(otherAngle))>>10);
            int y3_o = RaceState.racers[other].posY - (((myLen * TrigTable.sin(RaceState.racers[other].heading)) >> 10) / 2) + (((myWid / 2) * TrigTable.sin(otherAngle))>>10);
            // Test every edge of this car against every edge of the other car
            if((!MathUtil.segmentsIntersect(x0<<10,y0<<10,x1<<10,y1<<10,x0_o<<10,y0_o<<10,x1_o<<10,y1_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x0<<10,y0<<10,x1<<10,y1<<10,x1_o<<10,y1_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x0<<10,y0<<10,x1<<10,y1<<10,x2_o<<10,y2_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x0<<10,y0<<10,x1<<10,y1<<10,x2_o<<10,y2_o<<10,x0_o<<10,y0_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x1<<10,y1<<10,x3<<10,y3<<10,x0_o<<10,y0_o<<10,x1_o<<10,y1_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x1<<10,y1<<10,x3<<10,y3<<10,x1_o<<10,y1_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x1<<10,y1<<10,x3<<10,y3<<10,x2_o<<10,y2_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x1<<10,y1<<10,x3<<10,y3<<10,x2_o<<10,y2_o<<10,x0_o<<10,y0_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x3<<10,y3<<10,x0_o<<10,y0_o<<10,x1_o<<10,y1_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x3<<10,y3<<10,x1_o<<10,y1_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x3<<10,y3<<10,x2_o<<10,y2_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x3<<10,y3<<10,x2_o<<10,y2_o<<10,x0_o<<10,y0_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x0<<10,y0<<10,x0_o<<10,y0_o<<10,x1_o<<10,y1_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x0<<10,y0<<10,x1_o<<10,y1_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x0<<10,y0<<10,x2_o<<10,y2_o<<10,x3_o<<10,y3_o<<10, null))
                &&(!MathUtil.segmentsIntersect(x2<<10,y2<<10,x0<<10,y0<<10,x2_o<<10,y2_o<<10,x0_o<<10,y0_o<<10, null)))
            {
                continue;
            }
            // Push both cars apart and match speeds
            int overlapAngle = MathUtil.angleBetween(posX,
                                                     posY,
                                                     RaceState.racers[other].posX,
                                                     RaceState.racers[other].posY);
            // Both pushes use the same angle: the other car moves 10 units along it, and this car
            // moves 10 units along it plus 180. y is subtracted because it grows downward. With
            // overlapAngle 0, the other car moves 10 to the right and this car 10 to the left.
            RaceState.racers[other].posX += (TrigTable.cos(overlapAngle) * 10L) >> 10;
            RaceState.racers[other].posY -= (TrigTable.sin(overlapAngle) * 10L) >> 10;
            posX += (TrigTable.cos(180 + overlapAngle) * 10L) >> 10;
            posY -= (TrigTable.sin(180 + overlapAngle) * 10L) >> 10;
            // The floor of 20 keeps speed/20 at least 1, so the car still moves a unit per frame
            // after a bump.
            speed = RaceState.racers[other].speed;
            if(speed < 20)
            {
                speed = 20;
            }
        }  

    }

    /**
     * Runs one frame for this car in a fixed order: finish check, terrain slowdown, steering
     * target, turning, speed, movement, waypoint advance, then gate, lap and elimination handling.
     * With tick = frameCount % 5, terrain runs on 0, the nearby scan on 1, the place on 2 and
     * overlap resolution on 3. Each therefore runs every fifth frame, and the values it sets stay
     * in use in between.
     */
    public final void update()
    {
        int tick = RaceState.frameCount % 5;
        // A maxLaps of 0 disables finishing. The block runs once per car, because finished then
        // stays true; the row comes from RaceState.rankSlot(rank-1) and records the slot and the
        // finishing frame.
        if(RaceState.maxLaps != 0 && lap > RaceState.maxLaps && !finished)
        {
            finished = true;
            int rankRow = RaceState.rankSlot(rank - 1);
            RaceState.rankings[rankRow][0] = slot;
            RaceState.rankings[rankRow][1] = RaceState.frameCount;
        }
        moved = true;
        avoiding = false;
        // Cuts speed by 40 but not below a third of maxSpeed. With maxSpeed 210, a car at 100
        // drops to 60 and is raised back to 70.
        if(tick == 0 && onRoughTerrain())
        {
            speed -= 40;
            if(speed < maxSpeed / 3 && !finished)
            {
                if(finished)
                {
                    speed = 0;
                }
                else
                {
                    speed = maxSpeed / 3;
                }
            }
        }
        if(tick == 1)
        {
            findNearbyRacers();
        }
        // nearbyCount comes from the last tick-1 scan, so between scans the car keeps reacting to
        // what that scan found.
        if(nearbyCount == 0)
        {
            // With nothing ahead, a car that is not passing follows the inner line. A passing car
            // keeps to the outer line and is marked waitingToPass, so the pass can end at a
            // waypoint.
            if(!passing)
            {
                targetHeading = MathUtil.angleBetween(posX, posY,
                                                      GameView.innerLine[waypointIndex + 2], GameView.innerLine[waypointIndex + 3]);
            }
            else
            {
                waitingToPass = true;
                targetHeading = MathUtil.angleBetween(posX, posY, GameView.outerLine[waypointIndex + 2],
                                                      GameView.outerLine[waypointIndex + 3]);
            }
        }
        else if(!passing)
        {
            // A slower front car makes this car start a pass, unless this car is yielding itself,
            // in which case it only matches that car's speed. A slower side car also caps this
            // car's speed. Starting a pass marks the front car as yielding and switches this car
            // to the outer line.
            if(frontRivalIndex != -1 && RaceState.racers[frontRivalIndex].speed < speed)
            {
                if(yielding)
                {
                    speed = RaceState.racers[frontRivalIndex].speed;
                    avoiding = true;
                }
                else if(sideRivalIndex != -1)
                {
                    if(RaceState.racers[sideRivalIndex].speed < speed)
                    {
                        speed = RaceState.racers[sideRivalIndex].speed;
                        avoiding = true;
                        passing = true;
                        RaceState.racers[frontRivalIndex].yielding = true;
                        int angleDiff;
                        // Angle between the directions to the next inner and outer points, folded
                        // so it never exceeds 180: 350 and 10 give 340, which folds to 20.
                        if((angleDiff = Math.abs(MathUtil.angleBetween(posX, posY,
                                                                       GameView.innerLine[waypointIndex + 2], GameView.innerLine[waypointIndex + 3])
                                                 - MathUtil.angleBetween(posX, posY,
                                                                         GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]))) > 180)
                        {
                            angleDiff = 360 - angleDiff;
                        }
                        // If the two directions are over 60 degrees apart, the car skips one
                        // waypoint and heads for the following outer point; reaching the end of
                        // the line wraps to -2, as in the normal advance.
                        if(angleDiff > 60)
                        {
                            waypointIndex += 2;
                            if(waypointIndex == GameView.innerLine.length - 2)
                            {
                                waypointIndex = -2;
                            }
                        }
                        targetHeading = MathUtil.angleBetween(posX, posY,
                                                              GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]);
                    }
                    else
                    {
                        passing = true;
                        RaceState.racers[frontRivalIndex].yielding = true;
                        int angleDiff;
                        if((angleDiff = Math.abs(MathUtil.angleBetween(posX, posY,
                                                                       GameView.innerLine[waypointIndex + 2], GameView.innerLine[waypointIndex + 3])
                                                 - MathUtil.angleBetween(posX, posY,
                                                                         GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]))) > 180)
                        {
                            angleDiff = 360 - angleDiff;
                        }
                        if(angleDiff > 60)
                        {
                            waypointIndex += 2;
                            if(waypointIndex == GameView.innerLine.length - 2)
                            {
                                waypointIndex = -2;
                            }
                        }
                        targetHeading = MathUtil.angleBetween(posX, posY,
                                                              GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]);
                    }
                }
                else
                {
                    passing = true;
                    RaceState.racers[frontRivalIndex].yielding = true;
                    int angleDiff;
                    if((angleDiff = Math.abs(MathUtil.angleBetween(posX, posY,
                                                                   GameView.innerLine[waypointIndex + 2], GameView.innerLine[waypointIndex + 3])
                                             - MathUtil.angleBetween(posX, posY,
                                                                     GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]))) > 180)
                    {
                        angleDiff = 360 - angleDiff;
                    }
                    if(angleDiff > 60)
                    {
                        waypointIndex += 2;
                        if(waypointIndex == GameView.innerLine.length - 2)
                        {
                            waypointIndex = -2;
                        }
                    }
                    targetHeading = MathUtil.angleBetween(posX, posY,
                                                          GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]);
                }
            }
            else
            {
                // No slower car ahead, so the car keeps following the inner line.
                targetHeading = MathUtil.angleBetween(posX, posY,
                                                      GameView.innerLine[waypointIndex + 2], GameView.innerLine[waypointIndex + 3]);
            }
        }
        else
        {
            // Already passing: the car matches a slower side car, or else marks waitingToPass when
            // the car ahead is faster. This branch needs nearbyCount > 0, and the scan records
            // every match as either side or front, so with no side rival frontRivalIndex is set
            // and the array read below is in range.
            if(sideRivalIndex != -1)
            {
                if(RaceState.racers[sideRivalIndex].speed < speed)
                {
                    speed = RaceState.racers[sideRivalIndex].speed;
                    avoiding = true;
                }
                else if(frontRivalIndex != -1)
                {
                    if(RaceState.racers[frontRivalIndex].speed > speed)
                    {
                        waitingToPass = true;
                    }
                    else
                    {
                        targetHeading = MathUtil.angleBetween(posX, posY,
                                                              GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]);
                    }
                }
                else
                {
                    waitingToPass = true;
                }
            }
            else if(RaceState.racers[frontRivalIndex].speed > speed)
            {
                waitingToPass = true;
            }
            // Whatever the checks above decided, a passing car always ends up aiming at the outer
            // line.
            targetHeading = MathUtil.angleBetween(posX, posY,
                                                  GameView.outerLine[waypointIndex + 2], GameView.outerLine[waypointIndex + 3]);
        }
        // Same single 360 correction as in the constructor.
        if(targetHeading < 0)
        {
            targetHeading += 360;
        }
        turningRight = false;
        turningLeft = false;
        // A finished car snaps straight to the shared gridHeading.
        if(finished)
        {
            heading = targetHeading = gridHeading;
        }
        // Picks the turn side from the heading one step ahead, heading + turnRate/2. When that and
        // the target lie in the same half (0..180 or above 180), a plain comparison decides;
        // otherwise the wrap at 360 decides. Example: heading 350, target 10, turnRate 0 lie in
        // different halves; the gap is 340 > 180 and the target is below 180, so the car turns
        // right. The heading goes 350, 353, 359, and the >345 test below then snaps it to 10.
        if(targetHeading != heading)
        {
            if((targetHeading <= 180 && (heading + (turnRate / 2) * 1) <= 180) || (targetHeading > 180 && (heading + (turnRate / 2) * 1) > 180))
            {
                if(targetHeading > heading + (turnRate / 2) * 1)
                {
                    turningRight = true;
                    turningLeft = false;
                }
                else if(targetHeading < heading + (turnRate / 2) * 1)
                {
                    turningRight = false;
                    turningLeft = true;
                }
                else
                {
                    turningRight = false;
                    turningLeft = false;
                    turnRate = 0;
                    turnDirection = 0;
                    heading = targetHeading;
                }
            }
            else
            {
                if ((Math.abs(targetHeading - heading) > 180 && targetHeading < 180) || (Math.abs(targetHeading - heading) < 180 && targetHeading > 180))
                {
                    turningRight = true;
                    turningLeft = false;
                }
                else
                {
                    turningRight = false;
                    turningLeft = true;
                }
                // Snaps when target and heading sit within half a turn step of each other across
                // 0/360; for example, heading 358, target 1 and turnRate 12 give 1 < 6 and 358 >
                // 354.
                if ((targetHeading < Math.abs((turnRate / 2) * 1) && heading > 360 - Math.abs((turnRate / 2) * 1))
                        || (targetHeading > 360 - Math.abs((turnRate / 2) * 1) && heading < Math.abs((turnRate / 2) * 1)))
                {
                    turningRight = false;
                    turningLeft = false;
                    turnRate = 0;
                    turnDirection = 0;
                    heading = targetHeading;
                }
            }
        }
        // turnRate builds up by turnStep until it reaches maxTurnRate (6, 12, 18 with the
        // defaults) and restarts from 0 when the turn side flips. turnDirection changes only while
        // more than 10 degrees remain, so the turning sprite holds for the last few degrees.
        if (turningRight)
        {
            if (Math.abs(turnRate) < maxTurnRate)
            {
                if (turnRate < 0)
                {
                    turnRate = 0;
                }
                turnRate += turnStep;
                if (Math.abs(targetHeading - heading) > 10)
                {
                    if (turnRate > maxTurnRate - 1)
                    {
                        turnDirection = 2;
                    }
                    else
                    {
                        turnDirection = 2;
                    }
                }
            } else if (turnRate < 0)
            {
                if (turnRate < 0)
                {
                    turnRate = 0;
                }
                turnRate += (turnStep * 3) / 2;
                if (Math.abs(targetHeading - heading) > 10)
                {
                    if (Math.abs(turnRate) > maxTurnRate - 1)
                    {
                        if (turnRate > 0)
                        {
                            turnDirection = 2;
                        }
                        else
                        {
                            turnDirection = 1;
                        }
                    }
                    else if (turnRate == 0)
                    {
                        turnDirection = 0;
                    }
                    else if (turnRate > 0)
                    {
                        turnDirection = 2;
                    }
                    else
                    {
                        turnDirection = 1;
                    }
                }
            }
        }
        else if (turningLeft)
        {
            // Mirror of the right turn, with negative rates and turnDirection 1.
            if (Math.abs(turnRate) < maxTurnRate)
            {
                if (turnRate > 0)
                {
                    turnRate = 0;
                }
                turnRate -= turnStep;
                if (Math.abs(targetHeading - heading) > 10)
                {
                    if (Math.abs(turnRate) > maxTurnRate - 1)
                    {
                        turnDirection = 1;
                    }
                    else
                    {
                        turnDirection = 1;
                    }
                }
            } else if (turnRate > 0)
            {
                if (turnRate > 0)
                {
                    turnRate = 0;
                }
                turnRate -= (turnStep * 3) / 2;
                if (Math.abs(targetHeading - heading) > 10)
                {
                    if (Math.abs(turnRate) > maxTurnRate - 1)
                    {
                        if (turnRate > 0)
                        {
                            turnDirection = 2;
                        }
                        else
                        {
                            turnDirection = 1;
                        }
                    }
                    else if (turnRate == 0)
                    {
                        turnDirection = 0;
                    }
                    else if (turnRate > 0)
                    {
                        turnDirection = 2;
                    }
                    else
                    {
                        turnDirection = 1;
                    }
                }
            }
        }
        else
        {
            // No turn is needed, so the car straightens its sprite and stops turning.
            turnRate = 0;
            turnDirection = 0;
        }
        // Moves the heading by turnRate/2 and snaps it to the target once the remaining gap is
        // smaller than that step, or over 345 (a small gap across 0/360). Example: with turnRate
        // 12, heading 100 and target 110, the gap of 10 is at least 6, so heading becomes 106; the
        // new gap of 4 is below 6, so it snaps to 110.
        if (turnRate != 0)
        {
            if ((Math.abs(heading - targetHeading) >= (Math.abs(turnRate) / 2) * 1 && Math.abs(heading - targetHeading) <= 345))
            {
                heading += (turnRate / 2) * 1;
                if (Math.abs(heading - targetHeading) < (Math.abs(turnRate) / 2) * 1 || Math.abs(heading - targetHeading) > 345)
                {
                    heading = targetHeading;
                    turningRight = false;
                    turningLeft = false;
                    turnRate = 0;
                    turnDirection = 0;
                }
            }
            else
            {
                heading = targetHeading;
                turningRight = false;
                turningLeft = false;
                turnRate = 0;
                turnDirection = 0;
            }
        }
        // Acceleration tapers: full accel below 60% of maxSpeed, accel/3 up to 80%, then 1 per
        // frame, and speed above maxSpeed is cut back to it. With maxSpeed 200: 100 becomes 110,
        // 130 becomes 133 and 170 becomes 171.
        if (moved && !avoiding && !finished)
        {
            if (speed > maxSpeed)
            {
                speed = maxSpeed;
            }
            else if (speed > maxSpeed * 8 / 10)
            {
                speed++;
            }
            else if (speed > maxSpeed * 6 / 10)
            {
                speed += accel / 3;
            }
            else
            {
                speed += accel;
            }
        }
        // After finishing, speed drops by brakeForce/2 = 10 every fourth frame and is zeroed at 20
        // or less; the acceleration above is skipped for finished cars.
        if (finished)
        {
            brakeTimer--;
            if (brakeTimer == 0)
            {
                speed -= brakeForce / 2;
                brakeTimer = 4;
            }
            if (speed <= 20)
            {
                speed = 0;
            }
        }
        // Moves speed/20 units along the heading, subtracting from y because it grows downward.
        // Speed 200 at heading 0 moves 10 units right, and any speed under 20 leaves the car where
        // it is.
        posX += (((speed / 20) * TrigTable.cos(heading)) >> 10);
        posY += -(((speed / 20) * TrigTable.sin(heading)) >> 10);
        // aimHeading follows the line the car currently uses; when waypointIndex is -2, the leg
        // starts at that line's last point.
        if(!this.passing)
        {
            if(this.waypointIndex < 0)
            {
                aimHeading = MathUtil.angleBetween(GameView.innerLine[GameView.innerLine.length - 2],
                                                   GameView.innerLine[GameView.innerLine.length - 1],
                                                   GameView.innerLine[waypointIndex + 2],
                                                   GameView.innerLine[waypointIndex + 3]);
            }
            else
            {
                aimHeading = MathUtil.angleBetween(GameView.innerLine[waypointIndex],
                                                   GameView.innerLine[waypointIndex + 1],
                                                   GameView.innerLine[waypointIndex + 2],
                                                   GameView.innerLine[waypointIndex + 3]);
            }
        }
        else if(this.waypointIndex < 0)
        {
            aimHeading = MathUtil.angleBetween(GameView.outerLine[GameView.outerLine.length - 2],
                                               GameView.outerLine[GameView.outerLine.length - 1],
                                               GameView.outerLine[waypointIndex + 2],
                                               GameView.outerLine[waypointIndex + 3]);
        }
        else
        {
            aimHeading = MathUtil.angleBetween(GameView.outerLine[waypointIndex],
                                               GameView.outerLine[waypointIndex + 1],
                                               GameView.outerLine[waypointIndex + 2],
                                               GameView.outerLine[waypointIndex + 3]);
        }
        if(aimHeading < 0)
        {
            aimHeading += 360;
        }
        // The waypoint advances when the car's tail segment, from 50 units behind it to its
        // position, crosses a 200-unit gate laid through the target point at right angles to
        // aimHeading. Because cos(360-heading) equals cos(heading) and sin(360-heading) equals
        // -sin(heading), the first point lies behind the car. All coordinates are shifted by 10
        // for segmentsIntersect.
        if(!passing)
        {
            if(MathUtil.segmentsIntersect(
                (posX - ((50 * (int)TrigTable.cos(360 - heading)) >> 10)) << 10,
                (posY - ((50 * (int)TrigTable.sin(360 - heading)) >> 10)) << 10,
                (posX) << 10,
                (posY - 0) << 10,
                (GameView.innerLine[waypointIndex + 2] - ((100 * TrigTable.sin(aimHeading)) >> 10)) << 10,
                (GameView.innerLine[waypointIndex + 3] - ((100 * TrigTable.cos(aimHeading)) >> 10)) << 10,
                (GameView.innerLine[waypointIndex + 2] + ((100 * TrigTable.sin(aimHeading)) >> 10)) << 10,
                (GameView.innerLine[waypointIndex + 3] + ((100 * TrigTable.cos(aimHeading)) >> 10)) << 10, null))
            {
                // Wraps when the target would move past the last pair. With a 20-int line,
                // waypointIndex 16 becomes 18, which equals length-2, so it is set to -2 and the
                // target becomes indices 0 and 1.
                waypointIndex += 2;
                if(waypointIndex == GameView.innerLine.length - 2)
                {
                    waypointIndex = -2;
                }
            }
        }
        else if(MathUtil.segmentsIntersect(
            (posX - ((50 * (int)TrigTable.cos(360 - heading)) >> 10)) << 10,
            (posY - ((50 * (int)TrigTable.sin(360 - heading)) >> 10)) << 10,
            (posX - 0) << 10,
            (posY - 0) << 10,
            (GameView.outerLine[waypointIndex + 2] - ((100 * TrigTable.sin(aimHeading)) >> 10)) << 10,
            (GameView.outerLine[waypointIndex + 3] - ((100 * TrigTable.cos(aimHeading)) >> 10)) << 10,
            (GameView.outerLine[waypointIndex + 2] + ((100 * TrigTable.sin(aimHeading)) >> 10)) << 10,
            (GameView.outerLine[waypointIndex + 3] + ((100 * TrigTable.cos(aimHeading)) >> 10)) << 10, null))
        {
            waypointIndex += 2;
            if(waypointIndex == GameView.outerLine.length - 2)
            {
                waypointIndex = -2;
            }
            // A pass ends only at a waypoint, once waitingToPass is set and the new target is more
            // than 200 units away on either axis. The car then returns to the inner line, and the
            // recorded front rival, if any, stops yielding.
            if(passing && waitingToPass
               && (Math.abs(GameView.outerLine[waypointIndex + 2] - posX) > 200
                   || Math.abs(GameView.outerLine[waypointIndex + 3] - posY) > 200))
            {
                passing = false;
                waitingToPass = false;
                avoiding = false;
                if(frontRivalIndex != -1)
                {
                    RaceState.racers[frontRivalIndex].yielding = false;
                }
            }
        }
        if (tick == 2)
        {
            rank = getPlace();
        }
        // Overlap handling runs after this frame's movement, so it acts on the new positions.
        if(tick == 3)
        {
            resolveOverlaps();
        }
        // The same tail segment is tested against the next gate in segments; each crossing drives
        // sector, lap and sectorTimes.
        if(MathUtil.segmentsIntersect(
            (posX - ((50 * (int)TrigTable.cos(360 - heading)) >> 10)) << 10,
            (posY - ((50 * (int)TrigTable.sin(360 - heading)) >> 10)) << 10,
            (posX - 0) << 10,
            (posY - 0) << 10,
            GameView.segments[this.segmentIndex] << 10,
            GameView.segments[this.segmentIndex + 1] << 10,
            GameView.segments[this.segmentIndex + 2] << 10,
            GameView.segments[this.segmentIndex + 3] << 10, null))
        {
            // With N = segments.length/5 gates, the first lap counts sectors from 0 up to N, and
            // the crossing after that changes the lap. For N = 4, sectors go 0,1,2,3,4 and the
            // fifth crossing sets lap 2 and sector 1. This branch is taken whenever sector+1
            // exceeds N, so the else branch always writes a column below N.
            if(this.sector + 1 > GameView.segments.length / 5)
            {
                sectorTimes[Math.min(this.lap, 10)][0] = RaceState.frameCount; // an elimination waits past lap 10 for a stopped player
                sector = 1;
                lap++;
                // In elimination mode, the car in last place leaves when it completes a lap; rank
                // counts the player, so last place is racerCount+1. Its slot goes into playerIds
                // at that place, later racers move down one index, and racerCount drops.
                if(RaceState.eliminationMode && rank == RaceState.racerCount + 1)
                {
                    RaceState.playerIds[rank - 1] = this.slot;
                    int i = 0;
                    while (RaceState.racers[i] != this)
                    {
                        i++;
                    }
                    for (; i < RaceState.racerCount - 1; i++)
                    {
                        RaceState.racers[i] = RaceState.racers[i + 1];
                    }
                    RaceState.racerCount--;
                }
            }
            else
            {
                sectorTimes[Math.min(this.lap - 1, 10)][this.sector] = RaceState.frameCount;
                sector++;
            }
            // The last gate starts at length-5, so segmentIndex+4 equals length-1 exactly there,
            // and the index wraps to 0 for the next lap.
            if(this.segmentIndex + 4 == GameView.segments.length - 1)
            {
                this.segmentIndex = 0;
                return;
            }
            else
            {
                this.segmentIndex += 5;
            }
        }
    }

    /**
     * Reads the tile under the car's position and reports rough ground for a fixed set of tile
     * numbers. These are every value from 4 to 149 whose remainder on division by 16 is 4 or 5
     * (tile 37 matches through i = 36), plus the ranges listed below.
     */
    private boolean onRoughTerrain()
    {
        short tile = GameView.tileAt(posX, posY);
        for(int i = 4; i < 149; i += 16)
        {
            if(tile == i || tile == i + 1)
            {
                return true;
            }
        }
        if(tile >= 74 && tile <= 79 || tile >= 90 && tile <= 95 || tile >= 161 && tile <= 164 || tile >= 169 && tile <= 207 || tile >= 212 && tile <= 223
           || tile >= 285 && tile <= 287)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a box 150 units wide and 150 long, starting at the car's position and reaching
     * forward, and records every other unfinished racer whose position falls inside it. Each edge
     * becomes a line y = m·x + b with an integer slope. The tests compare the racer's y with each
     * line at the racer's x, with the inequality sides chosen by the heading's quadrant, and the
     * four axis headings use x ranges instead.
     */
    private void findNearbyRacers()
    {
        int access_order = 0;
        int b_x0 = 0;
        int b_y0 = 0;
        int b_x3 = 0;
        int b_y3 = 0;
        int lineY0 = 0;
        int lineY1 = 0;
        sideRivalIndex = -1;
        frontRivalIndex = -1;
        nearbyCount = 0;
        int carAngle;
        if((carAngle = 90 - heading) >= 360)
        {
            carAngle -= 360;
        }
        else if(carAngle < 0)
        {
            carAngle += 360;
        }
        // Corners of the look-ahead box in front of the car
        int leftBottom_x = posX - ((75 * (int)TrigTable.cos(carAngle)) >> 10);
        // The bottom corners lie 75 units to either side of the car; the top corners are the same
        // points moved 150 units forward.
        int leftBottom_y = posY - ((75 * (int)TrigTable.sin(carAngle)) >> 10);
        int rightBottom_x = posX + ((75 * (int)TrigTable.cos(carAngle)) >> 10);
        int rightBottom_y = posY + ((75 * (int)TrigTable.sin(carAngle)) >> 10);
        int leftTop_x = posX + ((150 * (int)TrigTable.cos(heading)) >> 10) - ((75 * (int)TrigTable.cos(carAngle)) >> 10);
        int leftTop_y = posY - ((150 * (int)TrigTable.sin(heading)) >> 10) - ((75 * (int)TrigTable.sin(carAngle)) >> 10);
        int rightTop_x = posX + ((150 * (int)TrigTable.cos(heading)) >> 10) + ((75 * (int)TrigTable.cos(carAngle)) >> 10);
        int rightTop_y = posY - ((150 * (int)TrigTable.sin(heading)) >> 10) + ((75 * (int)TrigTable.sin(carAngle)) >> 10);
        // Slope and intercept of each box edge
        int m_0;
        // Slopes are integer quotients, so a slope of 5/3 becomes 1. A vertical edge, where dx is
        // 0, gets slope 0 instead of dividing by zero.
        if(rightBottom_x - leftBottom_x == 0)
        {
            m_0 = 0;
        }
        else
        {
            m_0 = (rightBottom_y - leftBottom_y) / (rightBottom_x - leftBottom_x);
        }
        int b0 = leftBottom_y - m_0 * leftBottom_x;
        int m_1;
        if(leftTop_x - leftBottom_x == 0)
        {
            m_1 = 0;
        }
        else
        {
            m_1 = (leftTop_y - leftBottom_y) / (leftTop_x - leftBottom_x);
        }
        int b1 = leftBottom_y - m_1 * leftBottom_x;
        int m_2;
        if(rightTop_x - leftTop_x == 0)
        {
            m_2 = 0;
        }
        else
        {
            m_2 = (rightTop_y - leftTop_y) / (rightTop_x - leftTop_x);
        }
        int b2 = leftTop_y - m_2 * leftTop_x;
        int m_3;
        if(rightTop_x - rightBottom_x == 0)
        {
            m_3 = 0;
        }
        else
        {
            m_3 = (rightTop_y - rightBottom_y) / (rightTop_x - rightBottom_x);
        }
        int b3 = rightBottom_y - m_3 * rightBottom_x;
        // This car and finished cars are skipped. lineY0, lineY1, b_x0 and b_y0 hold the y of the
        // bottom, left, top and right edges at the racer's x.
        for (int i = 0; i < RaceState.racerCount; i++)
        {
            if(RaceState.racers[i] == this || RaceState.racers[i].finished)
            {
                continue;
            }
            lineY0 = m_0 * RaceState.racers[i].posX + b0;
            lineY1 = m_1 * RaceState.racers[i].posX + b1;
            b_x0 = m_2 * RaceState.racers[i].posX + b2;
            b_y0 = m_3 * RaceState.racers[i].posX + b3;
            if(heading > 0 && heading < 90)
            {
                if(RaceState.racers[i].posY <= lineY0
                   && RaceState.racers[i].posY >= b_x0 && RaceState.racers[i].posY >= lineY1 && RaceState.racers[i].posY <= b_y0)
                {
                    // Each found car fills the next nearbyIndices entry and is sorted into side or
                    // front by its own passing flag.
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading > 90 && heading < 180)
            {
                if(RaceState.racers[i].posY <= lineY0
                   && RaceState.racers[i].posY >= b_x0 && RaceState.racers[i].posY <= lineY1 && RaceState.racers[i].posY >= b_y0)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading > 180 && heading < 270)
            {
                if(RaceState.racers[i].posY >= lineY0
                   && RaceState.racers[i].posY <= b_x0 && RaceState.racers[i].posY <= lineY1 && RaceState.racers[i].posY >= b_y0)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading > 270 && heading < 360)
            {
                if(RaceState.racers[i].posY <= b_x0
                   && RaceState.racers[i].posY >= lineY0 && RaceState.racers[i].posY <= b_y0 && RaceState.racers[i].posY >= lineY1)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading == 0)
            {
                if(RaceState.racers[i].posY <= b_y0
                   && RaceState.racers[i].posY >= lineY1 && RaceState.racers[i].posX <= leftTop_x && RaceState.racers[i].posX >= leftBottom_x)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading == 90)
            {
                if(RaceState.racers[i].posY <= lineY0
                   && RaceState.racers[i].posY >= b_x0 && RaceState.racers[i].posX <= rightTop_x && RaceState.racers[i].posX >= rightBottom_x)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading == 180)
            {
                if(RaceState.racers[i].posY <= lineY1
                   && RaceState.racers[i].posY >= b_y0 && RaceState.racers[i].posX <= leftBottom_x && RaceState.racers[i].posX >= leftTop_x)
                {
                    nearbyIndices[access_order] = i;
                    access_order++;
                    if(RaceState.racers[i].passing)
                    {
                        sideRivalIndex = i;
                    }
                    else
                    {
                        frontRivalIndex = i;
                    }
                    nearbyCount++;
                }
            }
            else if(heading == 270 && RaceState.racers[i].posY <= b_x0
                    && RaceState.racers[i].posY >= lineY0 && RaceState.racers[i].posX <= rightBottom_x && RaceState.racers[i].posX >= rightTop_x)
            {
                nearbyIndices[access_order] = i;
                access_order++;
                if(RaceState.racers[i].passing)
                {
                    sideRivalIndex = i;
                }
                else
                {
                    frontRivalIndex = i;
                }
                nearbyCount++;
            }
        }

    }

    /**
     * Wraps the heading field into 0..359 once, takes one of 24 frames per 15 degrees (heading 100
     * gives frame 6), and adds 24·turnDirection to choose the straight, left or right set. The
     * sprite is drawn relative to the camera inside a 128×149 clip, then the skid-mark ring is
     * drawn and refreshed.
     */
    public final void draw(Graphics g)
    { 
        int booster_gas = 0;
        int frame = 0;
        if(heading >= 360)
        {
            heading -= 360;
        }
        else if(heading < 0)
        {
            heading += 360;
        }
        frame = (heading - heading % 15) / 15;
        g.setClip(0, 0, 128, 149);
        // For a non-negative spriteVariant this index is 1, 2 or 3, picking one of sprites 1..3;
        // sprites[0] supplies the skid marks.
        switch(spriteVariant % 3 + 1)
        {
        case 1:
        case 2:
        case 3:
            GameView.sprites[spriteVariant % 3 + 1].drawFrame(g, frame + 24 * turnDirection, posX - GameView.cameraX, posY - GameView.cameraY);
            break;

        default:
            break;
        }
        if(RaceState.skidMarksEnabled)
        {
            short i = 0;
            for(; i < skidMarks.length; i++)
            {
                // A mark is shown for 420 units of currentTime after it was laid, and the elapsed
                // time drives its animation.
                if(RaceState.currentTime - skidMarks[i][2] < 420L)
                {
                    GameView.sprites[0].drawAnimated(g, 5, RaceState.currentTime - skidMarks[i][2], (int)(skidMarks[i][0] - GameView.cameraX), (int)(skidMarks[i][1] - GameView.cameraY), false);
                }
            }

            // New marks are laid on odd frames when speed is above 40, in slot frameCount % 5. Odd
            // frame counts 1,3,5,7,9 give slots 1,3,0,2,4, so all five slots are reused in turn.
            // Marks are recorded after drawing, so a new one first appears on the next draw.
            if(RaceState.frameCount % 2 == 1 && speed > 40)
            {
                int center[] = getCenter();
                skidMarks[RaceState.frameCount % 5][0] = center[0];
                skidMarks[RaceState.frameCount % 5][1] = center[1];
                skidMarks[RaceState.frameCount % 5][2] = RaceState.currentTime;
            }
        }
    }

    /**
     * Averages the four corners of the same rectangle resolveOverlaps uses. The half-length and
     * half-width offsets cancel in pairs, so the sums are exactly 4·posX and 4·posY, and the
     * result equals the car's position.
     */
    private int[] getCenter() {
        int carAngle = 0;
        if((carAngle = 90 - heading) >= 360)
        {
            carAngle -= 360;
        }
        else if(carAngle < 0)
        {
            carAngle += 360;
        }
        int myLen = GameView.bgTileHeight - 10;
        int myWid = GameView.bgTileWidth - 5;
        int x0 = (posX - (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y0 = (posY + (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x1 = (posX - (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y1 = (posY + (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x2 = (posX + (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y2 = (posY - (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) - (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int x3 = (posX + (((myLen * (int)TrigTable.cos(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.cos(carAngle)) >> 10);
        int y3 = (posY - (((myLen * (int)TrigTable.sin(heading)) >> 10) / 2)) + (((myWid / 2) * (int)TrigTable.sin(carAngle)) >> 10);
        int center[] = {
            -1, -1
        };
        center[0] = (x0 + x1 + x2 + x3) / 4;
        center[1] = (y0 + y1 + y2 + y3) / 4;
        return center;
    }

    /**
     * Distance from the car to the midpoint of the next gate in segments; getPlace treats a larger
     * value as farther behind within the same sector.
     */
    public final long checkpointDistance()
    {
        int minX = 0;
        int minY = 0;
        int midX = (GameView.segments[this.segmentIndex] + GameView.segments[this.segmentIndex + 2]) / 2;
        int midY = (GameView.segments[this.segmentIndex + 1] + GameView.segments[this.segmentIndex + 3]) / 2;
        return MathUtil.distance(posX, posY, midX, midY);
    }
}
