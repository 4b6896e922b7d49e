/*
 * Drives the shop and stats menus through key presses and checks buying, refusals, list scrolling
 * and the stats pages. The helpers shop, buy and stats get to a menu from a known state, so each
 * test calls them in order after any Level or PlayerData setup they need. The tests share static
 * game state: gold, item counts, the save slot and the current menu scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop (menu state 15) and the stats screen (state 16). */
public class ShopTest {

    @BeforeClass
    public static void create() throws Exception {
        Host.english();
    }

    /** Opens the shop from the game menu and puts the cursor on the item. */
    static void shop(int item) throws Exception {
        // Menu state 9 is the game menu; the key presses that follow take it into the shop, state
        // 15.
        GameScreen.enterMenu(9);
        assertTrue(Host.reach(9, 20));
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(15, 20));
        // The cursor starts on the first entry, so the number of down presses equals the item
        // index it ends on.
        for (int i = 0; i < item; i++) {
            Host.press(-2);
        }
    }

    /**
     * The first press picks the item and the second confirms the purchase.
     */
    static void buy() throws Exception {
        Host.press(-5);
        Host.press(-5);
    }

    @Test
    public void buyingFillsTheItemTakesThePriceAndSavesTheSlot() throws Exception {
        // Item 1 starts at 1 and gold at 30, so a purchase that goes through must raise the item
        // to its maximum and take its cost from gold.
        Level.gold = 30;
        PlayerData.ammo[1] = 1;
        shop(1);
        buy();
        assertEquals(EnemyData.maxLevels[1], PlayerData.ammo[1]);
        assertEquals(30 - EnemyData.costs[1], Level.gold);
        // Each save slot spans 16 bytes: gold is a short at offset 1 and item counts start at
        // offset 3. For slot 2, gold is at byte 33 and item 1 is at byte 36.
        assertEquals(Level.gold, GameScreen.readShort(GameScreen.saveSlot * 16 + 1));
        assertEquals(EnemyData.maxLevels[1], GameScreen.saveData[GameScreen.saveSlot * 16 + 3 + 1]);
        // Loading a stage must keep the bought count, and the 57 key (MIDP '9') must put item 1 in
        // the hand.
        Host.play(0);
        assertEquals(EnemyData.maxLevels[1], PlayerData.ammo[1]);
        Host.press(57);
        assertEquals(1, Level.player.hand.slot);
    }

    @Test
    public void tooLittleGoldAFullItemOrNoPriceBuysNothing() throws Exception {
        // Per the test name, these three cases cover too little gold for item 3, item 2 already
        // full, and item 8 with no price. Gold must not change in any of them.
        Level.gold = 12;
        PlayerData.ammo[3] = 0;
        shop(3);
        buy();
        assertEquals(0, PlayerData.ammo[3]);
        assertEquals(12, Level.gold);
        Level.gold = 100;
        PlayerData.ammo[2] = EnemyData.maxLevels[2];
        shop(2);
        buy();
        assertEquals(100, Level.gold);
        PlayerData.ammo[8] = 0;
        shop(8);
        buy();
        assertEquals(0, PlayerData.ammo[8]);
        assertEquals(100, Level.gold);
    }

    @Test
    public void theListScrollsOverAllTenItems() throws Exception {
        shop(9);
        // The absolute index is the list's top index plus the cursor, which is read by reflection
        // as a byte. Nine down presses reach index 9, and a tenth wraps it back to 0.
        assertEquals(9, GameScreen2.topIndex + (byte) Host.field(GameScreen2.class, "cursor", GameScreen.menuScene));
        Host.press(-2);
        assertEquals(0, GameScreen2.topIndex + (byte) Host.field(GameScreen2.class, "cursor", GameScreen.menuScene));
    }

    /** Paints the stats screen from the in-game menu and gives the frame's pixels. */
    static int[] stats() throws Exception {
        Host.press(-6);
        assertTrue(Host.reach(10, 20));
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(16, 20));
        // Image.getRGB copies the 128 by 128 frame, using a scan length of 128 per row.
        int[] pixels = new int[128 * 128];
        Host.frame.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    @Test
    public void theStatsScreenShowsTheStagesCountsAndASecondPageWithAPortrait() throws Exception {
        Host.play(0);
        int[] none = stats();
        Host.press(-6);
        assertEquals(0, GameScreen2.topIndex);
        // Goes back to the game (state 10 and then select) so that stats can be opened again after
        // a counter changes.
        Host.press(-7);
        assertTrue(Host.reach(10, 20));
        Host.press(-5);
        Host.steps(5);
        // A different taken count must change the painted stats, so the two pixel arrays cannot be
        // equal.
        Level.taken[0] = 17;
        int[] some = stats();
        assertFalse(java.util.Arrays.equals(none, some));
        // On this stage the same -6 press keeps state 16 and moves to the second page (topIndex
        // 1). On stage 0 it left topIndex at 0.
        Host.play(7);
        stats();
        Host.press(-6);
        assertTrue(Host.reach(16, 20));
        assertEquals(1, GameScreen2.topIndex);
    }
}
