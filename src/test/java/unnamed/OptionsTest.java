/*
 * Each test starts from the fresh main menu that Game.manual builds with the game's loop stopped,
 * then drives screens with key presses or calls RaceState methods directly and reads back its
 * static arrays. Sound is checked on MicroEmulator's real MIDI players, reached by reflection
 * through Game, and the music player is swapped for a volume spy to see the level the game sets on
 * it. The record, achievement and save tests fill rankData, stats and volumes by hand before
 * calling the game, so their expected values follow only from those writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Options and sound, help and about, records, achievements, debug overlay and saved progress. */
public class OptionsTest {
    /**
     * Key codes as the canvas receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @Before
    public void menu() throws Exception {
        Game.manual();
    }

    @Test
    public void optionsSwitchSoundAndItsMusicAndSetBothVolumesInStepsOfTwenty() throws Exception {
        // Kind 16 opens the entry whose text is OPTIONS; its first item switches sound.
        Game.choose(16, 0);
        assertEquals("OPTIONS", RaceState.texts[RaceState.menu.selected().textId()]);
        Player[] players = Game.players();
        Player music = players[1];
        // FIRE flips sound whatever it was, the item's kind shows the new state (24 or 25), and a
        // second press when sound started on leaves sound and music on for the rest of the test.
        boolean on = RaceState.soundEnabled;
        Game.press(FIRE);
        assertEquals(!on, RaceState.soundEnabled);
        assertEquals(!on, SoundManager.enabled);
        assertEquals(on ? 25 : 24, RaceState.menu.selected().kind);
        assertEquals(!on, Game.playing(music));
        if (on) {
            Game.press(FIRE);
        }
        assertTrue(SoundManager.enabled);
        assertTrue(Game.playing(music));
        // The level starts at -1, so a match proves the game set the volume through the spy.
        int[] level = { -1 };
        players[1] = Game.volumeSpy(music, level);
        Game.press(DOWN);
        // At 100 RIGHT stays at 100; each LEFT takes 20 off, so two presses give 60, stored in
        // volumes[0] and set on the music player.
        RaceState.volumes[0] = 100;
        RaceState.gaugeValue = 100;
        Game.press(RIGHT);
        assertEquals(100, RaceState.gaugeValue);
        Game.press(LEFT);
        Game.press(LEFT);
        assertEquals(60, RaceState.volumes[0]);
        assertEquals(60, level[0]);
        // The real player goes back before leaving, so later tests find it.
        players[1] = music;
        SoundManager.loadSound(0, 6); // no effect is shipped: an effect loads or fails without an exception
        // DOWN moves to the second gauge, which shows volumes[1]; UP returns to the first one and
        // shows the 60 set above.
        Game.press(DOWN);
        assertEquals(RaceState.volumes[1], RaceState.gaugeValue);
        Game.press(UP);
        assertEquals(60, RaceState.gaugeValue);
        Game.ticks(1);
        // Leaving the options clears selectedKind to -1.
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(-1, RaceState.menu.selectedKind);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        // UP at the top of the help keeps the scroll at 0; two DOWN presses scroll to 2, and a
        // tick paints the scrolled text before leaving.
        Game.choose(17, 0);
        assertEquals(RaceState.HELP, RaceState.screenState);
        Game.press(UP);
        assertEquals(0, GameView.textScrollA);
        Game.press(DOWN);
        Game.press(DOWN);
        assertEquals(2, GameView.textScrollA);
        Game.ticks(1);
        Game.press(RaceState.SOFT_RIGHT);
        // The about screen keeps its own scroll, textScrollB.
        Game.choose(18, 0);
        assertEquals(RaceState.ABOUT, RaceState.screenState);
        Game.press(DOWN);
        assertEquals(1, GameView.textScrollB);
        Game.ticks(1);
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }

    /** A font file cut short is refused, not taken as a font without glyphs. */
    @Test
    public void aCutFontFileIsRefused() {
        // Only the first 20 bytes are passed: the constructor must throw a RuntimeException, and
        // returning normally reaches fail.
        byte[] data = ByteTransform.readResource("/fontSmall.ssf");
        try {
            new BitmapFont(new DataInputStream(new ByteArrayInputStream(data, 0, 20)), null);
            fail("a font without its glyphs");
        } catch (RuntimeException e) {
        }
    }

    @Test
    public void recordsKeepTheBestResultsMostPointsThenShortestTime() {
        // rankData holds three values per row; -2 in each row's first slot marks rows not yet
        // written.
        for (int i = 0; i < RaceState.rankData.length; i += 3) {
            RaceState.rankData[i] = -2;
        }
        // Rows sort by most points, then shortest time: (10, 1200) comes first, (6, 700) before
        // (6, 900), and the fourth row stays untouched at -2.
        RaceState.instance.addRecord(6, 900);
        RaceState.instance.addRecord(10, 1200);
        RaceState.instance.addRecord(6, 700);
        int[] r = RaceState.rankData;
        assertEquals(10, r[1]);
        assertEquals(700, r[5]);
        assertEquals(900, r[8]);
        assertEquals(-2, r[9]);
        // Eight records of 8 points fill the table to its last row; a record of 0 points then
        // ranks below all and is not kept.
        for (int i = 0; i < 8; i++) {
            RaceState.instance.addRecord(8, 100);
        }
        assertEquals(-1, r[r.length - 3]);
        assertEquals(8, r[r.length - 2]);
        RaceState.instance.addRecord(0, 50);
        assertEquals(8, r[r.length - 2]);
        // Kind 15 opens the records screen; after seven DOWN presses rankOffset, an index into
        // rankData, rests on the start of the third row from the end.
        Game.choose(15, 0);
        assertEquals(14, RaceState.screenState);
        for (int i = 0; i < 7; i++) {
            Game.press(DOWN);
        }
        assertEquals(r.length - 9, GameView.rankOffset);
        Game.ticks(1);
    }

    @Test
    public void achievementsCompleteFromTheirCountersAndOpenTheirDetail() {
        // Fresh arrays of 18 leave every other counter at 0: stats[0] at 9 completes nothing,
        // stats[11] at 1 completes achievement 11 and makes 12 available.
        RaceState.stats = new int[18];
        RaceState.seen = new boolean[18];
        RaceState.stats[0] = 9;
        RaceState.stats[11] = 1;
        RaceState.updateAchievements();
        assertTrue(!RaceState.completed[0] && !RaceState.available[1]);
        assertTrue(RaceState.completed[11] && RaceState.available[12]);
        assertEquals(1, RaceState.unlockedCount);
        assertEquals(RaceState.achievementRewards[11], RaceState.achievementScore);
        // FIRE on the first achievement while it is not completed leaves seen[0] false.
        Game.choose(14, 0);
        Game.press(FIRE);
        assertTrue(!RaceState.seen[0]);
        Game.press(RaceState.SOFT_RIGHT);
        RaceState.stats[0] = 10;
        RaceState.updateAchievements();
        assertTrue(RaceState.completed[0] && RaceState.available[1]);
        // The rewards of all 18 achievements add up to 5000.
        int sum = 0;
        for (int i = 0; i < 18; i++) {
            sum += RaceState.achievementRewards[i];
        }
        assertEquals(5000, sum);
        assertEquals(13, RaceState.screenState);
        // DOWN moves the list to 1; back on the now completed first entry, FIRE opens its detail
        // and marks it seen.
        Game.press(DOWN);
        assertEquals(1, ListScreen.selectedIndex);
        Game.press(UP);
        Game.press(FIRE);
        assertEquals(16, RaceState.screenState);
        assertTrue(RaceState.seen[0]);
        Game.ticks(1);
        Game.press(RaceState.SOFT_RIGHT);
        Game.press(RaceState.SOFT_RIGHT);
        assertEquals(RaceState.MENU, RaceState.screenState);
    }

    @Test
    public void progressIsSavedAndReadBack() {
        // Values changed after save and restored by load show that stats, volumes and rankData all
        // go through the store.
        RaceState.stats[3] = 42;
        RaceState.volumes[1] = 40;
        RaceState.rankData[1] = 77;
        RaceState.save();
        RaceState.stats[3] = 0;
        RaceState.volumes[1] = 100;
        RaceState.rankData[1] = 0;
        RaceState.load();
        assertEquals(42, RaceState.stats[3]);
        assertEquals(40, RaceState.volumes[1]);
        assertEquals(77, RaceState.rankData[1]);
    }

    @Test
    public void theDebugOverlaySwitchesWithTheStarKey() {
        // Each KEY_STAR press flips debug, and after a tick KeyState.keyCode still holds the last
        // key.
        boolean before = RaceState.debug;
        Game.press(Canvas.KEY_STAR);
        assertEquals(!before, RaceState.debug);
        Game.ticks(1);
        assertEquals(Canvas.KEY_STAR, KeyState.keyCode);
        Game.press(Canvas.KEY_STAR);
        assertEquals(before, RaceState.debug);
    }
}
