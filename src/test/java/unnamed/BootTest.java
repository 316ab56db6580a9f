/*
 * Boots the game through MicroEmulator's headless launcher and follows it from the loader and
 * splash to the main menu, then checks menu moves, the exit question and the pause on hide. The
 * game runs on its own thread, so tests poll RaceState.screenState instead of stepping ticks
 * themselves. press calls the canvas's key handlers directly on the test thread. toMenu lets each
 * test reach MENU whether or not an earlier test has already answered the sound question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the game through its MIDlet on MicroEmulator's headless device. */
public class BootTest {

    @BeforeClass
    public static void start() throws Exception {
        // RaceState.instance stays set for the whole JVM, so the MIDlet is launched only when no
        // other test class has started it already.
        if (RaceState.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.RaceMidlet" });
        }
        waitFor(RaceState.SPLASH);
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about ten seconds, then asserts, so a state never
     * reached fails with expected and actual values instead of hanging.
     */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && RaceState.screenState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, RaceState.screenState);
    }

    /**
     * Releasing right after pressing keeps the key from counting as held on later ticks.
     */
    static void press(int keyCode) {
        RaceState.instance.keyPressed(keyCode);
        RaceState.instance.keyReleased(keyCode);
    }

    @Test
    public void loaderSplashAndSoundQuestionLeadToTheMainMenu() throws Exception {
        // The loader must have run all its steps before the splash and sound question are reached.
        assertEquals(RaceState.stepCount, RaceState.stepsLoaded);
        waitFor(RaceState.SOUND_QUESTION);
        // SOFT_RIGHT answers the sound question so that sound stays off, as the next assert shows.
        press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.MENU, RaceState.screenState);
        assertTrue(!RaceState.soundEnabled);
    }

    static void toMenu() throws Exception {
        if (RaceState.screenState != RaceState.MENU) {
            waitFor(RaceState.SOUND_QUESTION);
            press(RaceState.SOFT_RIGHT);
        }
    }

    @Test
    public void menuMovesEntersAndGoesBack() throws Exception {
        toMenu();
        // Setting the index first makes the two presses of -2 (DOWN in the other tests) land on a
        // known entry, kind 6.
        RaceState.menu.index = 0;
        press(-2);
        press(-2);
        assertEquals(6, RaceState.menu.selected().kind);
        // -5 (FIRE) opens the entry: selectedKind keeps its kind and the menu now lists its four
        // children.
        press(-5);
        assertEquals(6, RaceState.menu.selectedKind);
        assertEquals(4, RaceState.menu.size());
        // Going back clears selectedKind to -1 and puts the index back on 2, the entry that was
        // opened.
        press(RaceState.SOFT_RIGHT);
        assertEquals(-1, RaceState.menu.selectedKind);
        assertEquals(2, RaceState.menu.index);
        press(-1);
        press(-1);
        press(-1);
        assertEquals(19, RaceState.menu.selected().kind);
    }

    @Test
    public void exitAsksFirstAndNoReturnsToTheMenu() throws Exception {
        toMenu();
        // With the selection forced to index 8, SOFT_LEFT asks before exiting, and SOFT_RIGHT
        // answers no.
        RaceState.menu.index = 8;
        press(RaceState.SOFT_LEFT);
        assertEquals(RaceState.EXIT_QUESTION, RaceState.screenState);
        press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }

    @Test
    public void hiddenGamePausesUntilFiveOrFireAndItsMusicComesBack() throws Exception {
        toMenu();
        // Opening entry 16 and pressing -5 inside it turns the music on; players()[1] is the
        // player that is checked.
        Game.choose(16, 0);
        press(-5);
        Player music = Game.players()[1];
        assertTrue(Game.playing(music));
        // hideNotify must both switch to PAUSED and stop the music sequencer.
        RaceState.instance.hideNotify();
        assertEquals(RaceState.PAUSED, RaceState.screenState);
        assertTrue(!Game.playing(music));
        // A DOWN press does not leave the pause; only KEY_NUM5 here brings back the menu and the
        // music.
        press(-2);
        assertEquals(RaceState.PAUSED, RaceState.screenState);
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertEquals(RaceState.MENU, RaceState.screenState);
        assertTrue(Game.playing(music));
        // Fire again and SOFT_RIGHT undo the press made inside entry 16 and leave it.
        press(-5);
        press(RaceState.SOFT_RIGHT);
    }
}
