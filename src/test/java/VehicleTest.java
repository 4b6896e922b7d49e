/*
 * Plays vehicle stages with held and pressed keys, checking automatic scrolling, steering limits,
 * loading and dropping cargo, reinforcements, and the win or loss at the river's end. Each test
 * reloads a stage and sets Level counters directly to reach an edge case quickly. A fixed seed
 * keeps spawns repeatable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a vehicle stage (stage 3) through Level.tick with the keys. */
public class VehicleTest {

    @BeforeClass
    public static void create() throws Exception {
        Host.english();
        GameScreen.random = new java.util.Random(3);
    }

    @Test
    public void theWorldScrollsAndTheVehicleSteersWithinTheView() throws Exception {
        Host.play(2);
        assertSame(Level.vehicle, Level.companion);
        int scroll = Level.scrollY;
        int x = Level.vehicle.x;
        int fuel = Vehicle.fuel;
        Host.steps(16);
        // Sixteen steps scroll the view up by 16, so the world moves one pixel per step.
        assertEquals(scroll - 16, Level.scrollY);
        assertTrue(Vehicle.fuel < fuel);
        // The vehicle may be no lower than 32 pixels above the view's bottom edge.
        assertEquals(Level.vehicle.y, Math.min(Level.vehicle.y, Level.scrollY + GameScreen.screenHeight - 32));
        Host.hold(-3, 3);
        assertTrue(Level.vehicle.x < x);
        Host.hold(-3, 30);
        assertEquals(0, Level.vehicle.x);
        // Holding -1 long enough pins the vehicle to the top of the view.
        Host.hold(-1, 40);
        assertEquals(Level.scrollY, Level.vehicle.y);
        // While key 48 (MIDP '0') is held, one step scrolls by 3 instead of 1. The three steps
        // before the measurement let the speed settle.
        Host.screen.keyPressed(48);
        Host.steps(3);
        scroll = Level.scrollY;
        Host.step();
        Host.screen.keyReleased(48);
        assertEquals(scroll - 3, Level.scrollY);
        // Pressing '*' and then '#' must set altHeld on the game scene.
        Host.hold(42, 1);
        Host.screen.keyPressed(35);
        Host.step();
        assertTrue(GameScreen.gameScene.altHeld);
        Host.screen.keyReleased(35);
    }

    @Test
    public void sevenTakesTheLoadInFrontAndFiveBrakesAndDropsItOff() throws Exception {
        Host.play(4);
        Host.steps(60);
        PlayerUnit sack = Host.put(52, 6, -14);
        Host.press(55);
        // Picking up the sack removes it from the tile grid, so its tile becomes null.
        assertSame(sack, Level.vehicle.hand.held);
        assertNull(sack.tile);
        PlayerData person = (PlayerData) Host.put(1, 6, 20);
        // While the sack is held, the 57 key must not pick up the person.
        Host.press(57);
        assertSame(sack, Level.vehicle.hand.held);
        Host.press(-5);
        assertNull(Level.vehicle.hand.held);
        assertEquals(1, Level.sacksDelivered);
        assertEquals(1, Level.loadsDelivered);
        Host.press(57);
        assertSame(person, Level.vehicle.hand.held);
        // Dropping the sack counts it both as a sack and as a load. The person is then carried
        // with state 17, and dropping them adds to taken[0] and to the load count.
        assertEquals(17, person.state);
        Host.press(-5);
        assertEquals(1, Level.taken[0]);
        assertEquals(2, Level.loadsDelivered);
    }

    @Test
    public void aFullAlertBringsReinforcementsAheadOfTheVehicle() throws Exception {
        Host.play(2);
        // Sets the alert to its level 3 and then runs 72 steps, which is enough for one
        // reinforcement to arrive.
        Level.setAlert(3, 500);
        Host.steps(72);
        int found = 0;
        for (int i = 0; i < Level.tiles.length; i++) {
            for (int j = 0; j < Level.tiles[i].items.size(); j++) {
                PlayerUnit unit = (PlayerUnit) Level.tiles[i].items.elementAt(j);
                if (unit instanceof PlayerData && ((PlayerData) unit).summoned) {
                    found++;
                    // Smaller y is ahead here, since the view scrolls toward smaller y. The
                    // summoned unit must appear above the top of the view.
                    assertTrue(unit.y < Level.scrollY);
                }
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void aWonStageGoesStraightToTheNextBriefing() throws Exception {
        Host.play(2);
        // This stage's objective falls between 9 and 10 loads. Reaching the end (scrollY 0) with
        // 10 loads wins it (state 12) and saves stage index 3 at the slot's first byte. With 9
        // loads it fails (state 14) and the saved stage stays 2.
        Level.loadsDelivered = 10;
        Level.scrollY = 0;
        assertTrue(Host.reach(12, 200));
        assertEquals(3, Level.stageIndex);
        assertEquals(3, GameScreen.saveData[GameScreen.saveSlot * 16]);
    }

    @Test
    public void endingTheRiverShortOfTheObjectiveLosesTheStage() throws Exception {
        Host.play(2);
        Level.loadsDelivered = 9;
        Level.scrollY = 0;
        assertTrue(Host.reach(14, 200));
        assertEquals(2, GameScreen.saveData[GameScreen.saveSlot * 16]);
    }

    @Test
    public void aSackThatDriftsPastIsLostAndTheStageFailsWhenTooFewAreLeft() throws Exception {
        Host.play(4);
        // This stage starts with progress 11. Four extra sacks are counted in by hand, and after
        // they drift past, progress must drop back to 11.
        assertEquals(11, Level.progress);
        Host.steps(60);
        for (int i = 0; i < 4; i++) {
            Host.put(52, 60, 50);
        }
        Level.progress += 4;
        Host.steps(8);
        assertEquals(11, Level.progress);
        // With progress at 8, losing one more sack leaves too few to win, so the stage must fail
        // (state 14).
        Level.progress = 8;
        Host.put(52, 60, 50);
        assertTrue(Host.reach(14, 20));
    }
}
