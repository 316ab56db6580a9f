/*
 * Runs single races with the game's loop stopped: the test steps ticks and drives the bike with
 * Game.ride, which steers at the road's waypoints. setUp writes cupSelections directly, then pages
 * past the three option screens and loads the race, so every test starts at RACING with the chosen
 * type, circuit, laps and rivals. Type 0 is a normal race, type 1 the timed race that has no
 * rivals and type 2 the elimination race, checked through eliminationMode. Several tests end in
 * state 67 and go through RESULTS back to the main menu, and some overwrite racer fields to set up
 * a placing or a collision.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    /**
     * Key codes as the canvas receives them.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    @Before
    public void menu() throws Exception {
        Game.manual();
    }

    /** Sets up a quick race through the three option pages and loads it. */
    static void setUp(int type, int circuit, int laps, int rivals) {
        // Kind 4 opens the first option page, state 30.
        Game.choose(4, 0);
        assertEquals(30, RaceState.screenState);
        // Laps and rivals are stored counted from 0, so laps 2 is written as 1; the other slots
        // are fixed.
        RaceState.cupSelections = new int[] { type, circuit, laps - 1, rivals - 1, 0, 1, 0, circuit };
        Game.press(RaceState.SOFT_LEFT);
        Game.press(RaceState.SOFT_LEFT);
        Game.press(RaceState.SOFT_LEFT);
        Game.loadAndCount(RaceState.RACING);
    }

    /**
     * 6000 ticks is five minutes at 20 ticks a second; the race must have reached state 67 by
     * then.
     */
    static void rideToTheEnd() {
        for (int i = 0; i < 6000 && RaceState.screenState == RaceState.RACING; i++) {
            Game.ride(1, false);
        }
        assertEquals(67, RaceState.screenState);
    }

    @Test
    public void aQuickRaceOnEachCircuitRunsItsLapsToTheResults() {
        for (int circuit = 0; circuit < 3; circuit++) {
            setUp(0, circuit, 2, 3);
            rideToTheEnd();
            // After two laps lapCount reads 3, one past the laps finished.
            assertEquals(3, RaceState.player.lapCount);
            Game.press(RaceState.SOFT_LEFT);
            assertEquals(RaceState.RESULTS, RaceState.screenState);
            // Rider ids run from -1, the player, so they are shifted by one into seen; four counts
            // in the first four cells mean no row holds another id, and times must not fall from
            // row to row.
            int[] seen = new int[5];
            for (int row = 0; row < 4; row++) {
                seen[RaceState.rankings[row][0] + 1]++;
                assertTrue(row == 0 || RaceState.rankings[row][1] >= RaceState.rankings[row - 1][1]);
            }
            assertEquals("each rider once", 4, seen[0] + seen[1] + seen[2] + seen[3]);
            Game.ticks(1);
            assertEquals(RaceState.rankings[RaceState.player.place - 1][0], -1);
            // 39 ticks is 1.95 seconds, shown with the tenths cut to 1.9.
            assertEquals("00:01.9", GameView.formatTicks(39)); // 20 ticks a second
            Game.press(RaceState.SOFT_LEFT);
            assertEquals(RaceState.MENU, RaceState.screenState);
        }
    }

    @Test
    public void checkpointsCountInOrderAndTheLapEndsAtTheLine() {
        setUp(0, 0, 3, 1);
        // segments has five values per checkpoint, and checkpointIndex moves in steps of five.
        int checkpoints = GameView.segments.length / 5;
        int last = 0;
        for (int i = 0; i < 3000 && RaceState.player.lapCount < 3; i++) {
            Game.ride(1, false);
            int count = RaceState.player.checkpointCount;
            if (count != last) {
                // The count rises by one per checkpoint and starts again at 1 after the last; the
                // index is count * 5 modulo the table, so with 4 checkpoints a count of 4 gives
                // index 0.
                assertEquals(last == checkpoints ? 1 : last + 1, count);
                assertEquals(count * 5 % (checkpoints * 5), RaceState.player.checkpointIndex);
                last = count;
            }
        }
        assertEquals(3, RaceState.player.lapCount);
        assertEquals(1, RaceState.player.checkpointCount);
    }

    @Test
    public void placeGoesByLapThenCheckpointThenDistance() {
        setUp(0, 1, 3, 2);
        Game.ride(150);
        Kart me = RaceState.player;
        Racer other = RaceState.racers[0];
        // racers[1] is put on lap 0 so only racers[0] can be ahead of the player.
        RaceState.racers[1].lap = 0;
        other.lap = me.lapCount + 1;
        // A lap ahead beats anything else; on the same lap one more checkpoint still beats the
        // player, one fewer loses, and the rival's own place is then 2.
        assertEquals(2, me.computePlace());
        other.lap = me.lapCount;
        other.sector = me.checkpointCount + 1;
        assertEquals(2, me.computePlace());
        other.sector = me.checkpointCount - 1;
        assertEquals(1, me.computePlace());
        assertEquals(2, other.getPlace());
    }

    @Test
    public void tilesAreFoundThroughTheSortedPieces() {
        setUp(0, 0, 1, 1);
        short[] p = GameView.objectPositions;
        // From the piece at index 3 on, x values do not rise; searching just past the first x must
        // find that piece.
        for (int i = 3 + GameView.xIndex; i < p.length - 3; i += 3) {
            assertTrue(p[i] >= p[i + 3]);
        }
        int type = p[3], x = p[3 + GameView.xIndex], y = p[3 + GameView.yIndex];
        int w = GameView.mapWidths[type], h = GameView.mapHeights[type];
        assertEquals(3, RaceState.searchIndex(p, GameView.xIndex, 3, x + 1));
        // w * 4 + 3 pixels in lands on tile w / 2 with 8 pixels per tile: for w = 5, 23 / 8 = 2 =
        // 5 / 2.
        assertEquals(GameView.tileTable[type][h / 2 * w + w / 2], GameView.tileAt(x + w * 4 + 3, y + h * 4 + 3));
        assertEquals(GameView.tileTable[type][0], GameView.tileAt(x, y));
        // Points 3000 pixels to either side, off any piece, give tile 170.
        assertEquals(170, GameView.tileAt(x + 3000, y));
        assertEquals(170, GameView.tileAt(x - 3000, y));
    }

    /** Two riders side by side, the second one a little ahead: their boxes overlap, so they are pushed apart. */
    @Test
    public void ridersThatOverlapArePushedApart() {
        setUp(0, 0, 1, 2);
        // Steps until frameCount % 5 is 2, so the single tick below falls on the frame the test
        // relies on.
        while (RaceState.frameCount % 5 != 2) {
            Game.ticks(1);
        }
        Racer a = RaceState.racers[0], b = RaceState.racers[1];
        // With speeds and headings at 0, any growth of their distance comes from the push alone.
        a.speed = b.speed = a.heading = b.heading = 0;
        b.posX = a.posX + (GameView.bgTileHeight - 10) / 2 + 1;
        b.posY = a.posY + 1;
        long before = MathUtil.distance(a.posX, a.posY, b.posX, b.posY);
        Game.ticks(1);
        assertTrue(MathUtil.distance(a.posX, a.posY, b.posX, b.posY) > before + 100);
    }

    @Test
    public void aBikeRiddenStraightOffTheRoadIsPutBackOnIt() {
        setUp(0, 0, 1, 2);
        Kart k = RaceState.player;
        // The key stays held, so the bike runs straight on until recovery starts and ends.
        Game.hold(UP);
        int ticks = 0;
        for (; ticks < 200 && !k.recovering; ticks++) {
            Game.ticks(1);
        }
        for (; ticks < 200 && k.recovering; ticks++) {
            Game.ticks(1);
        }
        // The count covers both loops, so leaving the road and getting back must take under 120
        // ticks in all.
        assertTrue("20 ticks on the grass, then 15 back on the piece it left", ticks < 120);
        assertEquals(0, GameView.tileAt(k.x + GameView.cameraX, k.y + GameView.cameraY));
        // SOFT_LEFT opens the in-race menu, state 62, and FIRE continues the race to its end.
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(62, RaceState.screenState);
        Game.press(FIRE);
        rideToTheEnd();
    }

    /** The rivals' speeds are random: a race as drawn, then one whose first two rivals are slow. */
    @Test
    public void eliminationDropsTheLastRiderEachLap() {
        for (int slow = 0; slow < 2; slow++) {
            setUp(2, 0, 1, 3);
            assertTrue(RaceState.eliminationMode && RaceState.showRanking);
            for (int i = 0; i < slow * 2; i++) {
                // In the second pass rivals 0 and 1 get top speeds of 100 and 120.
                RaceState.racers[i].maxSpeed = 100 + i * 20;
            }
            int[] out = new int[4];
            for (int i = 0; i < 6000 && RaceState.screenState == RaceState.RACING; i++) {
                int count = RaceState.racerCount;
                Game.ride(1, false);
                // When racerCount drops during a tick, each freed slot k, e.g. 3 when the count
                // goes from 3 to 2, records the id that dropped out, and no remaining racer may
                // still have that slot.
                for (int k = RaceState.racerCount + 1; k <= count; k++) {
                    out[k] = RaceState.playerIds[k];
                    for (int j = 0; j < RaceState.racerCount; j++) {
                        assertTrue("the rider that dropped out left the race", RaceState.racers[j].slot != out[k]);
                    }
                }
            }
            assertEquals(67, RaceState.screenState);
            // Ticks after the finish let the end of the race play out before the places are read.
            Game.ticks(3000);
            int place = RaceState.player.place, left = RaceState.racerCount;
            // The player either dropped out just below the riders left, or won with one rider
            // left.
            assertTrue("the player was last or won", place == left + 1 || place == 1 && left == 1);
            int[] seen = new int[4];
            for (int i = 0; i < 4; i++) {
                seen[RaceState.playerIds[i] + 1]++;
                // Rows below the riders left must match the drop-out order recorded above.
                assertTrue("drop-out order", i <= left || RaceState.playerIds[i] == out[i]);
            }
            // The product is 1 only when each of the ids -1 to 2 appears exactly once.
            assertEquals("each rider once", 1, seen[0] * seen[1] * seen[2] * seen[3]);
            assertEquals(-1, RaceState.playerIds[place - 1]);
            // With the slow rivals, rival 0 drops out first and ends in the last row, rival 1 just
            // above.
            assertTrue(slow == 0 || RaceState.playerIds[3] == 0 && RaceState.playerIds[2] == 1);
            Game.press(RaceState.SOFT_LEFT);
            Game.ticks(1);
            assertEquals(RaceState.RESULTS, RaceState.screenState);
            Game.press(RaceState.SOFT_LEFT);
        }
    }

    /** A player who stops is last: nobody drops out and the rivals lap on until the player rides the lap. */
    @Test
    public void eliminationWaitsForAPlayerWhoStops() {
        setUp(2, 0, 1, 3);
        // The player never moves; the rivals lap past 11 while the race goes on and nobody is
        // removed.
        for (int i = 0; i < 8000 && RaceState.racers[0].lap <= 11; i++) {
            Game.ticks(1);
        }
        assertTrue(RaceState.racers[0].lap > 11);
        assertEquals(RaceState.RACING, RaceState.screenState);
        assertEquals(3, RaceState.racerCount);
        rideToTheEnd();
        // Once the player rides, the player is the last rider and the last row holds -1.
        assertEquals(4, RaceState.player.place);
        assertEquals(-1, RaceState.playerIds[3]);
    }

    /** Six riders: the LAPS column reads 5 down to 0 on both pages of the results. */
    @Test
    public void eliminationResultsCountLapsOverTheWholeTable() {
        // Five rivals make six rows; two DOWN presses move the list to offset 2, so the first
        // paint shows rows 0 to 3 and the second rows 2 to 5.
        setUp(2, 0, 1, 5);
        rideToTheEnd();
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(6, RaceState.playerIds.length);
        int[] first = lapsColumn(), second;
        Game.press(DOWN);
        Game.press(DOWN);
        assertEquals(2, GameView.listOffset);
        second = lapsColumn();
        int row = first.length / 4; // the pixels of one row
        // Rows 0 and 1 must differ from rows 2 and 3 so that the next check is not met by a column
        // that repeats.
        assertTrue("5 4 is not 3 2", !Arrays.equals(Arrays.copyOfRange(first, 0, row * 2),
                Arrays.copyOfRange(first, row * 2, row * 4)));
        // The top two rows of the second page must match the third and fourth rows of the first.
        for (int i = 0; i < row * 2; i++) {
            assertEquals("the third and fourth riders on both pages", first[row * 2 + i], second[i]);
        }
        Game.press(RaceState.SOFT_LEFT);
    }

    /** The pixels of the results' LAPS column, four rows, from a paint of the screen. */
    static int[] lapsColumn() {
        // A fresh image receives the paint, so the test screen used by Game.ticks is not read.
        Image image = Image.createImage(128, 149);
        RaceState.instance.paint(image.getGraphics());
        int rh = GameView.fonts[0].lineHeight * 2, top = 24 + 14 * 3 + 1; // below the header's line
        // A 32 pixel wide block at x 96, read with a scan length of 32, four rows of two font
        // lines each.
        int[] pixels = new int[32 * rh * 4];
        image.getRGB(pixels, 0, 32, 96, top, 32, rh * 4);
        return pixels;
    }

    @Test
    public void timeAttackGivesTimeAtTheLineAndCountsLaps() {
        for (int circuit = 0; circuit < 3; circuit++) {
            setUp(1, circuit, 1, 1);
            // The timed race has no rivals, and the clock falls by one each tick.
            assertEquals(0, RaceState.racerCount);
            int before = RaceState.timeRemaining;
            Game.ticks(10);
            assertEquals(before - 10, RaceState.timeRemaining);
            int outInLap = 0;
            for (int i = 0; i < 6000 && RaceState.screenState == RaceState.RACING; i++) {
                Game.ride(1, false);
                // The lap in which the clock first reaches 0 is noted; from then on the clock must
                // stay at 0.
                if (outInLap == 0 && RaceState.timeRemaining == 0) {
                    outInLap = RaceState.player.lapCount;
                }
                assertTrue("no time once the clock is out", outInLap == 0 || RaceState.timeRemaining == 0);
            }
            assertEquals(67, RaceState.screenState);
            // More than one lap must have started before time ran out, and the race ends at the
            // next line.
            assertTrue(outInLap > 1);
            assertEquals("ends at the next line", outInLap + 1, RaceState.player.lapCount);
            Game.press(RaceState.SOFT_LEFT);
            Game.ticks(1);
            assertEquals(RaceState.RESULTS, RaceState.screenState);
            Game.press(RaceState.SOFT_LEFT);
            assertEquals(RaceState.MENU, RaceState.screenState);
        }
    }

    @Test
    public void theInRaceMenuContinuesRestartsAndQuits() {
        setUp(0, 2, 1, 2);
        Game.ride(100);
        // In the in-race menu, state 62, ticks do not advance frameCount; FIRE returns to the
        // race.
        int at = RaceState.frameCount;
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(62, RaceState.screenState);
        Game.ticks(20);
        assertEquals(at, RaceState.frameCount);
        Game.press(FIRE);
        assertEquals(RaceState.RACING, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        Game.press(DOWN);
        Game.press(FIRE);
        // The second entry asks, state 63; confirming restarts at state 60 with frameCount and
        // speed back at 0.
        assertEquals(63, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(60, RaceState.screenState);
        assertEquals(0, RaceState.frameCount);
        assertEquals(0, RaceState.player.speed);
        Game.press(RaceState.SOFT_LEFT);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        // The third entry asks, state 64; SOFT_RIGHT declines back to the menu, then FIRE and
        // SOFT_LEFT quit to the main menu.
        assertEquals(64, RaceState.screenState);
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(62, RaceState.screenState);
        Game.press(FIRE);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }
}
