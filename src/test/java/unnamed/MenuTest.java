/*
 * Drives the main menu and its options, help, about and exit screens with key presses. Tests check
 * menu states and GameScreen fields, and start a new Phone without a wipe to see what the record
 * stores kept. Two tests reload the menu with showScreen(0) and count frames, where a frameCount
 * of 100 is what waitReady waits for once the images are in.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Main menu, options, help, about and exit, played with keys. */
public class MenuTest {

    private static int page(Phone phone) {
        // pageIndex is read by reflection through Phone.get.
        return ((Integer) Phone.get(phone.game, "pageIndex")).intValue();
    }

    @Test
    public void optionsAreToggledAndKeptAfterARestart() throws Exception {
        Phone phone = Phone.atMainMenu();
        // The third entry opens the options at state 7.
        phone.press(DOWN, DOWN, FIRE);
        assertEquals(7, phone.menuState());
        // RIGHT on the second row and LEFT on the third each turn their option off.
        phone.press(DOWN, RIGHT, DOWN, LEFT);
        assertFalse(phone.game.vibrationEnabled);
        assertFalse(phone.game.effectsEnabled);
        // Back on the first row, RIGHT turns the sound on.
        phone.press(UP, UP, RIGHT);
        assertTrue(phone.game.soundEnabled);
        phone.press(SOFT_RIGHT);
        assertEquals(4, phone.menuState());

        // Started without a wipe, the new MIDlet reads the options back from the record stores.
        Phone again = new Phone();
        assertFalse(again.game.vibrationEnabled);
        assertFalse(again.game.effectsEnabled);
        assertTrue(again.game.soundEnabled);
        assertEquals(0, again.game.language);
    }

    @Test
    public void soundOnDoesNotStallTheMenuLoading() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.game.setSoundEnabled(true);
        phone.game.showScreen(0);
        phone.waitReady();
        // Loading must still reach 100 frames with sound on.
        assertEquals(100, phone.screen().frameCount);
    }

    @Test(timeout = 120000)
    public void aMenuImageThatFailsToLoadIsTriedAgainOnALaterPass() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.game.showScreen(0);
        phone.waitLoaded();
        long id = GameScreen.flagTable[2];
        // flagTable is static and shared with later tests, so the finally block restores the id
        // even when the check fails.
        GameScreen.flagTable[2] = 9999; // an image id that no slot lists: it never loads
        try {
            phone.steps(10, 70);
            // 700 ms of game time with one image failing keeps the count below 100.
            assertTrue(phone.screen().frameCount < 100);
        } finally {
            GameScreen.flagTable[2] = id;
        }
        // Once the id is restored, a later pass loads the image and the count reaches 100.
        phone.waitReady();
        assertEquals(100, phone.screen().frameCount);
    }

    @Test
    public void resetRecordsAsksFirstThenClearsEveryTrack() throws Exception {
        Phone phone = Phone.atMainMenu();
        // Records are kept per track; track 2 gets a time of 100.0 in 16.16 and a score.
        phone.game.selectedIndex = 2;
        phone.game.updateBestTime(100 << 16);
        phone.game.updateBestScore(500);
        // The fourth options row asks at state 36 before clearing.
        phone.press(DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(36, phone.menuState());
        phone.press(SOFT_RIGHT);
        assertEquals("No keeps them", 7, phone.menuState());
        assertEquals(100 << 16, phone.game.getBestTime(2));
        // Yes clears the records and returns to the main menu at state 4.
        phone.press(FIRE, SOFT_LEFT);
        assertEquals(4, phone.menuState());
        assertEquals(0, phone.game.getBestTime(2));
        assertEquals(0, phone.game.getBestScore(2));
    }

    @Test
    public void languageChosenInOptionsAppliesAtOnce() throws Exception {
        Phone phone = Phone.atMainMenu();
        // UP from the first options row reaches the language list at state 8.
        phone.press(DOWN, DOWN, FIRE, UP, FIRE);
        assertEquals(8, phone.menuState());
        phone.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, phone.menuState());
        // The fourth language, index 3, takes effect without a restart: string 34 now reads
        // "Optionen".
        assertEquals(3, phone.game.language);
        assertEquals(new String(GameScreen.encodeText("Optionen")), phone.game.getString(34));
    }

    @Test
    public void helpIsPagedAndAboutShowsTheVersion() throws Exception {
        Phone phone = Phone.atMainMenu();
        // UP from the top entry opens help at state 9.
        phone.press(UP, FIRE);
        assertEquals(9, phone.menuState());
        int pages = ((Integer) Phone.get(phone.game, "pageCount")).intValue();
        assertTrue(pages > 1);
        phone.press(RIGHT);
        assertEquals(1, page(phone));
        phone.press(SOFT_RIGHT, UP, UP, FIRE);
        assertEquals(10, phone.menuState());
        // Phone's JAD sets MIDlet-Version to 1.0.0, so one of the wrapped lines must contain that
        // text.
        String version = new String(GameScreen.encodeText("Version 1.0.0"));
        boolean found = false;
        for (byte[] line : phone.lines()) found |= new String(line).contains(version);
        assertTrue("About names the JAD's MIDlet-Version", found);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheApplication() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(SOFT_RIGHT);
        assertEquals(35, phone.menuState());
        phone.press(SOFT_RIGHT);
        assertEquals("No returns to the menu", 4, phone.menuState());
        // Changed only in memory, so the restart sees false only if exit saves the options.
        phone.game.vibrationEnabled = false;
        // SOFT_RIGHT asks again and SOFT_LEFT confirms.
        phone.press(SOFT_RIGHT, SOFT_LEFT);
        phone.waitDestroyed();
        assertFalse(new Phone().game.vibrationEnabled);
    }
}
