/*
 * Runs a game whose whole state lives in static fields, with screenState as the switch every part
 * reads. run() loops: tick() advances the logic of the current state, repaint() and
 * serviceRepaints() draw it through paint(), and the thread sleeps out the rest of a 50 ms frame.
 * keyPressed() handles input per state and moves between states only through setState, which also
 * resets the per-state frame counter; tick() and keyPressed() are synchronized on the canvas, so a
 * key never lands in the middle of a tick. Resources load one step per tick after startLoading,
 * levels come from a whitespace-separated number file, and progress goes to two record stores,
 * "motoracing" and "championship".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: a Canvas that runs 20 ticks a second, takes the keys and paints
 * the screen of the current state through GameView.
 */
public final class RaceState extends Canvas implements Runnable {
    // screen states
    static final int LOADER = 0, SOUND_QUESTION = 1, SPLASH = 2, EXIT_QUESTION = 3, COVER = 4, MENU = 5,
            PAUSED = 7, ERROR = 8, ALERT = 9, RACE_LOADER = 10, HELP = 11, ABOUT = 12, RACING = 59,
            RESULTS = 71, GARAGE = 18, RACE_CARD = 19, HUB = 20, SHOP = 21, CHAMPION = 22, INTRO = 23;
    /**
     * Raw key codes of the soft keys; keyPressed also reuses them as action values, after swapping
     * them when the layout is right to left.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static RaceMidlet midlet;
    static RaceState instance;
    /**
     * Cleared only when the exit is confirmed, which ends the loop in run().
     */
    static boolean running = true;
    /** Debug overlay (fps, memory, screen size, last key): switched by the '*' key. */
    public static boolean debug;

    /**
     * Shared by the countdowns (reset at 80) and by races and events, where it counts ticks and
     * becomes the time entered into the records.
     */
    public static int frameCount;
    /** Game clock in ms, 50 a tick: the time of animations. */
    public static long currentTime;
    /**
     * Changed only through setState, so framesInState always counts from the latest change.
     */
    public static int screenState;
    /**
     * 0 or 1 is the race gearbox from the setup pages, 2, 3, 5 and 6 the training events; it picks
     * the kart mode and, for states without their own case in paint, the drawing routine.
     */
    public static int screenMode;
    /**
     * The state an alert goes back to when a soft key closes it.
     */
    public static int subScreen;
    public static String[] texts;
    /**
     * Points to mainMenu or hubMenu; backToMenu and enterHub swap it.
     */
    public static Menu menu;
    public static long blinkStart;
    /**
     * Kept between 0 and 100 in steps of 20 by the left and right keys on a volume item.
     */
    public static int gaugeValue = 100;
    /**
     * Index 0 music, index 1 effects, matching item kinds 8 and 9 through kind - 8.
     */
    static int[] volumes = { 100, 100 };
    /**
     * Its kind is rewritten to 24 or 25 so the options list shows the sound switch as it stands.
     */
    private static MenuItem soundItem;
    public static boolean soundEnabled;

    public static int stepsLoaded;
    /**
     * Number of byte pairs in loadSteps; the loader draws its progress from stepsLoaded against
     * this.
     */
    public static int stepCount = 1;
    /**
     * Pairs of bytes, each pair handed to GameView.loadResource on one tick.
     */
    private static byte[] loadSteps;
    private static int stateAfterLoading;
    /**
     * -1 while not paused; pause() uses it to avoid overwriting the state to return to when called
     * twice.
     */
    private static int pausedState = -1;
    /** The tune that the pause stopped, played again on resume. */
    private static int pausedMidi = -1;
    /**
     * Reset by setState; splash and cover leave after 40 ticks, two seconds.
     */
    private static int framesInState;

    // race
    public static Kart player;
    public static Racer[] racers = new Racer[0];
    /**
     * Rivals now in the race; the player is not counted, so rows of rankings and playerIds number
     * racerCount + 1.
     */
    public static int racerCount;
    /**
     * One row per rider; column 1 is -1 while the row is free (see rankSlot), column 0 holds the
     * rider, -1 for the player, so rankings[i][0] + 1 indexes cupPoints.
     */
    public static int[][] rankings = new int[1][2];
    /**
     * After an elimination race, the rider of each place: -1 for the player, otherwise a rival
     * slot.
     */
    public static int[] playerIds = new int[1];
    public static int maxLaps;
    public static int difficulty;
    public static boolean eliminationMode, skidMarksEnabled, timeAttack, showRanking, raining, stageCleared;
    public static int timeRemaining;
    public static int[] stats = new int[18];
    public static boolean inChampionship;
    public static Object trackBuffer;
    /**
     * Holds camX and camY while a level is read, then the starting grid as triples {x, y,
     * heading}, slot 0 the player.
     */
    private static short[] grid;
    /**
     * State the in-race menu returns to on resume.
     */
    private static int resumeState;
    /**
     * Rival count kept so that restartRace can restore racerCount.
     */
    private static int startRacers;
    /** Timing grades of the acceleration event: 2 perfect, 1 good, 0 bad per gear change. */
    private static int grades;

    // quick race setup: rows 0 type, 1 circuit, 2 laps, 3 rivals, 4 weather, 5 difficulty, 6 gearbox, 7 circuit subtitle
    public static String[][] optionTexts;
    /**
     * The values chosen on the quick race pages, one per row listed above; the defaults pick race
     * type 0, laps entry 2 (three laps), rivals entry 2 (three rivals), weather 0, difficulty
     * entry 1 and gearbox 0.
     */
    public static int[] cupSelections = { 0, 0, 2, 2, 0, 1, 0, 0 };
    public static int selectedRow;
    /**
     * Rows with special roles: focusRow is the race type, focusCol the circuit, focusRow2 the
     * subtitle row that always follows the circuit.
     */
    public static int focusRow = 0, focusCol = 1, focusRow2 = 7, rowA = 5, rowB = 6;

    // in-race menu and its confirmations
    public static String[] menuItems;
    /**
     * menuTop is the first of two visible rows of the in-race menu; keyPressed keeps the cursor
     * inside that window.
     */
    public static int menuCursor, menuTop;

    // members read by screens of the championship, training and records
    /** Rounds of the championship: circuit, laps, weather (1 = rain). */
    public static int[][] cupTracks = { { 0, 2, 0 }, { 1, 2, 1 }, { 2, 3, 0 } };
    /** Championship points of the player (0) and of the rivals (1 + slot), and those of the last round. */
    static int[] cupPoints = new int[6], gained = new int[6];
    static Menu mainMenu, hubMenu;
    /**
     * trackNumber, trackLaps and trackWeather are column indices into a row of cupTracks; cupIndex
     * is the current round.
     */
    public static int cupIndex, trackNumber = 0, trackLaps = 1, trackWeather = 2;
    /**
     * The garage choices: [0] difficulty (option row 5), [1] gearbox and screen mode (option row
     * 6).
     */
    public static int[] cupPicks = new int[2];
    /**
     * Which garage row is selected, 0 or 1.
     */
    public static int cupSlot;
    public static boolean active, confirmed, footerOnly, showHint, showSoftKey, upgradeAvailable;
    /**
     * Geometry of the acceleration gauge, set in restartRace; needleY rises from panelBottom
     * towards panelTop.
     */
    public static int panelTop, panelBottom, barOffset, barsHeight, stepSize, needleY, hintIndex;
    public static long lastEventTime;
    public static int accelerationScore, brakingScore, zigzagScore, miniCircuitScore, coinCount, eventTimeLeft, raceTime;
    /** Upgrade levels bought (meterA top speed, B acceleration, C handling) on top of the bike's own. */
    public static int meterA, meterAValue = 4, meterB, meterBValue = 4, meterC, meterCValue = 4;
    /** Records, nine rows {rider, points, time}; rider -2 marks an empty row. */
    public static int[] rankData = { -2, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0, -2, 0, 0,
            -2, 0, 0 };

    // achievements (ListScreen)
    public static String[] names = new String[18], descriptions = new String[18];
    public static boolean[] completed = new boolean[18], seen = new boolean[18], available = new boolean[18];
    /** Reward of each achievement; they add up to 5000. */
    public static int[] achievementRewards = { 50, 100, 150, 250, 400, 600, 200, 200, 200, 200, 500, 50, 100, 200, 300, 500,
            700, 300 };
    /** The value of stats[i] that completes achievement i. */
    private static final int[] goals = { 10, 25, 50, 100, 200, 400, 1, 1, 1, 1, 1, 1, 3, 5, 10, 20, 50, 1 };
    /**
     * Recomputed from scratch by updateAchievements.
     */
    public static int unlockedCount, achievementScore;

    private final GameView view;

    /**
     * The order matters: the string table must be read before load, whose updateAchievements
     * copies names from it, and before optionTexts is built from it; startLoading comes last so
     * the first state is the loader.
     */
    public RaceState(RaceMidlet midlet) {
        RaceState.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        loadTexts();
        load();
        view = new GameView(this);
        new ListScreen(this);
        new SoundManager();
        // Rows follow the setup rows: race types, circuits, laps 1 to 5, rivals 1 to 5, weather,
        // difficulty, gearbox, circuit subtitles.
        optionTexts = new String[][] { textsAt(new int[] { 52, 53, 54 }), textsAt(new int[] { 68, 69, 70 }),
                numbers(5), numbers(5), textsAt(new int[] { 46, 47 }), textsAt(new int[] { 90, 91, 92 }),
                textsAt(new int[] { 93, 97 }), textsAt(new int[] { 71, 72, 75 }) };
        // Top level of the main menu; its children at index 2 (kind 6, training) and 5 (kind 16,
        // options) get submenus below.
        MenuItem root = items(null, new int[] { 4, 5, 6, 14, 15, 16, 17, 18, 19 });
        items((MenuItem) root.children.elementAt(2), new int[] { 26, 27, 29, 37 });
        items((MenuItem) root.children.elementAt(5), new int[] { 24, 8, 9 });
        // The first options item, whose kind setSound flips between 24 and 25.
        soundItem = (MenuItem) ((MenuItem) root.children.elementAt(5)).children.elementAt(0);
        menu = mainMenu = new Menu(root);
        hubMenu = new Menu(items(null, new int[] { 40, 21, 38 }));
        // Loads the start-up resources, then the splash screen follows.
        startLoading(new byte[] { 0, 2, 2, 2, 0, 1, 1, 1, 3, 1, 6, 1, 16, 1, 6, 0, 7, 0, 14, 0, 0, 3 }, SPLASH);
    }

    /** Items of these kinds under parent, or under a new top level when parent is null. */
    private static MenuItem items(MenuItem parent, int[] kinds) {
        // A top-level list gets a parent of kind -1, which is what selectedKind reads after
        // Menu.back returns to the top.
        if (parent == null) {
            parent = new MenuItem(-1, null);
        }
        for (int i = 0; i < kinds.length; i++) {
            new MenuItem(kinds[i], parent);
        }
        return parent;
    }

    private static String[] textsAt(int[] ids) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            s[i] = texts[ids[i]];
        }
        return s;
    }

    /**
     * Labels "1" to count, e.g. count 5 gives "1".."5".
     */
    private static String[] numbers(int count) {
        String[] s = new String[count];
        for (int i = 0; i < count; i++) {
            s[i] = String.valueOf(i + 1);
        }
        return s;
    }

    /** The string table: texts.txt, one entry a line, "\n" standing for a line break. */
    private static void loadTexts() {
        // Reads byte by byte, so each byte becomes one char; a missing resource throws on in.read
        // and lands in the catch, leaving an empty table.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = GameView.class.getResourceAsStream("/texts.txt");
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a trailing newline is still kept.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Can't read texts.txt");
        }
        // Whatever lines were read before a failure are still published.
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    private static void startLoading(byte[] steps, int next) {
        loadSteps = steps;
        stepsLoaded = 0;
        stepCount = steps.length / 2;
        stateAfterLoading = next;
        // The splash path uses the start-up loader screen; any other destination uses the race
        // loader.
        setState(next == SPLASH ? LOADER : RACE_LOADER);
    }

    static void setState(int state) {
        screenState = state;
        framesInState = 0;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The frame takes 50 ms whatever tick and paint cost, but the thread always sleeps at
            // least 5 ms: 30 ms of work sleeps 20, 48 ms sleeps 5.
            long left = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One step of the game, 20 a second. */
    synchronized void tick() {
        // The clock moves a fixed 50 ms per tick, not by real elapsed time, so animations slow
        // down along with the game.
        currentTime += 50;
        framesInState++;
        switch (screenState) {
        case LOADER:
        case RACE_LOADER:
            // One resource per tick, so the progress bar gets painted between steps.
            if (stepsLoaded < stepCount) {
                GameView.loadResource(loadSteps[stepsLoaded * 2], loadSteps[stepsLoaded * 2 + 1]);
                stepsLoaded++;
            } else {
                setState(stateAfterLoading);
            }
            break;
        case SPLASH:
            if (framesInState > 40) {
                setState(COVER);
            }
            break;
        case COVER:
            if (framesInState > 40) {
                setState(SOUND_QUESTION);
            }
            break;
        // Countdowns before each event or race: after 80 ticks (four seconds) 40, 43, 51 and 55
        // move to the event state one above; 60 goes to RACING because 61 is no racing state.
        case 40:
        case 43:
        case 51:
        case 55:
        case 60:
            frameCount++;
            if (frameCount >= 80) {
                frameCount = 0;
                setState(screenState == 60 ? RACING : screenState + 1);
            }
            break;
        case RACING:
        // State 67 is the race after the player finished; raceTick lets the kart coast there.
        case 67:
            raceTick();
            break;
        case 41:
            frameCount++;
            player.update();
            // The needle climbs 2 pixels a tick and stops at panelTop.
            needleY = Math.max(panelTop, needleY - 2);
            GameView.updateVisible();
            // Ends two real seconds after the last gear change once the top tier is reached; with
            // grades summed to 9 the score is 10.
            if (player.speedTier == 6 && System.currentTimeMillis() > lastEventTime + 2000) {
                active = false;
                accelerationScore = grades >= 11 ? 15 : grades >= 8 ? 10 : grades >= 4 ? 5 : 0;
                endEvent(6, accelerationScore);
            }
            break;
        case 44:
        case 45:
        case 53:
            // 45 and 53 follow the braking and zigzag events: the kart only coasts to a stop.
            if (screenState != 44) {
                player.coastDown();
            } else {
                raceTime++;
                frameCount++;
                player.driveAlongTrack();
                // The braking run ends when the kart reaches checkpoint 55 or stands still past
                // checkpoint 5.
                if (player.checkpointIndex >= 55 || player.speed == 0 && player.checkpointIndex >= 5) {
                    int stop = player.checkpointIndex;
                    // Stopping at exactly checkpoint 45 scores 15, at 40 or 50 scores 10, anywhere
                    // else 5; still moving at 55 scores 0.
                    brakingScore = player.speed != 0 ? 0 : stop == 45 ? 15 : stop == 40 || stop == 50 ? 10 : 5;
                    endEvent(7, brakingScore);
                }
            }
            GameView.updateVisible();
            break;
        case 52:
        case 56:
            frameCount++;
            player.update();
            GameView.updateVisible();
            // Zigzag is cleared once every checkpoint is passed, since segments holds five shorts
            // per checkpoint.
            stageCleared = screenState == 52 && player.checkpointCount >= GameView.segments.length / 5;
            if (--eventTimeLeft <= 0 || stageCleared) {
                // Zigzag starts with 900 ticks: cleared with more than 300 left (within 30
                // seconds) scores 15, more than 150 scores 10, otherwise 5. Mini circuit scores 3
                // per completed lap up to 15, e.g. lapCount 4 gives 9.
                zigzagScore = !stageCleared ? 0 : eventTimeLeft > 300 ? 15 : eventTimeLeft > 150 ? 10 : 5;
                miniCircuitScore = Math.min(15, (player.lapCount - 1) * 3);
                endEvent(screenState == 52 ? 8 : 9, screenState == 52 ? zigzagScore : miniCircuitScore);
            }
            break;
        }
    }

    /** A training event ends: its verdict, and a feat when the score is the best one. */
    private void endEvent(int feat, int points) {
        // Moves to the verdict state one above the event state (41 to 42, 44 to 45, 52 to 53, 56
        // to 57).
        setState(screenState + 1);
        // Feats 6 to 8 need the top score of 15; the mini circuit feat (9) needs lapCount above 5.
        if (points == 15 && feat != 9 || feat == 9 && player.lapCount > 5) {
            stats[feat] = 1;
        }
        // The braking event records raceTime, the others frameCount.
        addRecord(points, screenMode == 3 ? raceTime : frameCount);
    }

    private void raceTick() {
        frameCount++;
        if (timeAttack && timeRemaining > 0) {
            timeRemaining--;
        }
        if (player.passedCheckpoint) {
            player.passedCheckpoint = false;
            // A checkpoint adds 60 ticks (three seconds) to the time attack clock.
            if (timeAttack && timeRemaining > 0) { // none once the clock is out: the race ends at the line
                timeRemaining += 60;
            }
            // Checkpoint sound, tune 4 played once.
            SoundManager.playMidi(4, 1);
        }
        if (screenState == RACING) {
            player.update();
            if (player.finished) {
                finishRace();
            }
        } else {
            player.coastDown();
        }
        // Rivals keep running in both states, so they can still reach the line after the player.
        for (int i = 0; i < racerCount; i++) {
            racers[i].update();
        }
        GameView.updateVisible();
    }

    private void finishRace() {
        setState(67);
        // Clears the controls so the coasting kart in state 67 neither steers nor brakes from keys
        // still held.
        player.accelerating = player.braking = player.steerLeft = player.steerRight = player.handbrake = false;
        // In elimination the standings are written into playerIds here, with the player's entry at
        // place - 1.
        if (eliminationMode) {
            // the standings are settled: the rivals ride on to a stop without dropping out
            eliminationMode = false;
            playerIds[player.place - 1] = -1;
            // the riders left take the free entries in place order
            for (int i = 0; i < racerCount; i++) {
                racers[i].finished = true;
                int at = 0;
                for (int j = 0; j < racerCount; j++) {
                    // at counts the rivals ahead of rival i, ties broken by index, so each rival
                    // gets a distinct rank among the rivals.
                    int gap = racers[j].getPlace() - racers[i].getPlace();
                    at += gap < 0 || gap == 0 && j < i ? 1 : 0;
                }
                // Entries from the player's index up move one down: player in place 2 means rival
                // rank 0 goes to entry 0 and rival rank 1 to entry 2.
                playerIds[at < player.place - 1 ? at : at + 1] = racers[i].slot;
            }
        }
        // Tune 2 for a win, tune 3 for any other place.
        SoundManager.playMidi(player.place == 1 ? 2 : 3, 1);
        // In a championship each prize flag set on Kart.achievements adds its coins.
        for (int i = 0; inChampionship && i < Kart.achievements.length; i++) {
            coinCount += Kart.achievements[i] ? Kart.prizeCoins[i] : 0;
        }
        // Time attack enters completed laps as points; other races enter the points of the
        // finishing place, e.g. second place gives 8.
        addRecord(timeAttack ? player.lapCount - 1 : pointsOf(player.place - 1), frameCount);
    }

    /** Lets the riders still on track finish, so the results hold every time. */
    private void completeRankings() {
        // Runs whole race ticks at once, at most 20000 (1000 seconds of game time), until every
        // rival is finished; it runs inside keyPressed, so tick() waits meanwhile. Elimination and
        // time attack skip it.
        for (int guard = 0; guard < 20000 && !showRanking && !timeAttack; guard++) {
            boolean all = true;
            for (int i = 0; i < racerCount; i++) {
                all &= racers[i].finished;
            }
            if (all) {
                return;
            }
            raceTick();
        }
    }

    /**
     * States with no case of their own (countdowns, events, verdicts, the race and state 67) fall
     * to the default and draw by screenMode.
     */
    protected void paint(Graphics g) {
        switch (screenState) {
        case LOADER:
        case RACE_LOADER:
            GameView.drawProgressBar(g);
            break;
        case SOUND_QUESTION:
            GameView.drawSoundQuestion(g);
            break;
        case SPLASH:
            GameView.drawSplashScreen(g);
            break;
        case COVER:
            GameView.drawCover(g);
            break;
        case EXIT_QUESTION:
            GameView.drawExitQuestion(g);
            break;
        case MENU:
            GameView.drawMainMenu(g);
            break;
        case PAUSED:
            GameView.drawPaused(g);
            break;
        case ERROR:
            GameView.drawTooManyObjects(g);
            break;
        case HELP:
        case ABOUT:
            GameView.drawHelpAbout(g);
            break;
        case 13:
        case 16:
            GameView.drawAchievements(g);
            break;
        case 14:
            GameView.drawRanking(g);
            break;
        case 30:
            GameView.drawRaceSetup(g);
            break;
        case 31:
            GameView.drawRaceOptions(g);
            break;
        case 32:
            GameView.drawRiderSetup(g);
            break;
        case 62:
            GameView.drawRaceMenu(g);
            break;
        case 63:
        case 64:
        case 65:
        case 66:
            GameView.drawRaceConfirm(g);
            break;
        case RESULTS:
            GameView.drawResults(g);
            break;
        case INTRO:
            GameView.drawIntro(g);
            break;
        case GARAGE:
            GameView.drawGarage(g);
            break;
        case HUB:
            GameView.drawChampionshipHub(g);
            break;
        case RACE_CARD:
            GameView.drawRaceCard(g);
            break;
        case SHOP:
            GameView.drawShop(g);
            break;
        case CHAMPION:
            GameView.drawChampion(g);
            break;
        case 24:
        case 25:
        case 26:
            GameView.drawChampionshipTable(g);
            break;
        case ALERT:
            // An alert that returns to the hub is drawn over the hub.
            if (subScreen == HUB) {
                GameView.drawChampionshipHub(g);
            }
            GameView.drawAlert(g);
            break;
        default:
            if (screenMode == 2) {
                GameView.drawAccelerationTest(g);
            } else if (screenMode == 3) {
                GameView.drawBrakingTest(g);
            } else if (screenMode == 5) {
                GameView.drawZigzagTest(g);
            } else if (screenMode == 6) {
                GameView.drawMiniCircuit(g);
            } else {
                GameView.drawRace(g);
            }
        }
        if (debug) {
            DebugOverlay.drawOverlay(g, getWidth(), getHeight());
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        KeyState.keyCode = keyCode;
        int action = 0;
        try {
            // Codes with no game action leave action 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            // == binds before ^, so with rightToLeft set the physical left soft key (-6) gives
            // SOFT_RIGHT and the right one gives SOFT_LEFT.
            action = keyCode == SOFT_LEFT ^ Config.rightToLeft ? SOFT_LEFT : SOFT_RIGHT;
        } else if (keyCode == KEY_STAR) {
            debug = !debug;
        }
        // Fire and the left soft key both confirm.
        boolean select = action == FIRE || action == SOFT_LEFT;
        switch (screenState) {
        case SPLASH:
        case COVER:
            // Any key skips the splash and the cover.
            setState(screenState == SPLASH ? COVER : SOUND_QUESTION);
            break;
        case SOUND_QUESTION:
            if (action == SOFT_LEFT || action == SOFT_RIGHT) {
                setSound(action == SOFT_LEFT);
                setState(MENU);
            }
            break;
        case EXIT_QUESTION:
            if (action == SOFT_LEFT) {
                running = false;
                midlet.notifyDestroyed();
            } else if (action == SOFT_RIGHT) {
                setState(MENU);
            }
            break;
        case PAUSED:
            if (action == FIRE || keyCode == KEY_NUM5) {
                setState(pausedState);
                pausedState = -1;
                // Tunes 0 and 1 (menu and options music) resume looping, the others play once.
                SoundManager.playMidi(pausedMidi, pausedMidi < 2 ? -1 : 1);
            }
            break;
        case MENU:
            menuKey(action, select);
            break;
        case ERROR:
            if (action == SOFT_LEFT) {
                setState(MENU);
            }
            break;
        case HELP:
        case ABOUT:
        case 14:
            if (action == SOFT_RIGHT) {
                setState(MENU);
            } else if (action == UP || action == DOWN) {
                int step = action == UP ? -1 : 1;
                if (screenState == HELP) {
                    GameView.textScrollA = Math.max(0, GameView.textScrollA + step);
                } else if (screenState == ABOUT) {
                    GameView.textScrollB = Math.max(0, GameView.textScrollB + step);
                } else {
                    // The records page moves a whole row of three ints per key and stops where the
                    // last page is full; with 27 ints and 5 rows a page, rankOffset stays between
                    // 0 and 12.
                    GameView.rankOffset = Math.max(0, Math.min(rankData.length - GameView.pageItemCount * 3, GameView.rankOffset + step * 3));
                }
            }
            break;
        case 13:
        case 16:
            if (action == SOFT_RIGHT) {
                setState(screenState == 13 ? MENU : 13);
            } else if (screenState == 13 && action == UP) {
                ListScreen.scrollDown();
            } else if (screenState == 13 && action == DOWN) {
                ListScreen.scrollUp();
            } else if (screenState == 13 && select) {
                // Opening an achievement marks it seen only if it is completed, then saves.
                seen[ListScreen.selectedIndex] |= completed[ListScreen.selectedIndex];
                setState(16);
                save();
            }
            break;
        case 30:
        case 31:
        case 32:
            setupKey(action);
            break;
        case 41:
            if ((action == FIRE || action == UP) && player.speedTier < 6) {
                // Grade of a gear change by needle height: with panelTop 30, stepSize 10 and
                // barOffset 5, y in [66, 86) grades 2 and y in [56, 96) grades 1. The needle
                // starts at 110 and climbs 2 a tick, so a press 13 to 22 ticks after the last
                // change grades 2.
                int grade = needleY >= panelTop + 1 + stepSize * 3 + barOffset
                        && needleY < panelTop + 1 + stepSize * 5 + barOffset ? 2
                        : needleY >= panelTop + 1 + stepSize * 2 + barOffset
                                && needleY < panelTop + 1 + stepSize * 6 + barOffset ? 1 : 0;
                hintIndex = grade;
                grades += grade;
                showHint = true;
                lastEventTime = System.currentTimeMillis();
                // The needle drops back to the bottom for the next gear.
                needleY = panelBottom;
                player.raiseTier();
                // Only a graded press stops here; other keys in state 41 fall through to the race
                // keys.
                break;
            }
            // other keys as in the other events: fall through
        case 44:
        case 52:
        case 56:
        case 60:
        case RACING:
            // The left soft key opens the in-race menu, also during the countdown 60, but not
            // while the kart is recovering.
            if (action == SOFT_LEFT && !player.recovering) {
                resumeState = screenState;
                menuItems = textsAt(new int[] { 48, 49, 50 });
                menuCursor = menuTop = 0;
                setState(62);
            } else {
                steer(action, true);
            }
            break;
        case 62:
            if (action == UP && menuCursor > 0) {
                // Moving up past the window's top row scrolls it; the window shows menuTop and
                // menuTop + 1.
                menuTop = --menuCursor < menuTop ? menuCursor : menuTop;
            } else if (action == DOWN && menuCursor < menuItems.length - 1) {
                // Moving down past the second row scrolls: with three items, cursor 1 to 2 makes
                // menuTop 1.
                menuTop = ++menuCursor > menuTop + 1 ? menuCursor - 1 : menuTop;
            } else if (action == SOFT_RIGHT || select && menuCursor == 0) {
                setState(resumeState);
            } else if (select) {
                // Item 1 asks to restart (63); item 2 asks to quit, 66 for training events, 65 in
                // a championship, 64 for a quick race.
                setState(menuCursor == 1 ? 63 : screenMode > 1 ? 66 : inChampionship ? 65 : 64);
            }
            break;
        case 63:
        case 64:
        case 65:
        case 66:
            if (action == SOFT_LEFT && screenState == 63) {
                // The map is rendered again after the riders return to the grid.
                restartRace();
                GameView.renderMap();
            } else if (action == SOFT_LEFT && screenState == 65) {
                enterHub();
            } else if (action == SOFT_LEFT) {
                backToMenu();
            } else if (action == SOFT_RIGHT) {
                setState(62);
            }
            break;
        case 45:
        case 53:
            // The verdict after braking or zigzag opens only once the kart stands still.
            if (action == SOFT_LEFT && player.speed == 0) {
                setState(screenState + 1);
            }
            break;
        case 42:
        case 46:
        case 54:
        case 57:
            if (action == SOFT_LEFT) {
                backToMenu();
            }
            break;
        case 67:
            if (action == SOFT_LEFT) {
                // The results need every rider placed, so the remaining riders finish first.
                completeRankings();
                setState(inChampionship ? 24 : RESULTS);
                GameView.listOffset = GameView.pageStart = 0;
                // Each row of rankings is a finishing place, so row i earns pointsOf(i) for its
                // rider; gained keeps the last round for the table.
                for (int i = 0; inChampionship && i < rankings.length; i++) {
                    gained[rankings[i][0] + 1] = pointsOf(i);
                    cupPoints[rankings[i][0] + 1] += pointsOf(i);
                }
            }
            break;
        case 24:
        case 25:
        case 26:
            if (action == UP || action == DOWN) {
                int step = screenState == 26 ? 3 : 1;
                // State 26 scrolls in triples of the standings, the others one row at a time, up
                // to the last full page.
                int rows = rankings.length * step - GameView.pageSizeSmall * step;
                GameView.pageStart = Math.max(0, Math.min(rows, GameView.pageStart + (action == UP ? -step : step)));
            } else if (action == SOFT_LEFT || action == SOFT_RIGHT && screenState < 26) {
                GameView.pageStart = 0;
                if (screenState < 26) {
                    setState(screenState + 1);
                } else {
                    nextRound();
                }
            }
            break;
        case INTRO:
            if (action == SOFT_LEFT) {
                // Left takes up the saved championship; right starts a new one through the garage.
                loadChampionship(true);
                enterHub();
            } else if (action == SOFT_RIGHT) {
                setState(GARAGE);
            }
            break;
        case GARAGE:
            if (action == UP || action == DOWN) {
                // Two rows, so up and down both switch.
                cupSlot = 1 - cupSlot;
            } else if (action == LEFT || action == RIGHT) {
                int value = cupPicks[cupSlot] + (action == LEFT ? -1 : 1);
                // Difficulty has three entries, gearbox two, from option rows 5 and 6.
                if (value >= 0 && value < optionTexts[cupSlot + 5].length) {
                    cupPicks[cupSlot] = value;
                }
            } else if (select) {
                newChampionship();
                enterHub();
            } else if (action == SOFT_RIGHT && showSoftKey) {
                backToMenu();
            }
            break;
        case HUB:
            if (action == UP || action == DOWN) {
                // Wraps around: up adds size - 1, which is one less modulo size.
                menu.index = (menu.index + (action == UP ? menu.size() - 1 : 1)) % menu.size();
                blinkStart = System.currentTimeMillis();
            } else if (action == SOFT_RIGHT) {
                saveChampionship();
                backToMenu();
            } else if (select && menu.selected().kind == 40) {
                setState(RACE_CARD);
            } else if (select && menu.selected().kind == 21) {
                GameView.selectedSetting = 0;
                updateShop();
                setState(SHOP);
            } else if (select) {
                // Any other hub item (kind 38) only clears confirmed and sets selectedKind to 38.
                confirmed = false;
                menu.selectedKind = 38;
            }
            break;
        case ALERT:
            if (action == SOFT_LEFT || action == SOFT_RIGHT) {
                confirmed = action == SOFT_LEFT;
                menu.selectedKind = -1;
                setState(subScreen);
                // Confirming an alert that returns to the hub ends the championship, which leaves
                // for the main menu.
                if (confirmed && subScreen == HUB) {
                    endChampionship();
                }
            } else if (action == UP || action == DOWN) {
                GameView.textScrollPos = Math.max(0, GameView.textScrollPos + (action == UP ? -1 : 1));
            }
            break;
        case RACE_CARD:
            if (action == SOFT_LEFT) {
                // The championship gearbox becomes the screen mode before the race loads; the
                // loader then starts countdown 60.
                screenMode = cupPicks[1];
                SoundManager.stopMidi(SoundManager.currentMidi);
                startLoading(new byte[] { 0, 0, 1, 0, 4, 0, 8, 0, 2, 1, 0, 4, 1, 4, 2, 4 }, 60);
            }
            break;
        case SHOP:
            if (action == UP || action == DOWN) {
                // Adding 2 modulo 3 steps up through the three meters.
                GameView.selectedSetting = (GameView.selectedSetting + (action == UP ? 2 : 1)) % 3;
            } else if (action == RIGHT) {
                // A level counts the base of 4, so the first purchase on a meter at level 4 costs
                // 5 coins.
                int level = meters()[GameView.selectedSetting];
                if (level < 20 && coinCount >= price(level)) {
                    coinCount -= price(level);
                    if (GameView.selectedSetting == 0) {
                        meterA++;
                    } else if (GameView.selectedSetting == 1) {
                        meterB++;
                    } else {
                        meterC++;
                    }
                    // Reaching level 20 on any meter completes achievement 17.
                    stats[17] = level + 1 == 20 ? 1 : stats[17];
                    saveChampionship();
                }
            } else if (action == SOFT_LEFT || action == SOFT_RIGHT) {
                enterHub();
            }
            // Runs after every key, so the availability flag follows coins and levels.
            updateShop();
            break;
        case CHAMPION:
            if (action == SOFT_LEFT) {
                backToMenu();
            }
            break;
        case RESULTS:
            if (action == SOFT_LEFT) {
                backToMenu();
            } else if (action == DOWN || action == UP) {
                int rows = showRanking ? playerIds.length : rankings.length;
                // Elimination results list playerIds, other races rankings; the offset stops where
                // the last page is full.
                GameView.listOffset = Math.max(0, Math.min(rows - GameView.pageSizeGeneral,
                        GameView.listOffset + (action == DOWN ? 1 : -1)));
            }
            break;
        }
    }

    protected void keyReleased(int keyCode) {
        // No kart exists before the first race, so releases are ignored until then.
        if (player != null) {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
            // Releases only clear steering, throttle and brake; other keys have no release
            // handling.
            steer(action, false);
        }
    }

    private static void steer(int action, boolean down) {
        if (action == LEFT) {
            player.steerLeft = down;
        } else if (action == RIGHT) {
            player.steerRight = down;
        } else if (action == FIRE) {
            player.handbrake = down;
        } else if (player.mode == 1) {
            if (down && action == UP) {
                player.raiseTier();
            } else if (down && action == DOWN) {
                player.lowerTier();
            }
        } else if (action == UP) {
            player.accelerating = down;
        } else if (action == DOWN) {
            player.braking = down;
        }
    }

    private static void setSound(boolean on) {
        soundEnabled = SoundManager.enabled = on;
        // The item's label shows the current setting; selecting kind 24 switches sound off and
        // kind 25 switches it on.
        soundItem.kind = on ? 24 : 25;
        if (on) {
            setVolumes();
            // Tune 1 plays inside the options list (selectedKind 16), tune 0 elsewhere.
            SoundManager.playMidi(menu.selectedKind == 16 ? 1 : 0, -1);
        } else {
            SoundManager.stopMidi(SoundManager.currentMidi);
        }
    }

    /** The gauge shows the volume of the selected item: music (8) or effects (9). */
    private static void selectVolume() {
        int kind = menu.selected().kind;
        if (kind == 8 || kind == 9) {
            gaugeValue = volumes[kind - 8];
        }
    }

    /** Music is menu, options, win and lose; the checkpoint sound is the effect. */
    private static void setVolumes() {
        for (int i = 0; i < 5; i++) {
            // Tunes 0 to 3 follow the music volume, tune 4 the effects volume.
            SoundManager.setMidiVolume(i, volumes[i < 4 ? 0 : 1]);
        }
    }

    private static void backToMenu() {
        menu = mainMenu;
        screenMode = 0;
        inChampionship = false;
        SoundManager.playMidi(0, -1);
        setState(MENU);
    }

    private void menuKey(int action, boolean select) {
        MenuItem item = menu.selected();
        // Left and right change a volume only while sound is on and a volume item is selected, and
        // save at once.
        if ((action == LEFT || action == RIGHT) && SoundManager.enabled && (item.kind == 8 || item.kind == 9)) {
            gaugeValue = Math.max(0, Math.min(100, gaugeValue + (action == LEFT ? -20 : 20)));
            volumes[item.kind - 8] = gaugeValue;
            setVolumes();
            save();
        } else if (action == UP || action == DOWN) {
            // The cursor wraps at both ends; listScroll then follows so the cursor stays within
            // maxVisibleRows rows.
            menu.index = (menu.index + (action == UP ? menu.size() - 1 : 1)) % menu.size();
            selectVolume();
            blinkStart = System.currentTimeMillis();
            if (menu.index < GameView.listScroll) {
                GameView.listScroll = menu.index;
            } else if (menu.index >= GameView.listScroll + GameView.maxVisibleRows) {
                GameView.listScroll = menu.index - GameView.maxVisibleRows + 1;
            }
        } else if (action == SOFT_RIGHT && menu.selectedKind != -1) {
            // Leaving the options list switches back from the options tune to the menu tune.
            if (menu.selectedKind == 16) {
                SoundManager.playMidi(0, -1);
            }
            menu.back();
            GameView.listScroll = 0;
        } else if (select) {
            // Kinds are label ids: 4 quick race, 5 championship, 6 training and 16 options
            // (submenus), 26, 27, 29 and 37 the four events, 14 achievements, 15 records, 17 help,
            // 18 about, 19 exit, 24 and 25 sound.
            switch (item.kind) {
            case 4:
                selectedRow = 0;
                setState(30);
                break;
            case 5:
                // A saved championship opens the intro, otherwise the garage starts a new one.
                setState(loadChampionship(false) ? INTRO : GARAGE);
                showSoftKey = inChampionship = true;
                break;
            case 6:
            case 16:
                menu.enter();
                GameView.listScroll = 0;
                selectVolume();
                SoundManager.playMidi(item.kind == 16 ? 1 : 0, -1);
                break;
            case 26:
            case 27:
            case 29:
            case 37:
                startEvent(item.kind == 26 ? 2 : item.kind == 27 ? 3 : item.kind == 29 ? 5 : 6);
                break;
            case 14:
                ListScreen.reset();
                setState(13);
                break;
            case 15:
                GameView.rankOffset = 0;
                setState(14);
                break;
            case 17:
            case 18:
                GameView.textScrollA = GameView.textScrollB = 0;
                setState(item.kind == 17 ? HELP : ABOUT);
                break;
            case 19:
                setState(EXIT_QUESTION);
                break;
            case 24:
            case 25:
                setSound(item.kind == 25);
                save();
                break;
            }
        }
    }

    private void setupKey(int action) {
        // Page 0 (state 30) holds rows 0 and 1, page 1 rows 2 to 4, page 2 rows 5 and 6.
        int page = screenState - 30;
        int first = page == 0 ? 0 : (page == 1 ? 2 : 5);
        int last = page == 0 ? 1 : (page == 1 ? 4 : 6);
        if (action == UP || action == DOWN) {
            // Skips disabled rows and wraps within the page; each page has a row that is always
            // enabled (0, 4, 5), so the loop ends.
            do {
                selectedRow += action == UP ? -1 : 1;
                if (selectedRow < first) {
                    selectedRow = last;
                } else if (selectedRow > last) {
                    selectedRow = first;
                }
            } while (!rowEnabled(selectedRow));
        } else if ((action == LEFT || action == RIGHT) && rowEnabled(selectedRow)) {
            int value = cupSelections[selectedRow] + (action == LEFT ? -1 : 1);
            if (value >= 0 && value < optionTexts[selectedRow].length) {
                cupSelections[selectedRow] = value;
                // Changing the circuit also moves its subtitle row to the same entry.
                if (selectedRow == focusCol) {
                    cupSelections[focusRow2] = value;
                }
            }
        } else if (action == SOFT_LEFT) {
            if (page == 2) {
                startRace();
            } else {
                // The next page starts at its first enabled row, e.g. row 3 when laps are
                // disabled.
                selectedRow = page == 0 ? 2 : 5;
                while (!rowEnabled(selectedRow)) {
                    selectedRow++;
                }
                setState(screenState + 1);
            }
        } else if (action == SOFT_RIGHT) {
            if (page == 0) {
                setState(MENU);
            } else {
                selectedRow = page == 1 ? 0 : 2;
                setState(screenState - 1);
            }
        }
    }

    private static boolean rowEnabled(int row) {
        // Laps (row 2) only count for race type 0, and rivals (row 3) are disabled for type 1,
        // time attack.
        return !(row == 2 && cupSelections[focusRow] != 0) && !(row == 3 && cupSelections[focusRow] == 1);
    }

    /** Loads a training event: screen mode 2 acceleration, 3 braking, 5 zigzag, 6 mini circuit. */
    private void startEvent(int mode) {
        screenMode = mode;
        SoundManager.stopMidi(SoundManager.currentMidi);
        // Modes 2 and 3 map to 3 and 4, modes 5 and 6 stay, as the value of the level's load step.
        byte level = (byte) (mode < 5 ? mode + 1 : mode);
        startLoading(new byte[] { 0, 0, 4, 0, 8, 0, 2, 1, level, 4, 2, 4 }, countdownState());
    }

    private static int countdownState() {
        // The countdown state of each mode: 40, 43, 51, 55, or 60 for a race.
        return screenMode == 2 ? 40 : screenMode == 3 ? 43 : screenMode == 5 ? 51 : screenMode == 6 ? 55 : 60;
    }

    private void startRace() {
        // The gearbox row's entry (0 or 1) becomes the screen mode and so the kart mode.
        screenMode = cupSelections[6];
        SoundManager.stopMidi(SoundManager.currentMidi);
        startLoading(new byte[] { 0, 0, 1, 0, 4, 0, 8, 0, 2, 1, 0, 4, 1, 4, 2, 4 }, 60);
    }

    // ---------------------------------------------------------------- levels

    private static int[] tokens;
    /**
     * Cursor into tokens; next() reads the level strictly in file order.
     */
    private static int tokenAt;

    private static int next() {
        return tokens[tokenAt++];
    }

    private static short[] readShorts(int count) {
        short[] a = new short[count];
        for (int i = 0; i < count; i++) {
            a[i] = (short) next();
        }
        return a;
    }

    /**
     * Reads a level: whitespace-separated integers, '#' starts a comment to the
     * end of the line. World coordinates in pixels.
     * <pre>
     * scrollAxis camX camY          1: pieces and objects are sorted on x, else on y
     * nTypes,  per type:  w h (tiles) then w*h tile ids, row by row
     * nPieces, per piece: type x y  (top-left corner)
     * nObjs,   per object: sprite x y  (sprite &gt;= 0 flat, &lt; -1 upright)
     * nWay,    per waypoint: x y    (closed loop in driving order)
     * nCp,     per checkpoint: x1 y1 x2 y2 flag  (0 = start/finish line, flag 1 = split)
     * nAi,     nAi inner points x y, then nAi outer points x y
     * nGrid,   per slot: x y heading  (slot 0 the player, then the rivals)
     * </pre>
     */
    public void loadLevel(String name) {
        Vector numbers = new Vector();
        try {
            InputStream in = GameView.class.getResourceAsStream("/" + name);
            int value = 0;
            boolean inNumber = false, negative = false, comment = false;
            // Digits build a number, '-' marks it negative, any other char ends it; "12 -3 # 9\n4"
            // gives 12, -3 and 4, since everything from '#' to the newline is skipped.
            for (int c = in.read(); ; c = in.read()) {
                if (c >= '0' && c <= '9' && !comment) {
                    value = value * 10 + c - '0';
                    inNumber = true;
                } else if (c == '-' && !comment) {
                    negative = true;
                } else {
                    if (inNumber) {
                        numbers.addElement(new Integer(negative ? -value : value));
                    }
                    value = 0;
                    inNumber = negative = false;
                    comment = c == '#' || comment && c != '\n';
                    // End of stream (-1) first flushes a number still open, so a file without a
                    // trailing newline keeps its last value.
                    if (c == -1) {
                        break;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Can't read level " + name);
        }
        tokens = new int[numbers.size()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        tokenAt = 0;
        GameView.scrollAxis = (short) next();
        // The camera position is parked in grid until the grid itself is read.
        grid = new short[] { (short) next(), (short) next() };
        int types = next();
        GameView.tileTable = new int[types][];
        GameView.mapWidths = new short[types];
        GameView.mapHeights = new short[types];
        GameView.tileFlagsC = new short[types];
        GameView.tileFlagsD = new short[types];
        for (int t = 0; t < types; t++) {
            GameView.mapWidths[t] = (short) next();
            GameView.mapHeights[t] = (short) next();
            // Pixel size of each piece type, which findIndex uses for its hit test.
            GameView.tileFlagsC[t] = (short) (GameView.mapWidths[t] * GameView.tileSize);
            GameView.tileFlagsD[t] = (short) (GameView.mapHeights[t] * GameView.tileSize);
            GameView.tileTable[t] = new int[GameView.mapWidths[t] * GameView.mapHeights[t]];
            for (int i = 0; i < GameView.tileTable[t].length; i++) {
                GameView.tileTable[t][i] = next();
            }
        }
        // Pieces first, then objects, each as a count followed by triples.
        GameView.objectPositions = readRecords();
        GameView.objectRecords = readRecords();
        // Waypoints have two shorts each and checkpoints five, so the counts are multiplied before
        // reading.
        GameView.waypoints = readShorts(next() * 2);
        GameView.segments = readShorts(next() * 5);
        // One count serves both AI lines, each holding that many points of two shorts.
        int ai = next() * 2;
        GameView.innerLine = readShorts(ai);
        GameView.outerLine = readShorts(ai);
        short[] start = grid;
        grid = readShorts(next() * 3);
        GameView.cameraX = start[0];
        GameView.cameraY = start[1];
    }

    /** Records of three shorts after a sentinel record, sorted on the scroll axis, largest first. */
    private short[] readRecords() {
        // One record more than the file holds: the first is a sentinel with type -1 and the
        // largest key, so it stays first after sorting and findIndex skips it.
        int count = next() + 1;
        short[] a = new short[count * GameView.recordStride];
        a[0] = -1;
        a[1] = a[2] = Short.MAX_VALUE;
        for (int i = GameView.recordStride; i < a.length; i++) {
            a[i] = (short) next();
        }
        short key = GameView.scrollAxis == 1 ? GameView.xIndex : GameView.yIndex;
        // Sorts from the sentinel's key to the last record's key, on x or y as the scroll axis
        // says.
        return compactStride(a, key, GameView.recordStride, key, a.length - GameView.recordStride + key);
    }

    /** Sizes the standings for the race set up on the option pages. */
    public void initLevel() {
        // Race type 0 is a lap race, 1 time attack, 2 elimination; a championship always races
        // type 0.
        int type = inChampionship ? 0 : cupSelections[focusRow];
        timeAttack = type == 1;
        eliminationMode = showRanking = type == 2;
        // A quick race runs laps entry + 1, so entry 2 means 3 laps; time attack and elimination
        // set no lap count.
        maxLaps = inChampionship ? cupTracks[cupIndex][trackLaps] : type == 0 ? cupSelections[2] + 1 : 0;
        // Capped by the grid: with 6 slots at most 5 rivals fit beside the player. Championships
        // ask for 5, time attack has none.
        racerCount = startRacers = timeAttack ? 0 : Math.min(inChampionship ? 5 : cupSelections[3] + 1, grid.length / 3 - 1);
        difficulty = inChampionship ? cupPicks[0] : cupSelections[5];
        raining = inChampionship ? cupTracks[cupIndex][trackWeather] == 1 : cupSelections[4] == 1;
        if (raining) {
            GameView.initStars();
        }
        skidMarksEnabled = true;
    }

    /** Puts the riders on the grid and starts the countdown. */
    public void restartRace() {
        // The camera is placed so the player's grid point lands at screen (64, 74), where the kart
        // is created.
        GameView.cameraX = (short) (grid[0] - 64);
        GameView.cameraY = (short) (grid[1] - 74);
        // Splits the camera into tile index and remainder: with a tile size of 16, cameraX 136
        // gives offset 8 and scroll 8.
        GameView.scrollOffsetX = (short) (GameView.cameraX / GameView.tileSize);
        GameView.scrollOffsetY = (short) (GameView.cameraY / GameView.tileSize);
        GameView.scrollX = (short) (GameView.cameraX % GameView.tileSize);
        GameView.scrollY = (short) (GameView.cameraY % GameView.tileSize);
        racerCount = startRacers;
        // Every row starts free (-1) for rankSlot.
        rankings = new int[racerCount + 1][2];
        for (int i = 0; i <= racerCount; i++) {
            rankings[i][1] = -1;
        }
        playerIds = new int[racerCount + 1];
        player = new Kart(64, 74, grid[2], view, this);
        // The acceleration event uses kart mode 1 (gear tiers), the other events mode 0.
        player.setMode(screenMode < 2 ? screenMode : screenMode == 2 ? 1 : 0);
        if (inChampionship) {
            // Upgrades count with the base of 4: meterA 2 adds 24 to top speed, while meterB 3
            // adds only (3 + 4) / 4 = 1 because of integer division.
            player.maxSpeed += (meterA + meterAValue) * 4;
            player.baseAccel += (meterB + meterBValue) / 4;
            player.slideStep += (meterC + meterCValue) / 7;
        }
        player.resetState();
        racers = new Racer[racerCount];
        for (int i = 0; i < racerCount; i++) {
            // Rival i starts from grid slot i + 1, the triple at index 3i + 3.
            racers[i] = new Racer(grid[i * 3 + 3], grid[i * 3 + 4], grid[i * 3 + 5], view, this, i, i);
        }
        player.place = player.prevPlace = player.computePlace();
        // Time attack starts with 600 ticks, thirty seconds.
        timeRemaining = timeAttack ? 600 : 0;
        frameCount = raceTime = grades = 0;
        // Zigzag has 900 ticks (45 s), the mini circuit 1200 (60 s).
        eventTimeLeft = screenMode == 5 ? 900 : 1200;
        stageCleared = showHint = false;
        active = true;
        panelTop = 30;
        stepSize = 10;
        barOffset = 5;
        barsHeight = 80;
        // The needle starts at the bottom of the gauge, 110 with these values.
        needleY = panelBottom = panelTop + barsHeight;
        GameView.updateVisible();
        // While loading, the loader moves on by itself; a restart from the in-race menu goes
        // straight to the countdown.
        if (screenState != RACE_LOADER) {
            setState(countdownState());
        }
    }

    /** Sets up a training event on the level just read: the player alone, no laps to run. */
    public void prepareTrack() {
        timeAttack = eliminationMode = showRanking = raining = false;
        maxLaps = startRacers = 0;
        restartRace();
    }

    /** The row of rankings for a rider finishing at a 0-based rank: the first free one from there. */
    public static int rankSlot(int rank) {
        // Clamps the rank into range, then looks for a free row downwards and, failing that,
        // upwards; with rows 0 and 1 taken, rank 0 gets row 2. If no row is free the result is 0.
        int slot = Math.max(0, Math.min(rank, rankings.length - 1));
        while (slot < rankings.length - 1 && rankings[slot][1] != -1) {
            slot++;
        }
        while (slot > 0 && rankings[slot][1] != -1) {
            slot--;
        }
        return slot;
    }

    /**
     * Records sorted on the key at keyOff, largest first: the start index of the
     * first record whose key is below value, or of the last record if none is.
     */
    public static int searchIndex(short[] a, int keyOff, int stride, int value) {
        int lo = 0;
        int hi = a.length / stride - 1;
        // Binary search on keys in falling order: keys {MAX, 300, 200, 100} with value 250 give lo
        // 2, the record holding 200.
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (a[mid * stride + keyOff] < value) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo * stride;
    }

    /** Start index of the first piece from start on whose rectangle holds (x, y), or -1. */
    public static int findIndex(short[] a, int start, int x, int y) {
        // Linear walk from start; records with a negative type, as the sentinel, never match.
        for (int i = start; i < a.length; i += GameView.recordStride) {
            int type = a[i];
            if (type >= 0 && x >= a[i + GameView.xIndex] && y >= a[i + GameView.yIndex]
                    && x < a[i + GameView.xIndex] + GameView.tileFlagsC[type]
                    && y < a[i + GameView.yIndex] + GameView.tileFlagsD[type]) {
                return i;
            }
        }
        return GameView.noValue;
    }

    /**
     * Sorts the records whose key (at keyOff) lies between positions lo and hi,
     * largest key first, so that a backwards walk meets them from the top.
     */
    public static short[] compactStride(short[] a, int keyOff, int stride, int lo, int hi) {
        for (int i = lo + stride; i <= hi; i += stride) {
            // Insertion sort moving whole records: k starts at the record start (j - keyOff); a
            // record only moves past a strictly smaller key, so equal keys keep their order.
            for (int j = i; j > lo && a[j - stride] < a[j]; j -= stride) {
                for (int k = j - keyOff; k < j - keyOff + stride; k++) {
                    short swap = a[k];
                    a[k] = a[k - stride];
                    a[k - stride] = swap;
                }
            }
        }
        return a;
    }

    /** Code 68: more objects in sight than the view can hold. */
    public void reportError(byte code, Object where) {
        System.out.println("ERROR " + code);
        // Other codes are only printed.
        if (code == 68) {
            setState(ERROR);
        }
    }

    public String playerName(int id) {
        // -2, the empty record row, gives an empty name; -1 is the player; rival ids cycle through
        // five names, so id 6 uses texts[101].
        if (id < -1) {
            return "";
        } else if (id == -1) {
            return texts[98];
        }
        int[] ids = { 100, 101, 104, 110, 162 };
        return texts[ids[id % ids.length]];
    }

    /** Split standings: name, place and lap of each rider, in place order. */
    public String[] buildMenuEntries() {
        String[] entries = new String[(racerCount + 1) * 3];
        int at = 0;
        // Walks places 1, 2, ... and lists each rider found in that place; past racerCount + 1 any
        // rider matches, which fills the array whatever the places are.
        for (int place = 1; at < entries.length; place++) {
            for (int i = -1; i < racerCount && at < entries.length; i++) {
                if ((i == -1 ? player.place : racers[i].getPlace()) == place || place > racerCount + 1) {
                    entries[at++] = playerName(i == -1 ? -1 : racers[i].slot);
                    // at is 3k + 1 here, so the number written is k + 1, the row's position in the
                    // list.
                    entries[at++] = String.valueOf(at / 3 + 1);
                    entries[at++] = (i == -1 ? player.lapCount : racers[i].lap) + "/" + maxLaps;
                }
            }
        }
        return entries;
    }

    /** Records: the player's best results, most points first, then the shortest time; empty rows last. */
    public void refreshRanks() {
        // Insertion sort of triples, moving a row up while it beats the one above.
        for (int i = 3; i < rankData.length; i += 3) {
            for (int j = i; j > 0 && better(j, j - 3); j -= 3) {
                for (int k = j; k < j + 3; k++) {
                    int swap = rankData[k];
                    rankData[k] = rankData[k - 3];
                    rankData[k - 3] = swap;
                }
            }
        }
    }

    private static boolean better(int a, int b) {
        // A filled row beats an empty one; otherwise more points win and equal points go to the
        // shorter time.
        return rankData[b] == -2 && rankData[a] != -2 || rankData[a] != -2
                && (rankData[a + 1] > rankData[b + 1] || rankData[a + 1] == rankData[b + 1] && rankData[a + 2] < rankData[b + 2]);
    }

    /** Enters a result of the player's into the records, over the worst one if it does better. */
    void addRecord(int points, int time) {
        refreshRanks();
        int last = rankData.length - 3;
        // The sorted last row is the worst: a new result that has fewer points, or equal points
        // and no shorter time, is dropped. Last row {-1, 5, 900} against 5 points in 850 is
        // replaced.
        if (rankData[last] != -2 && (points < rankData[last + 1] || points == rankData[last + 1] && time >= rankData[last + 2])) {
            return;
        }
        // Rider -1 marks the row as the player's.
        rankData[last] = -1;
        rankData[last + 1] = points;
        rankData[last + 2] = time;
        refreshRanks();
        save();
    }

    /** Points for the finishing place (0-based). */
    public int pointsOf(int place) {
        // Places past the sixth score 0.
        int[] points = { 10, 8, 6, 4, 2, 1 };
        return place < points.length ? points[place] : 0;
    }

    public int[] computeResults() {
        return computeStandings();
    }

    public void showAlert(String title, String body, int returnState) {
        GameView.titleText = title;
        GameView.bodyText = body;
        // An alert raised over another alert keeps the first one's return state.
        subScreen = screenState == ALERT ? subScreen : returnState;
        setState(ALERT);
    }

    private static int[] meters() {
        // Levels including the base of 4 each meter starts from.
        return new int[] { meterA + meterAValue, meterB + meterBValue, meterC + meterCValue };
    }

    /** Price of the level after this one: its number, as the shop shows it. */
    static int price(int level) {
        return level + 1;
    }

    private static void updateShop() {
        upgradeAvailable = false;
        for (int i = 0; i < 3; i++) {
            // True when some meter below 20 is affordable.
            upgradeAvailable |= meters()[i] < 20 && coinCount >= price(meters()[i]);
        }
    }

    private static void newChampionship() {
        // cupPicks stays as chosen in the garage, so it is saved with the new championship.
        cupIndex = coinCount = meterA = meterB = meterC = 0;
        cupPoints = new int[6];
        gained = new int[6];
        saveChampionship();
    }

    private static void enterHub() {
        menu = hubMenu;
        menu.index = 0;
        menu.selectedKind = -1;
        inChampionship = true;
        screenMode = 0;
        SoundManager.playMidi(0, -1);
        setState(HUB);
    }

    /** After the podium: the next round, or the end of the championship. */
    private static void nextRound() {
        if (++cupIndex < cupTracks.length) {
            saveChampionship();
            enterHub();
        } else if (computeStandings()[0] == -1) {
            stats[10] = 1;
            endChampionship();
            // Comes after endChampionship because that call moves to the main menu.
            setState(CHAMPION);
        } else {
            endChampionship();
            backToMenu();
        }
    }

    private static void endChampionship() {
        // Saves -1 so loadChampionship finds no championship, then keeps 0 in memory for the next
        // one.
        cupIndex = -1;
        saveChampionship();
        cupIndex = 0;
        backToMenu();
    }

    /** Standings: triples {rider, total points, points of the last round}, most points first. */
    static int[] computeStandings() {
        // Row i takes rider i - 1 (-1 the player); cupPoints has 6 entries, so this holds at most
        // 5 rivals.
        int[] r = new int[(racerCount + 1) * 3];
        for (int i = 0; i < r.length / 3; i++) {
            r[i * 3] = i - 1;
            r[i * 3 + 1] = cupPoints[i];
            r[i * 3 + 2] = gained[i];
            // Moves a row up only past strictly fewer points, so on a tie the lower index, the
            // player first, stays ahead: points {16, 20} put rival 0 first.
            for (int j = i * 3; j > 0 && r[j + 1] > r[j - 2]; j -= 3) {
                for (int k = j; k < j + 3; k++) {
                    int swap = r[k];
                    r[k] = r[k - 3];
                    r[k - 3] = swap;
                }
            }
        }
        return r;
    }

    /** The championship in progress (cupIndex -1: none), in its own record. */
    static void saveChampionship() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout read back by loadChampionship: seven ints (round, coins, three meters, two
            // picks), then the six points.
            writeInts(out, new int[] { cupIndex, coinCount, meterA, meterB, meterC, cupPicks[0], cupPicks[1] });
            writeInts(out, cupPoints);
            writeRecord("championship", bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("Can't save the championship: " + e);
        }
        // Also writes the main save.
        save();
    }

    /** Whether a championship is saved; takes it up when asked to. */
    static boolean loadChampionship(boolean takeUp) {
        try {
            // Opening with create true makes an empty store the first time, which reads as no
            // championship.
            RecordStore store = RecordStore.openRecordStore("championship", true);
            int[] head = new int[7];
            int[] points = new int[6];
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                readInts(in, head);
                readInts(in, points);
            } else {
                head[0] = -1;
            }
            store.closeRecordStore();
            // Without takeUp only the presence is reported and nothing changes.
            if (takeUp && head[0] >= 0) {
                cupIndex = head[0];
                coinCount = head[1];
                meterA = head[2];
                meterB = head[3];
                meterC = head[4];
                cupPicks = new int[] { head[5], head[6] };
                cupPoints = points;
            }
            return head[0] >= 0;
        } catch (Exception e) {
            System.out.println("Can't load the championship: " + e);
            return false;
        }
    }

    /** Completes the achievements whose counters reached their goals. */
    static void updateAchievements() {
        unlockedCount = achievementScore = 0;
        for (int i = 0; i < 18; i++) {
            // Stats 12 against goal 10 completes achievement 0 and makes achievement 1 available.
            completed[i] = stats[i] >= goals[i];
            // Achievements 1 to 5 and 12 to 16 form chains: each shows only once the one before it
            // is completed.
            available[i] = completed[i] || !(i > 0 && i < 6 || i > 11 && i < 17) || completed[i - 1];
            names[i] = texts[114 + i];
            descriptions[i] = texts[132 + i];
            if (completed[i]) {
                unlockedCount++;
                achievementScore += achievementRewards[i];
            }
        }
    }

    /** Writes the progress: sound settings, achievement counters, records and the championship. */
    static void save() {
        // Completion flags are refreshed before anything is written.
        updateAchievements();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order here is the format load reads: sound flag, two volumes, 18 stats, 18 seen
            // flags, 27 record ints.
            out.writeBoolean(soundEnabled);
            writeInts(out, volumes);
            writeInts(out, stats);
            for (int i = 0; i < 18; i++) {
                out.writeBoolean(seen[i]);
            }
            writeInts(out, rankData);
            writeRecord("motoracing", bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("Can't save: " + e);
        }
    }

    /** Keeps data as the one record of a record store. */
    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The data always lives in record 1, the first one a new store gets.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // The store is closed even when the write fails.
            store.closeRecordStore();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    /** Reads what save wrote, if anything. */
    static void load() {
        // Reads in the order save writes; on a failure, values read up to that point stay and the
        // rest keep their defaults.
        try {
            RecordStore store = RecordStore.openRecordStore("motoracing", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundEnabled = in.readBoolean();
                readInts(in, volumes);
                readInts(in, stats);
                for (int i = 0; i < 18; i++) {
                    seen[i] = in.readBoolean();
                }
                readInts(in, rankData);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load: " + e);
        }
        // Runs even without saved data, so completion flags and labels always match the stats.
        updateAchievements();
    }

    /** The phone hides the game: it pauses until 5 or fire. */
    void pause() {
        // Not during the start-up loader, and not twice over.
        if (screenState != PAUSED && screenState != LOADER && pausedState == -1) {
            pausedState = screenState;
            setState(PAUSED);
            int midi = SoundManager.currentMidi;
            // The tune is remembered only if stopMidi reports it was stopped; otherwise -1.
            pausedMidi = SoundManager.stopMidi(midi) ? midi : -1;
        }
    }

    protected void hideNotify() {
        pause();
    }
}
