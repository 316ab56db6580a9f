/*
 * Runs the game under the MIDP lifecycle: the RaceState screen and its thread are created once,
 * then shown on every start or resume, and pause and destroy are passed on to it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: creates RaceState, shows it and runs its loop. */
public final class RaceMidlet extends MIDlet {
    private RaceState game;

    protected void startApp() {
        if (game == null) {
            game = new RaceState(this);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        RaceState.running = false;
    }
}
