/*
 * Loads each stage and moves the player or vehicle with key presses and Host steps, checking the
 * level data, the scrolling, blocking and leaving a stage. A fixed random seed keeps the runs
 * repeatable. All tests share the static Level and GameScreen state, and each one reloads a stage
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading the stages and moving about in them (Level, Tile, TileSet, PlayerUnit). */
public class StageTest {

    @BeforeClass
    public static void create() throws Exception {
        Host.english();
        // A fixed seed makes random placement the same on every run.
        GameScreen.random = new java.util.Random(1);
    }

    @Test
    public void everyStageLoadsWithItsLevelTypeAndWhatItsObjectiveCounts() throws Exception {
        // stageConfig holds four values per stage: index 4s is the objective kind and 4s+2 is the
        // level type. For stage 3, these are entries 12 and 14.
        for (int stage = 0; stage < 13; stage++) {
            Host.play(stage);
            assertEquals(1, GameScreen.currentScene);
            assertEquals(stage, Level.stageIndex);
            assertEquals(Level.stageConfig[4 * stage + 2], Level.levelType);
            assertNotNull(Level.tiles);
            // Level type 0 means the player on foot is controlled; any other type puts the vehicle
            // under control.
            assertSame(Level.levelType == 0 ? (PlayerData) Level.player : Level.vehicle, Level.controlled);
            // Only an on-foot unit sits in a tile, namely the tile under its sprite; a controlled
            // vehicle has a null tile.
            assertSame(Level.controlled.tile, Level.levelType == 0 ? Level.tileAtSprite(Level.controlled) : null);
            int kind = Level.stageConfig[4 * stage];
            // Right after loading, kind 12 needs progress of exactly 100. Every other kind needs a
            // positive goal that progress already meets, or the stage could not be won.
            assertTrue("stage " + (stage + 1) + " can be won", kind == 12 ? Level.progress == 100 : Level.progress >= Level.goal && Level.goal > 0);
        }
    }

    @Test
    public void theViewFollowsThePlayerUntilTheWorldsEdge() throws Exception {
        Host.play(0);
        int x = Level.player.x;
        int scroll = Level.scrollX;
        Host.screen.keyPressed(-3);
        Host.step();
        // One step with the -3 key held moves both the player and the view left by exactly the
        // player's speed.
        assertEquals(x - Level.player.speed, Level.player.x);
        assertEquals(scroll - Level.player.speed, Level.scrollX);
        Host.steps(60);
        Host.screen.keyReleased(-3);
        Host.step();
        assertEquals(0, Level.player.x);
        // After 60 more steps the player is stopped at x 0, and the view sits within one speed
        // step of its left edge.
        assertTrue(Level.scrollX >= 0 && Level.scrollX < Level.player.speed);
        assertSame(Level.tileAtSprite(Level.player), Level.player.tile);
    }

    @Test
    public void aUnitInTheWayStopsThePlayerAndTheView() throws Exception {
        Host.play(0);
        // Places a unit of kind 21 40 pixels left of the player and into its tile, so that walking
        // left runs into it.
        PlayerUnit rock = PlayerUnit.create(Level.player.x - 40, Level.player.y + 10, 21);
        Level.tileAtSprite(rock).place(rock);
        Host.screen.keyPressed(-3);
        Host.steps(10);
        Host.screen.keyReleased(-3);
        int x = Level.player.x;
        int scroll = Level.scrollX;
        assertTrue(x > rock.x);
        Host.screen.keyPressed(-3);
        Host.steps(3);
        Host.screen.keyReleased(-3);
        // Three more held steps must change neither the position nor the scroll, because the unit
        // blocks the move.
        assertEquals(x, Level.player.x);
        assertEquals(scroll, Level.scrollX);
    }

    @Test
    public void theInGameMenuResumesWhereThePlayerWas() throws Exception {
        Host.play(0);
        Host.screen.keyPressed(-4);
        Host.steps(5);
        Host.screen.keyReleased(-4);
        int x = Level.player.x;
        Host.press(-6);
        assertTrue(Host.reach(10, 20));
        Host.press(-5);
        Host.steps(6);
        assertEquals(1, GameScreen.currentScene);
        assertEquals(x, Level.player.x);
    }

    @Test
    public void quittingAStageSavesAndFreesItAndGoesToTheGameMenu() throws Exception {
        Host.play(0);
        Level.gold = 42;
        Host.press(-6);
        assertTrue(Host.reach(10, 20));
        // Six down presses reach the seventh in-game menu entry. Selecting it leads to state 25,
        // and -6 then reaches the game menu (state 9).
        for (int i = 0; i < 6; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertTrue(Host.reach(25, 20));
        Host.press(-6);
        assertTrue(Host.reach(9, 20));
        assertNull(Level.tiles);
        assertNull(Level.player);
        // Quitting frees the tiles and the player but first writes gold to the slot's short at
        // offset 1.
        assertEquals(42, GameScreen.readShort(GameScreen.saveSlot * 16 + 1));
    }
}
