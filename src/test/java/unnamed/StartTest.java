package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartReachesTheMainMenuAndSavesRecords() throws Exception {
        Phone phone = new Phone();
        phone.waitReady();
        assertEquals("no language yet: the list opens", 0, phone.menuState());
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.game.language);
        phone.untilMenuState(1, 2000);
        phone.press(Phone.SOFT_RIGHT);
        phone.untilMenuState(4, 20000);
        assertArrayEquals(new short[] {31, 33, 34, 36, 37}, (short[]) Phone.get(phone.menu(), "itemList"));
        RecordStore.openRecordStore("gamesett", false).closeRecordStore();
        RecordStore.openRecordStore("gamedata", false).closeRecordStore();
    }
}
