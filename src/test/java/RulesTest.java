/*
 * Checks Level.checkObjective and Level.isObjectiveFailed straight from the counters. stage() sets
 * stageOffset to four times the stage number, along with the progress and goal, and each test
 * moves rescued, taken and the delivery counts by hand. Meeting the goal and being unable to meet
 * it are checked separately, so both can be true at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Level's objective rules for each objective kind the stages use, as the counters move. */
public class RulesTest {

    @Before
    public void clear() {
        for (int i = 0; i < 7; i++) {
            Level.rescued[i] = 0;
            Level.taken[i] = 0;
        }
        Level.sacksDelivered = 0;
        Level.bossesRescued = 0;
        Level.bossesTaken = 0;
        Level.loadsDelivered = 0;
    }

    static void stage(int stage, int progress, int goal) {
        Level.stageOffset = 4 * stage;
        Level.progress = progress;
        Level.goal = goal;
    }

    @Test
    public void kind4LeadsOutPeopleAndGuardsAndFailsWhenTooManyAreCaught() {
        // Stage 0 counts rescued[0] and rescued[1]: 6 + 3 = 9 is under the goal of 10. With 13 on
        // the stage, 3 caught still leave 10, but a fourth caught leaves 9, and the stage fails.
        stage(0, 13, 10);
        Level.rescued[0] = 6;
        Level.rescued[1] = 3;
        assertFalse(Level.checkObjective());
        Level.taken[0] = 3;
        assertFalse(Level.isObjectiveFailed());
        Level.taken[1] = 1;
        assertTrue(Level.isObjectiveFailed());
        Level.rescued[1] = 4;
        assertTrue(Level.checkObjective());
        assertEquals(10, Level.objectiveValue);
    }

    @Test
    public void kind11CountsBothWaysAndFailsOnlyWhenTooFewAreLeft() {
        // Rescued and taken both count: 5 + 4 = 9, and one more in taken[4] makes 10. Then a
        // progress of 9, under the goal of 10, fails.
        stage(1, 13, 10);
        Level.rescued[0] = 5;
        Level.taken[2] = 4;
        assertFalse(Level.checkObjective());
        Level.taken[4] = 1;
        assertTrue(Level.checkObjective());
        stage(1, 9, 10);
        assertTrue(Level.isObjectiveFailed());
    }

    @Test
    public void kind12CountsTheVehiclesLoadsAndNeverFailsBeforeTheEnd() {
        // Only loadsDelivered counts, and even 9 of 10 is not a failure. Stage 3 has a goal of 0,
        // which is met with nothing delivered.
        stage(2, 100, 10);
        Level.loadsDelivered = 9;
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveFailed());
        Level.loadsDelivered = 10;
        assertTrue(Level.checkObjective());
        stage(3, 100, 0);
        Level.loadsDelivered = 0;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind2CountsSacksAndFailsWhenTooFewAreLeft() {
        // Sacks are counted against a goal of 8: 7 is short, and the stage fails once progress
        // drops to 7, under the goal.
        stage(4, 11, 8);
        Level.sacksDelivered = 7;
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveFailed());
        Level.progress = 7;
        assertTrue(Level.isObjectiveFailed());
        Level.sacksDelivered = 8;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind10CountsTheCaughtAndFailsWhenTooManyAreLedOut() {
        // Caught units count: 3 + 2 + 1 + 1 = 7 of 8. Those led out come off the 11, so 11 - 3 = 8
        // can still make the goal, while 11 - 4 = 7 fails.
        stage(10, 11, 8);
        Level.taken[0] = 3;
        Level.taken[1] = 2;
        Level.taken[2] = 1;
        Level.taken[4] = 1;
        assertFalse(Level.checkObjective());
        Level.rescued[0] = 3;
        assertFalse(Level.isObjectiveFailed());
        Level.rescued[1] = 1;
        assertTrue(Level.isObjectiveFailed());
        Level.taken[4] = 2;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind8CountsCaughtCreaturesAndFailsWhenTooFewAreLeft() {
        // Only taken[4] counts. A progress equal to the goal of 3 has not failed, but 2 has.
        stage(7, 5, 3);
        Level.taken[4] = 2;
        assertFalse(Level.checkObjective());
        Level.progress = 3;
        assertFalse(Level.isObjectiveFailed());
        Level.progress = 2;
        assertTrue(Level.isObjectiveFailed());
        Level.taken[4] = 3;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind3LeadsOutTheBossAndFailsWhenTheBossIsCaught() {
        // With a goal of 1, the one boss being caught fails the stage. bossesRescued stays at 1
        // into the two-boss check below.
        stage(12, 1, 1);
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveFailed());
        Level.bossesTaken = 1;
        assertTrue(Level.isObjectiveFailed());
        Level.bossesTaken = 0;
        Level.bossesRescued = 1;
        assertTrue(Level.checkObjective());
        // One of two led out: the other can still meet a goal of two.
        stage(12, 2, 2);
        assertFalse(Level.isObjectiveFailed());
    }
}
