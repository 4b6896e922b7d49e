import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * J2ME entry point class.
 * 
 * Handles the MIDlet lifecycle events (start, pause, destroy) and 
 * initializes the custom GameScreen canvas.
 */
public class GameMidlet extends MIDlet {

    // Reference to the device's display
    public static Display display;

    // Our custom rendering canvas
    private static GameScreen gameView;

    // Count how many times the app is started and paused
    public static int startCount = 0;
    public static int pauseCount = 0;

    /**
     * Constructor - Initializes the display and the main canvas.
     */
    public GameMidlet() {
        // Get the current display
        display = Display.getDisplay(this);

        // Create the main drawing surface
        gameView = new GameScreen(this);
    }

    /**
     * Called by the application manager when the app is started or resumed.
     */
    public final void startApp() throws MIDletStateChangeException {
        // Runs on the first start and again on every resume after a pause, so this counts both.
        startCount++;

        // Let the game screen resume its work
        gameView.resume();

        // Pass control to our drawing canvas. On a resume it is current already; setting it again
        // makes MicroEmulator send it a late hideNotify, which would pause the game once more.
        if (display.getCurrent() != gameView) {
            display.setCurrent(gameView);
        }
    }

    /**
     * Called by the application manager when the app is paused.
     */
    public final void pauseApp() {
        // Counts every pause request from the application manager, separately from startCount.
        pauseCount++;

        // Pause the game screen
        GameScreen.pause();

        // Tell the phone we finished pausing
        notifyPaused();
    }

    /**
     * Called by the application manager when the app is closed.
     */
    public final void destroyApp(boolean unconditional) {
        // The null check and the reset below make a repeated call skip destroy() on a screen
        // already destroyed.
        if (gameView != null) {
            gameView.destroy();
            gameView = null;
        }
    }
}
