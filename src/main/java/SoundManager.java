import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds (WAV resources under /Sound) through MIDP's media API. Sounds play only
 * while enabled; a device that cannot load or play a sound stays silent and the game goes on.
 */
public final class SoundManager {
    public boolean enabled = GameScreen.soundEnabled;
    private Player[] players;

    /**
     * Must run before load, play or stop; it drops any players loaded before.
     */
    public final void setCapacity(int count) {
        players = new Player[count];
    }

    public final void load(int slot, String name) {
        try {
            InputStream input = getClass().getResourceAsStream("/" + name + ".wav");
            players[slot] = Manager.createPlayer(input, "audio/x-wav");
            // Realized once, so each play only rewinds and starts.
            players[slot].realize();
            // Slot 0 holds the theme, which repeats until it is stopped.
            if (slot == 0) {
                players[slot].setLoopCount(-1);
            }
        } catch (Exception ex) {
            // A slot that failed stays null, and play and stopSound skip it.
            players[slot] = null;
        }
    }

    public final void play(int slot) {
        if (!enabled || players[slot] == null) {
            return;
        }
        try {
            // Rewinding makes each play start from the beginning, even while still playing.
            players[slot].setMediaTime(0);
            players[slot].start();
        } catch (Exception ex) {
        }
    }

    public final void stopSound(int slot) {
        if (players[slot] == null) {
            return;
        }
        try {
            players[slot].stop();
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }
}
