/*
 * Plays one of eight music clips at a time, picked by a track index from 0 to 7. loadClips must
 * run first to fill the static clip fields, and startTrack then stops the current clip before
 * starting the chosen one. The requested index is stored even while music is disabled, so
 * restartAmbient can later start in-game tracks 2 to 4 again. Exceptions from creating, stopping
 * or playing clips are caught and dropped.
 */
import com.samsung.util.AudioClip;

import javax.microedition.midlet.MIDlet;

public class Music {
    private static boolean enabled = true;
    /**
     * The clip most recently chosen by startTrack; stopCurrent sets it back to null.
     */
    private static AudioClip currentClip = null;
    private static AudioClip levelStart;
    private static AudioClip levelComplete;
    private static AudioClip gameComplete;
    private static AudioClip gameOver;
    private static AudioClip ingame1;
    private static AudioClip ingame2;
    private static AudioClip ingame3;
    private static AudioClip title;
    /**
     * Last index requested through startTrack; loadClips sets it to -1 so restartAmbient does
     * nothing until a track is requested.
     */
    private static int currentTrack;

    public static void loadClips(MIDlet midlet) {
        currentTrack = -1;
        // If one constructor throws, that clip and every clip after it stay null, and a later
        // startTrack for those indices ends in the catch.
        try {
            levelStart = new AudioClip(1, "/[midi]_levelstart.mmf");
            levelComplete = new AudioClip(1, "/[midi]_levelcomplete.mmf");
            gameComplete = new AudioClip(1, "/[midi]_gamecomplete.mmf");
            gameOver = new AudioClip(1, "/[midi]_gameover.mmf");
            ingame1 = new AudioClip(1, "/[midi]_ingame1-calm.mmf");
            ingame2 = new AudioClip(1, "/[midi]_ingame2-swampy.mmf");
            ingame3 = new AudioClip(1, "/[midi]_ingame3-dangerous.mmf");
            title = new AudioClip(1, "/[midi]_title.mmf");
        } catch (Exception e) {
            // ignore
        }
    }

    public static void stopCurrent() {
        if (currentClip != null) {
            try {
                currentClip.stop();
            } catch (Exception ignore) {
            }
            // Once cleared, a later setEnabled(false) has nothing to stop.
            currentClip = null;
        }
    }

    public static void setEnabled(boolean b) {
        if (b) {
            enabled = true;
        } else {
            enabled = false;
            // Unlike stopCurrent, this keeps the reference, so the next startTrack stops the same
            // clip again.
            if (currentClip != null) {
                try {
                    currentClip.stop();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static void playTitle() {
        playTrack(7);
    }

    public static void playTrack(int which) {
        startTrack(which, 1);
    }

    public static void startTrack(int which, int repeatCount) {
        // Stored before the enabled check so that restartAmbient still knows which in-game track
        // was wanted while music was off.
        currentTrack = which;
        if (enabled) {
            try {
                if (currentClip != null) {
                    currentClip.stop();
                }
                // An index outside 0 to 7 keeps the clip that was just stopped and plays it again;
                // for example, 9 replays it with the non-looping call.
                switch (which) {
                    case 0:
                        currentClip = gameComplete;
                        break;
                    case 1:
                        currentClip = gameOver;
                        break;
                    case 2:
                        currentClip = ingame1;
                        break;
                    case 3:
                        currentClip = ingame2;
                        break;
                    case 4:
                        currentClip = ingame3;
                        break;
                    case 5:
                        currentClip = levelComplete;
                        break;
                    case 6:
                        currentClip = levelStart;
                        break;
                    case 7:
                        currentClip = title;
                        break;
                }
                // force loop play for ingame tracks
                if (currentTrack >= 2 && currentTrack <= 4) {
                    currentClip.play(10, 1);
                } else {
                    currentClip.play(1, 1);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void stop() {
        stopCurrent();
    }

    /**
     * startTrack ignores repeatCount, so the -1 has no effect, and looping comes from the in-game
     * branch; after track 5, for example, nothing restarts.
     */
    public static void restartAmbient() {
        if (currentTrack >= 2 && currentTrack <= 4) {
            startTrack(currentTrack, -1);
        }
    }

}
