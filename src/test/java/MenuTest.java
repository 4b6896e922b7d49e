/*
 * Walks GameScreen's menus with the keys. The tests run in name order on one MIDlet, and each
 * relies on where the previous test left the menus, the save bytes and the record store. Each slot
 * is 16 bytes of GameScreen.saveData: byte 0 is the stage, a short at byte 1 is the gold, and ammo
 * i is at byte 3 + i. Byte 80 holds the sound setting, and stored() reads back what was last
 * written to the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens of GameScreen2, driven with the keys from the language screen on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** What the sound players were asked to do, as "slot:method". */
    static Vector played;

    @BeforeClass
    public static void create() throws Exception {
        // Only create is called, not english, because test a_ picks the language itself.
        Host.create();
        played = Host.recordSounds();
    }

    /**
     * Returns the field itself, made accessible, so that a test can set a private static such as
     * loaded.
     */
    static java.lang.reflect.Field field(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void menu(int state) throws Exception {
        // Jumps straight to a menu state and waits up to 20 passes for its transition to end.
        GameScreen.enterMenu(state);
        assertTrue(Host.reach(state, 20));
    }

    static byte[] table(int record) {
        // The text's length is the big-endian short in bytes 4 and 5, and the text starts at byte
        // 8: bytes 4 and 5 of 1 and 2 give 258 bytes.
        byte[] data = DataReader.readBlock(record);
        byte[] text = new byte[(data[4] & 255) << 8 | data[5] & 255];
        System.arraycopy(data, 8, text, 0, text.length);
        return text;
    }

    static byte[] stored() throws Exception {
        // Opens the store named DAH without creating it and returns the first record its
        // enumeration gives.
        RecordStore store = RecordStore.openRecordStore("DAH", false);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_theLanguageChosenLoadsItsOwnTableAndTheLogoStopsTheThemeAndCanAskToQuit() throws Exception {
        assertTrue(Host.reach(2, 400));
        // The default language choice loads table 5. Moving down once and choosing loads table 9
        // and leads to state 3, by which time sound slot 0 has been stopped.
        assertArrayEquals(table(5), GameScreen.font.stringData);
        Host.press(-2);
        Host.press(-5);
        assertArrayEquals(table(9), GameScreen.font.stringData);
        assertTrue(Host.reach(3, 20));
        assertTrue(played.contains("0:stop"));
        // At state 3, -7 asks to quit (22), and -7 again says no, after which the states run on
        // through 4 to the main menu (5).
        Host.press(-7);
        assertTrue(Host.reach(22, 20));
        Host.press(-7);
        assertTrue(Host.reach(3, 20));
        assertTrue(Host.reach(4, 200));
        assertTrue(Host.reach(5, 200));
    }

    @Test
    public void b_aNewGameInAnEmptySlotStartsAtStageOne() throws Exception {
        // Slot 0 is made occupied (stage 4) and slot 1 empty, and the gold is set to 99 so that
        // the new game must reset it to 0.
        GameScreen.saveData[0] = 4;
        GameScreen.saveData[16] = 0;
        Level.gold = 99;
        Host.press(-5);
        assertTrue(Host.reach(6, 20));
        // The second slot is empty, so choosing it starts at once with saveSlot 1 on stage 0.
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(9, 20));
        assertEquals(1, GameScreen.saveSlot);
        assertEquals(0, Level.stageIndex);
        assertEquals(0, Level.gold);
    }

    @Test
    public void c_anOccupiedSlotIsOverwrittenOnlyAfterYes() throws Exception {
        menu(5);
        Host.press(-5);
        assertTrue(Host.reach(6, 20));
        // Slot 0 holds stage 4, so the first choice only asks and keeps the data. The next -5
        // agrees, clears byte 0 and writes it through to the store.
        Host.press(-5);
        assertEquals(6, GameScreen.menuScene.state);
        assertEquals(4, GameScreen.saveData[0]);
        Host.press(-5);
        assertTrue(Host.reach(9, 20));
        assertEquals(0, GameScreen.saveData[0]);
        assertEquals(0, stored()[0]);
    }

    @Test
    public void d_continueLoadsAnOccupiedSlotAndIgnoresAnEmptyOne() throws Exception {
        // Slot 2 starts at byte 32: stage 6, 70 gold as a short at 33, and 5 of ammo 2 at byte 35
        // + 2.
        GameScreen.saveData[32] = 6;
        GameScreen.writeShort(33, 70);
        GameScreen.saveData[35 + 2] = 5;
        menu(5);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(7, 20));
        // Test c_ emptied slot 0, so choosing it leaves the continue screen (7) as it is.
        Host.press(-5);
        assertEquals(7, GameScreen.menuScene.state);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(9, 20));
        assertEquals(2, GameScreen.saveSlot);
        assertEquals(6, Level.stageIndex);
        assertEquals(70, Level.gold);
        assertEquals(5, PlayerData.ammo[2]);
    }

    @Test
    public void e_helpAndCreditsPageAndGoBack() throws Exception {
        // From the game menu that d_ ended in, three steps down open help (8). selectedIndex then
        // holds a value above 0 that drawWrapped must return for the page.
        for (int i = 0; i < 3; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertTrue(Host.reach(8, 20));
        int page = GameScreen2.selectedIndex;
        assertTrue(page > 0);
        // The page ends at its page mark and gives the caller back its whole clip.
        Graphics graphics = Host.frame.getGraphics();
        assertEquals(page, GameScreen.font.drawWrapped(graphics, 10, 0, 99, 0, 0, false, GameScreen.font.glyphHeight));
        assertEquals(128, graphics.getClipWidth());
        // After -6 and a few passes, selectedIndex lies past the first page, and -7 goes back to
        // the game menu.
        Host.press(-6);
        Host.steps(6);
        assertTrue(GameScreen2.selectedIndex > page);
        Host.press(-7);
        assertTrue(Host.reach(9, 20));
        // Four steps down open state 23, which switches to table 5 while it is shown and restores
        // table 9 when it is left.
        for (int i = 0; i < 4; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertTrue(Host.reach(23, 20));
        assertArrayEquals(table(5), GameScreen.font.stringData);
        Host.steps(20);
        Host.press(-7);
        assertTrue(Host.reach(9, 20));
        assertArrayEquals(table(9), GameScreen.font.stringData);
    }

    @Test
    public void f_soundOffIsSavedAndSilencesTheGame() throws Exception {
        menu(9);
        // Two steps down from the game menu open the sound menu (11). Each -5 toggles sound and
        // saves byte 80.
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(11, 20));
        Host.press(-5);
        assertFalse(GameScreen.soundManager.enabled);
        assertEquals(0, stored()[80]);
        // Emptying the record first means a missing "6:start" shows that this play call was
        // ignored.
        played.removeAllElements();
        GameScreen.soundManager.play(6);
        assertFalse(played.contains("6:start"));
        Host.press(-5);
        assertTrue(GameScreen.soundManager.enabled);
        assertEquals(1, stored()[80]);
        GameScreen.soundManager.play(6);
        assertTrue(played.contains("6:start"));
    }

    @Test
    public void g_pausingTheMidletSavesAndShowsThePausedScreenUntilTheLeftSoftKey() throws Exception {
        GameScreen.saveData[50] = 3;
        // pauseApp must save at once and show the paused screen, which lasts through a resume and
        // three passes until -6, the left soft key, dismisses it back to the sound menu from f_.
        Host.midlet.pauseApp();
        assertEquals(3, stored()[50]);
        assertTrue(GameScreen2.paused);
        Host.midlet.startApp();
        Host.steps(3);
        assertTrue(GameScreen2.paused);
        Host.press(-6);
        assertFalse(GameScreen2.paused);
        assertEquals(11, GameScreen.menuScene.state);
    }

    @Test
    public void z_aNewRunReadsBackTheSlotsAndTheSoundSetting() throws Exception {
        // Byte 80 is saved as 0 and then changed in memory, along with byte 32. Clearing the
        // static loaded flag makes the new GameScreen read the store again, so sound is off, and
        // bytes 32 and 50 return to 6 and 3 as saved.
        GameScreen.saveData[80] = 0;
        GameScreen.save();
        GameScreen.saveData[80] = 1;
        GameScreen.saveData[32] = 0;
        field(GameScreen.class, "loaded").setBoolean(null, false);
        GameScreen restarted = new GameScreen(Host.midlet);
        assertFalse(GameScreen.soundEnabled);
        assertFalse(GameScreen.soundManager.enabled);
        assertEquals(6, GameScreen.saveData[32]);
        assertEquals(3, GameScreen.saveData[50]);
        assertTrue(restarted != Host.screen);
    }

    @Test
    public void h_yesToTheQuitQuestionEndsTheGame() throws Exception {
        // Two steps down from the main menu ask to quit (22). -7 says no and returns to 5, and -6
        // says yes and goes to 24, after which one more pass sets exiting.
        menu(5);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(22, 20));
        Host.press(-7);
        assertTrue(Host.reach(5, 20));
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertTrue(Host.reach(22, 20));
        Host.press(-6);
        assertTrue(Host.reach(24, 20));
        Host.step();
        assertTrue(GameScreen.exiting);
    }
}
