/*
 * Starts the MIDlet and polls the static GameScreen state until the language menu (state 2)
 * appears or 20 seconds pass. Along the way it records whether the opening page (state 1 with
 * loading finished) was seen, then checks the final load progress and the screen size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The emulator starts the MIDlet: loading, the opening page, then the language screen. */
    @Test
    public void startsOnTheLanguageScreenOfA128PixelWideScreen() throws Exception {
        Host.start();
        // Polling is wall-clock bound, so a start that hangs fails here instead of blocking the
        // test.
        long end = System.currentTimeMillis() + 20000;
        boolean opening = false;
        while (System.currentTimeMillis() < end && !(GameScreen.menuScene != null && GameScreen.menuScene.state == 2)) {
            // State 1 may last only briefly, so it is checked on every 20 ms poll and the result
            // is kept with a logical OR.
            opening |= GameScreen.menuScene != null && GameScreen.menuScene.state == 1 && !GameScreen.loading;
            Thread.sleep(20);
        }
        assertTrue("the opening page shows", opening);
        assertEquals(2, GameScreen.menuScene.state);
        assertEquals(100, GameScreen.loadProgress);
        assertEquals(128, GameScreen.screenWidth);
        // The screen size the game reports must match the size of the Displayable shown on screen.
        assertEquals(GameMidlet.display.getCurrent().getWidth(), GameScreen.screenWidth);
        assertEquals(GameMidlet.display.getCurrent().getHeight(), GameScreen.screenHeight);
        assertEquals(1, GameMidlet.startCount);
    }
}
