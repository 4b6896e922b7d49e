/*
 * Drives stages through Host and checks the alarm's effect on units. At full alert, a creature and
 * a person in sight both switch to state 20 and then leave the map. An alert that runs out returns
 * a chasing guard to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the alarm does to the units, and how their outcomes reach Level's counters. */
public class AlarmTest {

    @BeforeClass
    public static void create() throws Exception {
        Host.english();
        // A fixed seed keeps the game's random choices the same on every run.
        GameScreen.random = new java.util.Random(4);
    }

    @Test
    public void atFullAlarmPeopleAndCreaturesInSightRunOffAndOnlyThoseTheObjectiveCountsAreLost() throws Exception {
        Host.play(7);
        PlayerData creature = (PlayerData) Host.put(5, 60, -40);
        PlayerData person = (PlayerData) Host.put(1, -60, -40);
        Level.progress++;
        int progress = Level.progress;
        int creatures = GameScreen.gameScene.countItems(5);
        Level.setAlert(3, 500);
        Host.step();
        assertEquals(20, creature.state);
        assertEquals(20, person.state);
        Host.steps(80);
        assertNull(creature.tile);
        assertNull(person.tile);
        // Progress must fall by exactly the number of type-5 units that left the map, so the
        // person who also left on stage 7 must not lower it.
        assertEquals(progress - (creatures - GameScreen.gameScene.countItems(5)), Level.progress);
        Level.setAlert(0, 0);
        Host.step();
        // Setting the alert back to 0 must clear the shared alarm flag within one pass.
        assertEquals(false, PlayerData.alarmOn);
    }

    @Test
    public void whenTheAlarmIsOverTheChasersCalmDown() throws Exception {
        Host.play(0);
        PlayerData guard = (PlayerData) Host.put(2, 0, -100);
        guard.setState(10);
        // An alert raised by setAlert(1, 10) must be back at level 0 within 15 passes, and the
        // guard set to chase (state 10) must be at state 0 again.
        Level.setAlert(1, 10);
        PlayerData.alarmOn = true;
        Host.steps(15);
        assertEquals(0, Level.alertLevel);
        assertEquals(0, guard.state);
    }
}
