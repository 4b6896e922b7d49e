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
            Level.countsA[i] = 0;
            Level.countsB[i] = 0;
        }
        Level.countC = 0;
        Level.countG = 0;
        Level.countH = 0;
        Level.countI = 0;
    }

    static void stage(int stage, int progress, int goal) {
        Level.stageOffset = 4 * stage;
        Level.progress = progress;
        Level.goal = goal;
    }

    @Test
    public void kind4LeadsOutPeopleAndGuardsAndFailsWhenTooManyAreCaught() {
        stage(0, 13, 10);
        Level.countsA[0] = 6;
        Level.countsA[1] = 3;
        assertFalse(Level.checkObjective());
        Level.countsB[0] = 3;
        assertFalse(Level.isObjectiveDone());
        Level.countsB[1] = 1;
        assertTrue(Level.isObjectiveDone());
        Level.countsA[1] = 4;
        assertTrue(Level.checkObjective());
        assertEquals(10, Level.objectiveValue);
    }

    @Test
    public void kind11CountsBothWaysAndFailsOnlyWhenTooFewAreLeft() {
        stage(1, 13, 10);
        Level.countsA[0] = 5;
        Level.countsB[2] = 4;
        assertFalse(Level.checkObjective());
        Level.countsB[4] = 1;
        assertTrue(Level.checkObjective());
        stage(1, 9, 10);
        assertTrue(Level.isObjectiveDone());
    }

    @Test
    public void kind12CountsTheVehiclesLoadsAndNeverFailsBeforeTheEnd() {
        stage(2, 100, 10);
        Level.countI = 9;
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveDone());
        Level.countI = 10;
        assertTrue(Level.checkObjective());
        stage(3, 100, 0);
        Level.countI = 0;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind2CountsSacksAndFailsWhenTooFewAreLeft() {
        stage(4, 11, 8);
        Level.countC = 7;
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveDone());
        Level.progress = 7;
        assertTrue(Level.isObjectiveDone());
        Level.countC = 8;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind10CountsTheCaughtAndFailsWhenTooManyAreLedOut() {
        stage(10, 11, 8);
        Level.countsB[0] = 3;
        Level.countsB[1] = 2;
        Level.countsB[2] = 1;
        Level.countsB[4] = 1;
        assertFalse(Level.checkObjective());
        Level.countsA[0] = 3;
        assertFalse(Level.isObjectiveDone());
        Level.countsA[1] = 1;
        assertTrue(Level.isObjectiveDone());
        Level.countsB[4] = 2;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind8CountsCaughtCreaturesAndFailsWhenTooFewAreLeft() {
        stage(7, 5, 3);
        Level.countsB[4] = 2;
        assertFalse(Level.checkObjective());
        Level.progress = 3;
        assertFalse(Level.isObjectiveDone());
        Level.progress = 2;
        assertTrue(Level.isObjectiveDone());
        Level.countsB[4] = 3;
        assertTrue(Level.checkObjective());
    }

    @Test
    public void kind3LeadsOutTheBossAndFailsWhenTheBossIsCaught() {
        stage(12, 1, 1);
        assertFalse(Level.checkObjective());
        assertFalse(Level.isObjectiveDone());
        Level.countH = 1;
        assertTrue(Level.isObjectiveDone());
        Level.countH = 0;
        Level.countG = 1;
        assertTrue(Level.checkObjective());
        // One of two led out: the other can still meet a goal of two.
        stage(12, 2, 2);
        assertFalse(Level.isObjectiveDone());
    }
}
