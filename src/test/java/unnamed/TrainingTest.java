/*
 * Drives the training events through the Game input helpers and checks the screen, speed and score
 * values they leave in the static RaceState. Each test starts with Game.manual, picks an event
 * with choose, waits in loadAndCount, then feeds presses, holds, ticks or rides before asserting.
 * The zigzag tests end through continueToTheScore, which walks the two result screens back to the
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TrainingTest {
    /**
     * Key codes are negative so they stay apart from the positive soft-key and screen constants
     * used alongside them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Before
    public void menu() throws Exception {
        Game.manual();
    }

    @Test
    public void brakingCountsTheLinesAndGradesTheStop() {
        Game.choose(6, 27);
        Game.loadAndCount(44);
        Game.hold(UP);
        // The 400-tick cap stops the test from hanging if the bike never reaches checkpoint 20.
        for (int i = 0; i < 400 && RaceState.player.checkpointIndex < 20; i++) {
            Game.ticks(1);
        }
        Game.press(UP);
        Game.hold(DOWN);
        Game.ticks(100);
        int stop = RaceState.player.checkpointIndex;
        assertEquals(45, RaceState.screenState);
        assertEquals(0, RaceState.player.speed);
        // The grade is expected from the checkpoint the bike stopped on: 45 gives 15, 40 or 50
        // gives 10, and any other, say 47, gives 5.
        assertEquals(stop == 45 ? 15 : stop == 40 || stop == 50 ? 10 : 5, RaceState.brakingScore);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(46, RaceState.screenState);
    }

    @Test
    public void accelerationGradesEachGearChange() {
        Game.choose(6, 26);
        Game.loadAndCount(41);
        for (int gear = 0; gear < 6; gear++) {
            // Shifting at needle y 75 or lower must earn hint 2 on all six gears, which the test
            // expects to total 15.
            while (RaceState.needleY > 75) {
                Game.ticks(1);
            }
            Game.press(FIRE);
            assertEquals(2, RaceState.hintIndex);
        }
        // Zeroing the event clock makes the next tick end the run, so the result screen and score
        // can be read at once.
        RaceState.lastEventTime = 0;
        Game.ticks(1);
        assertEquals(42, RaceState.screenState);
        assertEquals(15, RaceState.accelerationScore);
    }

    @Test
    public void accelerationGradesByWhereTheNeedleIsAndScoresTheSum() {
        Game.choose(6, 26);
        Game.loadAndCount(41);
        // Gear by gear, the shift happens once the needle reaches needle[gear] and must give
        // grade[gear], e.g. the fourth shift at 60 gives 1.
        int[] needle = { 74, 74, 74, 60, 90, 110 };
        int[] grade = { 2, 2, 2, 1, 1, 0 };
        for (int gear = 0; gear < 6; gear++) {
            while (RaceState.needleY > needle[gear]) {
                Game.ticks(1);
            }
            Game.press(UP);
            assertEquals(grade[gear], RaceState.hintIndex);
        }
        RaceState.lastEventTime = 0;
        Game.ticks(1);
        assertEquals(10, RaceState.accelerationScore);
    }

    @Test
    public void zigzagIsClearedThroughEveryGateInTime() {
        Game.choose(6, 29);
        Game.loadAndCount(52);
        // Riding stops once the screen leaves 52, capped at 900 steps.
        for (int i = 0; i < 900 && RaceState.screenState == 52; i++) {
            Game.ride(1, true);
        }
        assertEquals(53, RaceState.screenState);
        assertTrue(RaceState.stageCleared);
        assertEquals(0, RaceState.player.checkpointIndex);
        int left = RaceState.eventTimeLeft;
        // For example, 200 time units left expects 10.
        assertEquals(left > 300 ? 15 : left > 150 ? 10 : 5, RaceState.zigzagScore);
        continueToTheScore();
    }

    /** CONTINUE once the bike has stopped, then OK back to the menu. */
    static void continueToTheScore() {
        Game.ticks(40);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(54, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }

    @Test
    public void zigzagFailsWhenTheTimeRunsOut() {
        Game.choose(6, 29);
        Game.loadAndCount(52);
        Game.ride(60, true);
        // Leaving one unit makes the next step run the clock out before the bike stops.
        RaceState.eventTimeLeft = 1;
        Game.ride(1, true);
        assertEquals(53, RaceState.screenState);
        assertTrue(!RaceState.stageCleared);
        assertEquals(0, RaceState.zigzagScore);
        assertTrue(RaceState.player.speed > 0);
        continueToTheScore();
    }

    @Test
    public void miniCircuitCountsTheLapsDoneInTime() {
        Game.choose(6, 37);
        Game.loadAndCount(56);
        Game.ride(1200, false);
        assertEquals(57, RaceState.screenState);
        assertTrue(RaceState.player.lapCount > 3);
        // Three points per lap after the first, capped at 15: four laps give 9, six or more give
        // 15.
        assertEquals(Math.min(15, (RaceState.player.lapCount - 1) * 3), RaceState.miniCircuitScore);
        assertEquals(1, RaceState.stats[9]);
    }
}
