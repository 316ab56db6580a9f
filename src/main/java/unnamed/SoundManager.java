/*
 * Loads and plays music and short sound effects through the Mobile Media API
 * (javax.microedition.media). The constructor must run first: it allocates five MIDI slots and
 * four AMR slots and loads every MIDI track, while the AMR slots stay empty until loadSound is
 * called with type 6. playMidi and stopMidi record the playing track in currentMidi, so starting
 * another track stops the previous one if it is still playing. Most failures are logged to
 * standard output and reported as false instead of thrown.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * Slots indexed by track number, 0..4 for MIDI and 0..3 for AMR; the type argument 5 or 6 of
     * loadSound and unloadSound picks the array.
     */
    private static Player[] midiPlayers = null;
    private static Player[] wavPlayers = null;
    /**
     * Track last started by playMidi, or -1 when none is recorded.
     */
    public static int currentMidi = -1;
    public static boolean enabled = false;

    public SoundManager() {
        System.out.println("*** Sound() ***");
        midiPlayers = new Player[5];
        wavPlayers = new Player[4];
        for (int i = 0; i < 5; i++) {
            loadSound(i, 5);
        }
    }

    /**
     * Starts track index with the given loop count and returns true if it ends up playing; calling
     * again while that track plays leaves it running and returns true.
     */
    public static boolean playMidi(int index, int loops) {
        if (index == -1 || !RaceState.soundEnabled) {
            return false;
        }
        if (index >= 5) {
            return false;
        }
        try {
            // The loop count is set only on a track other than the current one, since a started
            // Player rejects setLoopCount.
            if (currentMidi != index) {
                midiPlayers[index].setLoopCount(loops);
            }
            // 400 is Player.STARTED: a different playing track is stopped first so only one plays
            // at a time.
            if (currentMidi != -1 && midiPlayers[currentMidi].getState() == 400) {
                if (currentMidi == index) {
                    return true;
                }
                stopMidi(currentMidi);
            }
            // Brings the player to PREFETCHED before start: UNREALIZED (100) realizes and falls
            // through to prefetch, REALIZED (200) only prefetches, and an already prefetched
            // player goes straight to start.
            switch (midiPlayers[index].getState()) {
                case 100:
                    midiPlayers[index].realize();
                case 200:
                    midiPlayers[index].prefetch();
                    break;
            }
            midiPlayers[index].start();
            currentMidi = index;
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("EXCEPTION: Sound.playMidi(): ").append(e.toString()).toString());
            return false;
        }
    }

    /**
     * Stops track index only if it is playing; otherwise returns false and leaves currentMidi as
     * it was. On success currentMidi becomes -1 whichever index was passed.
     */
    public static boolean stopMidi(int index) {
        if (index == -1) {
            return false;
        }
        if (index >= 5) {
            return false;
        }
        try {
            if (midiPlayers[index].getState() != 400) {
                return false;
            }
            if (index != -1) {
                midiPlayers[index].stop();
            }
            currentMidi = -1;
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("EXCEPTION: Sound.stopMidi(): ").append(e.toString()).toString());
            return false;
        }
    }

    /**
     * VolumeControl levels run 0..100; a player without the control is left unchanged, and errors
     * such as an empty slot are only logged.
     */
    public static void setMidiVolume(int midiIndex, int value) {
        try {
            VolumeControl volumeControl = (VolumeControl) midiPlayers[midiIndex].getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(value);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("EXCEPTION: Sound.setVolumeMidi(): ").append(e.toString()).toString());
        }
    }

    /**
     * Creates, realizes and prefetches the player for index, so a later start has little setup
     * left: type 5 loads a MIDI track through GameView.loader, type 6 an AMR clip through
     * ByteTransform. An index with no case leaves the slot as it was, and any other type does
     * nothing; both return true.
     */
    public static boolean loadSound(int index, int type) {
        switch (type) {
            case 5:
                try {
                    System.out.println(new StringBuffer().append("   Load res").append(index).append(".mid").toString());
                    switch (index) {
                        case 0:
                            midiPlayers[index] = Manager.createPlayer(GameView.loader.openStream("menu.mid"), "audio/midi");
                            break;
                        case 1:
                            midiPlayers[index] = Manager.createPlayer(GameView.loader.openStream("options.mid"), "audio/midi");
                            break;
                        case 2:
                            midiPlayers[index] = Manager.createPlayer(GameView.loader.openStream("win.mid"), "audio/midi");
                            break;
                        case 3:
                            midiPlayers[index] = Manager.createPlayer(GameView.loader.openStream("lose.mid"), "audio/midi");
                            break;
                        case 4:
                            midiPlayers[index] = Manager.createPlayer(GameView.loader.openStream("check.mid"), "audio/midi");
                            break;
                    }
                    // Only a filled slot is prepared, and its volume starts at the maximum level
                    // of 100.
                    if (midiPlayers[index] != null) {
                        midiPlayers[index].realize();
                        midiPlayers[index].prefetch();
                        VolumeControl vc2 = (VolumeControl) midiPlayers[index].getControl("VolumeControl");
                        if (vc2 != null) {
                            vc2.setLevel(100);
                        }
                    }
                    break;
                } catch (IOException e) {
                    System.out.println(new StringBuffer().append("Can't load res").append(index).append(".mid").toString());
                    return false;
                } catch (MediaException e2) {
                    System.out.println(new StringBuffer().append("Media problem with res").append(index).append(".mid").toString());
                    return false;
                }
            case 6:
                try {
                    System.out.println(new StringBuffer().append("   Load res").append(index).append(".wav").toString());
                    switch (index) {
                        case 0:
                            wavPlayers[index] = Manager.createPlayer(ByteTransform.openStream("/crash.amr"), "audio/amr");
                            break;
                        case 1:
                            wavPlayers[index] = Manager.createPlayer(ByteTransform.openStream("/start.amr"), "audio/amr");
                            break;
                        case 2:
                            wavPlayers[index] = Manager.createPlayer(ByteTransform.openStream("/end.amr"), "audio/amr");
                            break;
                        case 3:
                            wavPlayers[index] = Manager.createPlayer(ByteTransform.openStream("/check.amr"), "audio/amr");
                            break;
                    }
                    if (wavPlayers[index] != null) {
                        wavPlayers[index].realize();
                        wavPlayers[index].prefetch();
                        VolumeControl vc3 = (VolumeControl) wavPlayers[index].getControl("VolumeControl");
                        if (vc3 != null) {
                            vc3.setLevel(100);
                        }
                    }
                    break;
                } catch (IOException e3) {
                    System.out.println(new StringBuffer().append("Can't load res").append(index).append(".wav").toString());
                    return false;
                } catch (MediaException e4) {
                    System.out.println(new StringBuffer().append("Media problem with res").append(index).append(".wav").toString());
                    return false;
                }
        }
        return true;
    }

    /**
     * Frees the player's resources and closes it. The slot keeps the closed player, so playMidi on
     * that index fails and returns false until loadSound fills the slot again; other types return
     * true without action.
     */
    public static boolean unloadSound(int index, int type) {
        switch (type) {
            case 5:
                try {
                    midiPlayers[index].deallocate();
                    midiPlayers[index].close();
                    break;
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("EXCEPTION: Sound.unloadSound(): ").append(e.toString()).toString());
                    return false;
                }
            case 6:
                try {
                    wavPlayers[index].deallocate();
                    wavPlayers[index].close();
                    break;
                } catch (Exception e2) {
                    System.out.println(new StringBuffer().append("EXCEPTION: Sound.unloadSound(): ").append(e2.toString()).toString());
                    return false;
                }
        }
        return true;
    }
}
