/*
 * Follows the game's first launches from an empty record store: the language list, the sound
 * question, an optional welcome screen and the main menu, then checks that both record stores were
 * created. welcomed drives one launch from the sound question to the main menu and quits it fully
 * before returning whether the welcome state was seen. The store is wiped only once in
 * welcomeTextOnlyOnTheFirstThreeLaunches, so what earlier launches saved carries into the later
 * ones.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    /** Steps the start from the sound question to the main menu, noting whether the welcome shows. */
    private static boolean welcomed(Phone phone) throws Exception {
        // Waits up to two seconds for the sound question, state 1, and answers it with SOFT_RIGHT.
        phone.untilMenuState(1, 2000);
        phone.press(SOFT_RIGHT);
        boolean welcome = false;
        // Steps for up to 20 seconds in 100 ms steps, noting any step that shows state 34, the
        // welcome.
        for (int t = 0; t < 20000 && phone.menuState() != 4; t += 100) {
            phone.step(100);
            welcome |= phone.menuState() == 34;
        }
        assertEquals(4, phone.menuState());
        // From the main menu SOFT_RIGHT then SOFT_LEFT ends the application, so the next Phone
        // starts anew.
        phone.press(SOFT_RIGHT, SOFT_LEFT);
        phone.waitDestroyed();
        return welcome;
    }

    @Test
    public void firstStartReachesTheMainMenuAndSavesRecords() throws Exception {
        Phone.wipe();
        Phone phone = new Phone();
        phone.waitReady();
        // The canvas is 240 x 276 on a 240 x 320 phone.
        assertEquals("the 240 x 320 phone's canvas", 240, phone.game.getWidth());
        assertEquals(276, phone.game.getHeight());
        assertEquals("no language yet: the list opens", 0, phone.menuState());
        // DOWN, FIRE picks the second entry of the list, language 1.
        phone.press(DOWN, FIRE);
        assertEquals(1, phone.game.language);
        phone.untilMenuState(1, 2000);
        phone.press(SOFT_RIGHT);
        phone.untilMenuState(4, 20000);
        // The items are string ids 31, 33, 34, 36 and 37, Quick race, New career, Options, About
        // and Help; 32, Continue career, is absent on a first start.
        assertArrayEquals(new short[] {31, 33, 34, 36, 37}, (short[]) Phone.get(phone.menu(), "itemList"));
        // openRecordStore with create false throws when the store does not exist, so these lines
        // fail unless both stores were saved.
        RecordStore.openRecordStore("gamesett", false).closeRecordStore();
        RecordStore.openRecordStore("gamedata", false).closeRecordStore();
    }

    @Test
    public void welcomeTextOnlyOnTheFirstThreeLaunches() throws Exception {
        Phone.wipe();
        // Forcing English on the first launch skips the language list, which welcomed does not
        // handle; later launches find the saved language.
        Phone first = new Phone("Force-Locale: en");
        assertTrue(welcomed(first));
        assertTrue(welcomed(new Phone()));
        assertTrue(welcomed(new Phone()));
        assertFalse(welcomed(new Phone()));
    }
}
