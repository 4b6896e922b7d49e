/*
 * Plays stages on foot through the real loop: Host starts a stage, puts units beside the
 * controlled unit and presses or holds phone key codes, then the test checks the menu state
 * reached, the sounds recorded and Level's counters. Each test starts its own stage with
 * Host.play, while the MIDlet, the seeded random and the sound recorder are made once for the
 * class, so counters and recorded sounds carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a stage on foot through Level.tick with the keys. */
public class FootPlayTest {

    /**
     * Every sound request, as "slot:method"; it is not cleared between tests, so a contains check
     * also sees sounds that earlier tests played.
     */
    static Vector played;

    @BeforeClass
    public static void create() throws Exception {
        Host.english();
        GameScreen.random = new java.util.Random(2);
        played = Host.recordSounds();
    }

    @Test
    public void followersLedOntoTheTargetCompleteTheStageAndYesGoesOnToTheNext() throws Exception {
        Host.play(0);
        // Nine are already rescued, so leading one more out makes the ten checked below.
        Level.rescued[0] = 9;
        Host.hold(-4, 4);
        PlayerData person = (PlayerData) Host.put(1, 16, 0);
        Host.press(-5);
        assertSame(person, Level.followers[0]);
        assertTrue(person.companion);
        Host.hold(-3, 5);
        // Reaching state 13 must have started sound slot 6, moved the follower into rescued[0],
        // emptied the followers and paid 5 gold.
        assertTrue(Host.reach(13, 60));
        assertTrue(played.contains("6:start"));
        assertEquals(10, Level.rescued[0]);
        assertEquals(0, Level.followerCount);
        assertEquals(18, Level.player.state);
        assertEquals(5, Level.gold);
        // Yes (-6) moves on to stage index 1 and saves it in byte 0 of the slot's 16 bytes, with
        // the gold, 5, as a short starting at byte 1.
        Host.press(-6);
        assertTrue(Host.reach(12, 20));
        assertEquals(1, Level.stageIndex);
        assertEquals(1, GameScreen.saveData[GameScreen.saveSlot * 16]);
        assertEquals(5, GameScreen.readShort(GameScreen.saveSlot * 16 + 1));
    }

    @Test
    public void aGuardWhoCatchesThePlayerLosesTheStageAndYesRetriesIt() throws Exception {
        Host.play(0);
        ((PlayerData) Host.put(2, 0, -30)).setState(10);
        assertTrue(Host.reach(14, 40));
        assertTrue(played.contains("5:start"));
        assertTrue(Level.player == null);
        // Yes here retries the stage: five passes after -5, scene 1 is current again on stage 0,
        // and the player is not locked.
        Host.press(-6);
        assertTrue(Host.reach(12, 20));
        Host.press(-5);
        Host.steps(5);
        assertEquals(1, GameScreen.currentScene);
        assertEquals(0, Level.stageIndex);
        assertFalse(Level.player.locked);
    }

    @Test
    public void sevenAndNineChooseTheItemAndFiveCatchesWhatItFitsSpendingIt() throws Exception {
        Host.play(0);
        // Slot 1 gets two items and slot 2 none, and keys 57 and 55 (the 9 and 7 keys) move the
        // hand's slot from 0 to 1 and back.
        PlayerData.ammo[1] = 2;
        PlayerData.ammo[2] = 0;
        Host.press(57);
        assertEquals(1, Level.player.hand.slot);
        Host.press(55);
        assertEquals(0, Level.player.hand.slot);
        Host.press(57);
        // A dog facing direction 1 is not what the item fits, so -5 leaves it in state 0. It is
        // removed before the person is put on the same spot.
        PlayerData dog = (PlayerData) Host.put(3, 16, 0);
        dog.direction = 1;
        Host.press(-5);
        assertEquals(0, dog.state);
        dog.remove();
        PlayerData person = (PlayerData) Host.put(1, 16, 0);
        // The person is caught (state 9): taken[0] rises to 1, one item of slot 1 is spent, 5 gold
        // is paid, and the person is marked but does not follow.
        Host.press(-5);
        assertEquals(9, person.state);
        assertEquals(1, Level.taken[0]);
        assertEquals(1, PlayerData.ammo[1]);
        assertEquals(5, Level.gold);
        assertTrue(person.markTimer > 0);
        assertEquals(0, Level.followerCount);
    }

    @Test
    public void aGuardWhoSeesThePlayerRaisesTheAlertAndAFullAlertCallsReinforcements() throws Exception {
        Host.play(3);
        PlayerData guard = (PlayerData) Host.put(2, 0, 40);
        guard.direction = 2;
        PlayerData mate = (PlayerData) Host.put(2, 40, 40);
        // Four passes let the guard facing direction 2 see the player, and its mate 40 to the side
        // joins the chase at alert level 1.
        Host.steps(4);
        assertEquals(10, guard.state);
        assertEquals(10, mate.state);
        assertEquals(1, Level.alertLevel);
        assertTrue(PlayerData.alarmOn);
        // Nobody else is about who could catch the player before the reinforcement comes.
        for (int i = 0; i < Level.tiles.length; i++) {
            for (int j = Level.tiles[i].items.size() - 1; j >= 0; j--) {
                if (Level.tiles[i].items.elementAt(j) instanceof PlayerData && Level.tiles[i].items.elementAt(j) != Level.player) {
                    ((PlayerUnit) Level.tiles[i].items.elementAt(j)).remove();
                }
            }
        }
        Level.setAlert(3, 500);
        // Seventy-two passes at full alert must summon exactly one unit, of group 2.
        Host.steps(72);
        int summoned = 0;
        for (int i = 0; i < Level.tiles.length; i++) {
            for (int j = 0; j < Level.tiles[i].items.size(); j++) {
                Object unit = Level.tiles[i].items.elementAt(j);
                if (unit instanceof PlayerData && ((PlayerData) unit).summoned) {
                    summoned++;
                    assertEquals(2, ((PlayerData) unit).group);
                }
            }
        }
        assertEquals(1, summoned);
    }

    @Test
    public void boxesGiveGoldOrAnItemAndACageLetsItsPrisonerFollow() throws Exception {
        Host.play(0);
        Host.hold(-4, 4);
        PlayerUnit box = Host.put(10, 16, 0);
        // A box (type 10) opened with -5 gives 10 gold and leaves the map. A cage (type 55) holds
        // its prisoner as its overlay until it is opened.
        Host.press(-5);
        assertEquals(10, Level.gold);
        assertNull(box.tile);
        Collectible cage = (Collectible) Host.put(55, 16, 0);
        PlayerData prisoner = (PlayerData) cage.overlay;
        Host.press(-5);
        assertNull(cage.overlay);
        assertSame(prisoner, Level.followers[0]);
        // The freed prisoner becomes a follower and is filed in the tile that its position maps
        // to.
        assertSame(Level.tileAtSprite(prisoner), prisoner.tile);
    }

    @Test
    public void afterTheLastStageTheEndingLeadsBackToTheMainMenu() throws Exception {
        Host.play(12);
        // With one boss already led out, the final stage's objective is met after the short walk
        // below (state 13). Yes then leads to the ending (18), and up to five more yes presses
        // lead to the main menu (5).
        Level.bossesRescued = 1;
        Host.hold(-4, 2);
        Host.hold(-3, 2);
        assertTrue(Host.reach(13, 40));
        Host.press(-6);
        assertTrue(Host.reach(18, 20));
        for (int i = 0; i < 5 && !Host.reach(5, 10); i++) {
            Host.press(-6);
        }
        assertTrue(Host.reach(5, 10));
    }
}
