import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A MIDI tune from the resources played through an MMAPI Player. Where the machine cannot play
 * it (no sound device), every method does nothing and the game goes on silent.
 */
class SoundPlayer {

    private Player player;

    /** Opens "/name" as audio/midi and makes it ready to start. */
    void load(String name) {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Throwable t) {
            stop();
        }
    }

    /** Times to play; -1 plays forever. */
    void setLoops(int n) {
        try {
            if (player != null)
                player.setLoopCount(n);
        } catch (Throwable t) {
        }
    }

    void play() {
        try {
            if (player != null)
                player.start();
        } catch (Throwable t) {
        }
    }

    /** Stops playing but keeps the position, so play() goes on from there. */
    void pause() {
        try {
            if (player != null)
                player.stop();
        } catch (Throwable t) {
        }
    }

    /** Closes the player and forgets it. */
    void stop() {
        Player p = player;
        player = null;
        try {
            if (p != null)
                p.close();
        } catch (Throwable t) {
        }
    }

    boolean isPlaying() {
        try {
            return player != null && player.getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }
}
