package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.Sequencer;

/** Test helper: the game started through its MIDlet on MicroEmulator's headless device. */
final class Game {
    /**
     * Set only by manual(), so a test must call manual() before ticks() paints here.
     */
    private static Graphics screen;

    /** Starts the game once and lets its own loop run. */
    static void live() throws Exception {
        if (RaceState.instance == null) {
            // Runs the MIDlet on MicroEmulator's headless device. The loop below waits at most 200
            // × 50 ms = 10 s for the splash screen and does not fail if it never comes.
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.RaceMidlet" });
            for (int i = 0; i < 200 && RaceState.screenState != RaceState.SPLASH; i++) {
                Thread.sleep(50);
            }
        } else if (!RaceState.running) {
            RaceState.running = true;
            new Thread(RaceState.instance).start();
        }
    }

    /** Stops the game's loop at the main menu, so a test steps it itself. */
    static void manual() throws Exception {
        if (RaceState.instance == null) {
            live();
        }
        // Waits at most 10 s for the sound question or the menu, or for the loop to stop by
        // itself.
        for (int i = 0; i < 200 && RaceState.running && RaceState.screenState != RaceState.SOUND_QUESTION
                && RaceState.screenState != RaceState.MENU; i++) {
            Thread.sleep(50);
        }
        // The 150 ms sleep gives the loop thread time to leave its pass, so that thread and the
        // test never step the game at once.
        RaceState.running = false;
        Thread.sleep(150);
        if (RaceState.screenState == RaceState.SOUND_QUESTION) {
            press(RaceState.SOFT_RIGHT);
        }
        // An off-screen image of the game's 128×149 screen, so paint() runs without a device
        // display.
        screen = Image.createImage(128, 149).getGraphics();
        // Every test starts from the same place: the main menu rebuilt from its root, outside a
        // championship.
        RaceState.setState(RaceState.MENU);
        RaceState.menu = RaceState.mainMenu = new Menu(root());
        RaceState.inChampionship = false;
    }

    /**
     * Climbs parent links from the first item of the main menu. This finds the root even when a
     * submenu was left showing.
     */
    private static MenuItem root() {
        MenuItem item = RaceState.mainMenu.itemAt(0);
        while (item.parent != null) {
            item = item.parent;
        }
        return item;
    }

    /**
     * One tap: pressed, then released, with no tick in between.
     */
    static void press(int keyCode) {
        RaceState.instance.keyPressed(keyCode);
        RaceState.instance.keyReleased(keyCode);
    }

    /**
     * The key stays down until a later press() of the same key releases it.
     */
    static void hold(int keyCode) {
        RaceState.instance.keyPressed(keyCode);
    }

    /** Runs ticks of the game, painting each one as the phone would. */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            RaceState.instance.tick();
            RaceState.instance.paint(screen);
        }
    }

    /** Picks an entry of the main menu (by its text id) and, inside it, another one. */
    static void choose(int kind, int subKind) {
        // Key -2 moves down and -5 is fire. Each search stops after 20 steps without failing. A
        // subKind of 0 opens only the top-level entry.
        assertEquals(RaceState.MENU, RaceState.screenState);
        RaceState.menu = RaceState.mainMenu = new Menu(root());
        for (int i = 0; i < 20 && RaceState.menu.selected().kind != kind; i++) {
            press(-2);
        }
        press(-5);
        for (int i = 0; i < 20 && subKind != 0 && RaceState.menu.selected().kind != subKind; i++) {
            press(-2);
        }
        if (subKind != 0) {
            press(-5);
        }
    }

    /** The game's MIDI players: menu, options, win, lose and checkpoint. */
    static Player[] players() throws Exception {
        Field f = SoundManager.class.getDeclaredField("midiPlayers");
        f.setAccessible(true);
        return (Player[]) f.get(null);
    }

    /** Whether a player is started and the Java Sound sequencer that MicroEmulator plays it on runs. */
    static boolean playing(Player p) throws Exception {
        // Reads the Java Sound sequencer held by MicroEmulator's player. A STARTED state alone
        // does not show that music is sounding.
        Field f = p.getClass().getDeclaredField("sequencer");
        f.setAccessible(true);
        Sequencer s = (Sequencer) f.get(p);
        return p.getState() == Player.STARTED && s != null && s.isRunning();
    }

    /** A player that passes all to another one, but keeps in level[0] what is set on its volume control. */
    static Player volumeSpy(final Player p, final int[] level) {
        // Every call except getControl goes to p. getControl, whatever name it is given, returns a
        // VolumeControl whose every call stores its first argument, an Integer, in level[0] and
        // returns it.
        return (Player) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] { Player.class },
                (o, m, a) -> !m.getName().equals("getControl") ? m.invoke(p, a)
                        : Proxy.newProxyInstance(Game.class.getClassLoader(), new Class[] { VolumeControl.class },
                                (c, n, b) -> level[0] = (Integer) b[0]));
    }

    /** Runs the loader, then the countdown. */
    static void loadAndCount(int runningState) {
        // At most 400 ticks, 20 s at 20 ticks a second, for the loader and the countdown together.
        for (int i = 0; i < 400 && RaceState.screenState != runningState; i++) {
            ticks(1);
        }
        assertEquals(runningState, RaceState.screenState);
    }

    /**
     * Rides the player's bike for a number of ticks, steering at the waypoint after the last one
     * passed, or through the middle of the next checkpoint line.
     */
    static void ride(int count) {
        ride(count, false);
    }

    static void ride(int count, boolean gates) {
        Kart k = RaceState.player;
        for (int i = 0; i < count; i++) {
            short[] w = GameView.waypoints;
            short[] c = GameView.segments;
            // Waypoints are x,y pairs, so +2 steps one waypoint and % wraps around the lap. For
            // example, with 5 waypoints (10 shorts) and waypointIndex 8, next is 0 and after is 2.
            int next = (k.waypointIndex + 2) % w.length, after = (next + 2) % w.length;
            if (MathUtil.distance(k.x + GameView.cameraX, k.y + GameView.cameraY, w[after], w[after + 1])
                    < MathUtil.distance(w[next], w[next + 1], w[after], w[after + 1])) {
                next = after; // put back on the road past the next waypoint: no turning back to it
            }
            // Checkpoint lines take 5 shorts each. In gate mode the rider aims at the mean x of
            // the line's two ends.
            int x = gates ? (c[k.checkpointIndex] + c[k.checkpointIndex + 2]) / 2 : w[next];
            int y = gates ? c[k.checkpointIndex + 1] + 40 : w[next + 1];
            int want = MathUtil.angleBetween(k.x + GameView.cameraX, k.y + GameView.cameraY, x, y);
            // Folds the angle difference into -180..179. For example, want 10 and heading 350 give
            // a turn of 20, which steers left.
            int turn = ((want - k.heading) % 360 + 540) % 360 - 180;
            k.accelerating = true;
            // In mode 1 the speed tier is raised once speed comes within 10 of the current tier's
            // threshold, up to tier 6.
            if (k.mode == 1 && k.speedTier < 6 && k.speed >= Kart.speedThresholds[k.speedTier] - 10) {
                k.raiseTier();
            }
            // Steers only beyond 8 degrees and above speed 60. Otherwise both flags are false and
            // the bike goes straight.
            k.steerLeft = turn > 8 && k.speed > 60;
            k.steerRight = turn < -8 && k.speed > 60;
            ticks(1);
        }
    }
}
