/*
 * Plays championships with the game's loop stopped, the test stepping keys and ticks itself
 * through Game. newChampionship goes from the main menu, past an intro when one is shown, through
 * the garage to the hub at round 0, and every test starts there. From the hub the tests race a
 * round up to the podium and standings, buy levels in the shop, check the bike an upgraded race
 * loads, save and take up a championship, and crown a champion. RaceState statics such as coins,
 * meters, round index and points are written directly to reach a case without playing up to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChampionshipTest {
    /**
     * Key codes as the canvas receives them; BootTest presses the same values as bare numbers.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    @Before
    public void menu() throws Exception {
        // Stops the game's thread and puts a fresh main menu on screen before each test, so the
        // tests do not depend on each other's order.
        Game.manual();
    }

    /** From the main menu to the hub of a new championship. */
    static void newChampionship() {
        // An intro is shown when a saved championship exists; SOFT_RIGHT passes it to start anew,
        // while the resume test takes it up with SOFT_LEFT.
        Game.choose(5, 0);
        if (RaceState.screenState == RaceState.INTRO) {
            Game.press(RaceState.SOFT_RIGHT);
        }
        assertEquals(RaceState.GARAGE, RaceState.screenState);
        // DOWN then RIGHT in the garage sets cupPicks[1] to 1; FIRE then confirms into the hub.
        Game.press(DOWN);
        Game.press(RIGHT);
        assertEquals(1, RaceState.cupPicks[1]);
        Game.press(FIRE);
        assertEquals(RaceState.HUB, RaceState.screenState);
        assertEquals(0, RaceState.cupIndex);
    }

    @Test
    public void aRoundRunsFromTheRaceCardThroughThePodiumBackToTheHub() {
        newChampionship();
        Game.press(FIRE);
        Game.press(RaceState.SOFT_LEFT);
        Game.loadAndCount(RaceState.RACING);
        // In the race, SOFT_LEFT opens the in-race menu and its third entry leads to state 65;
        // confirming goes back to the hub without moving on to the next round.
        Game.press(RaceState.SOFT_LEFT);
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals("quit the round", 65, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.HUB, RaceState.screenState);
        assertEquals(0, RaceState.cupIndex);
        Game.press(FIRE);
        assertEquals(RaceState.RACE_CARD, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        Game.loadAndCount(RaceState.RACING);
        assertTrue(RaceState.inChampionship);
        // Mode 1 is the case in which Game.ride raises the speed tier as the bike gets fast.
        assertEquals(1, RaceState.player.mode);
        // Rides at most 6000 ticks, five minutes at the game's 20 ticks a second.
        for (int i = 0; i < 6000 && RaceState.screenState == RaceState.RACING; i++) {
            Game.ride(1);
        }
        // Only achievement prizes give coins in this round, so the prizes of the achievements
        // reached must add up to coinCount.
        int prizes = 0;
        for (int i = 0; i < Kart.achievements.length; i++) {
            prizes += Kart.achievements[i] ? Kart.prizeCoins[i] : 0;
        }
        assertEquals(prizes, RaceState.coinCount);
        assertTrue(RaceState.player.speed > 0);
        // The bike still moves at the line; 40 more ticks must bring it to a standstill.
        Game.ticks(40);
        assertEquals("stopped at the place screen", 0, RaceState.player.speed);
        // These keys go through the screens after the race, through state 24 to 26, whose
        // standings are read next.
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(24, RaceState.screenState);
        Game.press(RaceState.SOFT_RIGHT);
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(26, RaceState.screenState);
        // computeResults gives three values per rider, the second being points; standings[i - 2]
        // is the points of the rider before, so for i = 3 it checks standings[4] <= standings[1].
        int[] standings = RaceState.instance.computeResults();
        int total = 0;
        for (int i = 0; i < standings.length; i += 3) {
            total += standings[i + 1];
            assertTrue(i == 0 || standings[i + 1] <= standings[i - 2]);
        }
        // Six riders share the points of one round, 31 in all.
        assertEquals(10 + 8 + 6 + 4 + 2 + 1, total);
        // cupPoints[0] holds the player's points, the value pointsOf gives for the player's place
        // counted from 0.
        assertEquals(RaceState.instance.pointsOf(RaceState.player.place - 1), RaceState.cupPoints[0]);
        // Leaving the standings moves the championship on to round 1.
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.HUB, RaceState.screenState);
        assertEquals(1, RaceState.cupIndex);
    }

    @Test
    public void theShopSellsALevelOnlyForItsPrice() {
        newChampionship();
        Game.press(DOWN);
        Game.press(FIRE);
        assertEquals(RaceState.SHOP, RaceState.screenState);
        // The test takes meterA + meterAValue + 1 as the price of the next level; one coin short,
        // RIGHT buys nothing and no upgrade is offered.
        int shown = RaceState.meterA + RaceState.meterAValue + 1;
        RaceState.coinCount = shown - 1;
        Game.press(RIGHT);
        assertEquals(0, RaceState.meterA);
        assertTrue(!RaceState.upgradeAvailable);
        // With the exact price the shop is left and opened again; then RIGHT buys the level and
        // spends every coin.
        RaceState.coinCount = shown;
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.HUB, RaceState.screenState);
        Game.press(DOWN);
        Game.press(FIRE);
        Game.press(RIGHT);
        assertEquals(1, RaceState.meterA);
        assertEquals(0, RaceState.coinCount);
        // This puts meterC plus meterCValue at 20, where RIGHT on setting 2 buys nothing even with
        // 1000 coins.
        RaceState.meterC = 20 - RaceState.meterCValue;
        RaceState.coinCount = 1000;
        GameView.selectedSetting = 2;
        Game.press(RIGHT);
        assertEquals(1000, RaceState.coinCount);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.HUB, RaceState.screenState);
    }

    @Test
    public void upgradesMakeTheBikeFasterQuickerAndTurnSharper() {
        newChampionship();
        // The meters are set before the race loads, so the bike built at load time carries the
        // upgraded values asserted below.
        RaceState.meterA = RaceState.meterB = RaceState.meterC = 8;
        Game.press(FIRE);
        Game.press(RaceState.SOFT_LEFT);
        Game.loadAndCount(RaceState.RACING);
        assertEquals(280 + 12 * 4, RaceState.player.maxSpeed);
        assertEquals(7 + 3, RaceState.player.baseAccel);
        assertEquals(3 + 1, RaceState.player.slideStep);
    }

    @Test
    public void aSavedChampionshipIsTakenUpAgainOrEndedThroughTheAlert() {
        newChampionship();
        RaceState.cupIndex = 2;
        RaceState.coinCount = 33;
        // Leaving the hub with round 2 and 33 coins saves them; clearing both afterwards proves
        // the values come back from the save.
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.MENU, RaceState.screenState);
        RaceState.cupIndex = 0;
        RaceState.coinCount = 0;
        Game.choose(5, 0);
        assertEquals(RaceState.INTRO, RaceState.screenState);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.HUB, RaceState.screenState);
        assertEquals(2, RaceState.cupIndex);
        assertEquals(33, RaceState.coinCount);
        // The entry of kind 38 asks through an ALERT: SOFT_RIGHT declines back to the hub,
        // SOFT_LEFT ends the championship, after which nothing can be loaded and kind 5 goes
        // straight to the garage.
        Game.press(UP);
        assertEquals(38, RaceState.menu.selected().kind);
        Game.press(FIRE);
        Game.ticks(3);
        assertEquals(RaceState.ALERT, RaceState.screenState);
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.HUB, RaceState.screenState);
        Game.press(FIRE);
        Game.ticks(3);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.MENU, RaceState.screenState);
        assertTrue(!RaceState.loadChampionship(false));
        Game.choose(5, 0);
        assertEquals(RaceState.GARAGE, RaceState.screenState);
    }

    @Test
    public void theLastRoundWonCrownsTheChampion() {
        newChampionship();
        // On the last round the player leads 30 to 10; jumping to state 26 and moving on must
        // crown the champion and raise stats[10] to 1.
        RaceState.cupIndex = RaceState.cupTracks.length - 1;
        RaceState.cupPoints = new int[] { 30, 10, 0, 0, 0, 0 };
        RaceState.setState(26);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.CHAMPION, RaceState.screenState);
        assertEquals(1, RaceState.stats[10]);
        Game.press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }
}
