/*
 * Plays the career with key presses from the main menu on the real MIDlet, driven by Phone's
 * stepped clock. The helpers chain the usual paths. withFirstCar starts a career and buys the
 * first car. raceRound walks from the hub into a round and races it to the results, untilPodium
 * repeats that round until a top-three finish, and resume saves and restarts the MIDlet to reload
 * the career. Tests check the outcome through menu states and GameScreen fields, reading the rest
 * by reflection through Phone.get.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** The career, played with keys from the main menu. */
public class CareerTest {

    /** Main menu → New career → the first car bought → the career hub. */
    private static Phone withFirstCar() throws Exception {
        Phone phone = Phone.atMainMenu();
        // The second main menu entry starts the career.
        phone.press(DOWN, FIRE);
        assertEquals(19, phone.menuState());
        phone.press(FIRE);
        assertEquals(20, phone.menuState());
        phone.press(SOFT_LEFT);
        assertEquals(11, phone.menuState());
        return phone;
    }

    /** Saves, starts the game again and continues the career: the menu is built from the saved career. */
    private static Phone resume(Phone phone) throws Exception {
        phone.game.saveProgress();
        // No wipe here, so the new MIDlet finds the record stores just saved.
        phone = new Phone();
        phone.untilMenuState(1, 2000);
        phone.press(SOFT_RIGHT);
        phone.untilMenuState(4, 20000);
        phone.press(DOWN, FIRE);
        assertEquals(11, phone.menuState());
        return phone;
    }

    /** After the results: races the round again until it ends on the podium. */
    private static void untilPodium(Phone phone) throws Exception {
        // actionCode holds the finishing place from 0; 3 or more is off the podium, and at most
        // four further races are tried.
        for (int i = 0; i < 4 && phone.game.actionCode >= 3; i++) {
            phone.press(FIRE, FIRE, DOWN, FIRE);
            phone.enterRace();
            phone.finishRace();
            // Waits for state 25, where raceRound also stops after a race.
            phone.untilMenuState(25, 5000);
        }
        assertTrue("a podium", phone.game.actionCode < 3);
    }

    /** Hub → Events → the cup → the round; races it and steps on to the results. */
    private static void raceRound(Phone phone, int cup, int round) throws Exception {
        // Events is the hub's third entry; the cup and then the round are picked by moving down
        // from the top of each list.
        phone.press(DOWN, DOWN, FIRE);
        for (int i = 0; i < cup; i++) phone.press(DOWN);
        phone.press(FIRE);
        for (int i = 0; i < round; i++) phone.press(DOWN);
        phone.press(FIRE);
        phone.enterRace();
        phone.finishRace();
        phone.untilMenuState(25, 5000);
    }

    @Test
    public void newCareerBuysAnAffordableFirstCarAndOpensTheHub() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(DOWN, FIRE);
        assertEquals(14000, phone.game.score);
        phone.press(LEFT, FIRE);
        // LEFT from the first car reaches the last, priced 30000, more than the 14000 held, so
        // FIRE buys nothing.
        assertEquals("the last car costs 30000: no purchase", 19, phone.menuState());
        // RIGHT returns to the first car; buying it leaves 4000, so it costs 10000.
        phone.press(RIGHT, FIRE, SOFT_LEFT);
        assertEquals(11, phone.menuState());
        assertTrue(phone.game.gameOver);
        assertEquals(4000, phone.game.score);
        assertEquals(1, phone.game.equippedCount);
        assertEquals(0, phone.game.getSlotAt((byte) 0));
        phone.press(SOFT_RIGHT);
        assertArrayEquals(new short[] {31, 32, 33, 34, 36, 37}, (short[]) Phone.get(phone.menu(), "itemList"));
    }

    @Test
    public void newCareerWarnsBeforeStartingAgain() throws Exception {
        Phone phone = withFirstCar();
        // This key path reaches the new-career warning, where the menu's equip flag is set;
        // SOFT_RIGHT declines and clears it, keeping the career and its 4000.
        phone.press(SOFT_RIGHT, DOWN, DOWN, FIRE);
        assertTrue((Boolean) Phone.get(phone.menu(), "equip"));
        phone.press(SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(phone.menu(), "equip"));
        assertEquals(4000, phone.game.score);
        // Records for the track at selectedIndex; 90 << 16 is 90.0 in 16.16.
        phone.game.updateBestTime(90 << 16);
        phone.game.updateBestCount(30 << 16);
        phone.game.updateBestScore(200);
        // Confirming wipes the career back to 14000 with no car and returns to the car choice at
        // state 19.
        phone.press(FIRE, SOFT_LEFT);
        assertEquals(19, phone.menuState());
        assertEquals(14000, phone.game.score);
        assertEquals(0, phone.game.equippedCount);
        int track = phone.game.selectedIndex;
        assertEquals("every record goes with the old career", 0,
                phone.game.getBestTime(track) + phone.game.getBestCount(track) + phone.game.getBestScore(track));
    }

    @Test
    public void garageBuysChoosesAndSellsCars() throws Exception {
        Phone phone = withFirstCar();
        // Enough for a second car at 26000 with cash left over.
        phone.game.score = 40000;
        phone.press(DOWN, FIRE);
        assertArrayEquals(new short[] {138, 140}, (short[]) Phone.get(phone.menu(), "subItems2"));
        phone.press(DOWN, FIRE);
        assertEquals(21, phone.menuState());
        // The first car offered costs 26000, leaving 14000 of the 40000.
        phone.press(FIRE, SOFT_LEFT);
        assertEquals("My cars opens with two cars", 18, phone.menuState());
        assertEquals(26000, phone.game.score);
        phone.press(RIGHT, FIRE);
        assertEquals(11, phone.menuState());
        assertEquals(1, phone.game.currentCar);

        // Adds a 1500 upgrade to car 1 without the tuner screens, leaving 24500.
        phone.game.buyUpgrade(1, 0, (byte) 1);
        phone.press(DOWN, FIRE);
        // With two cars the garage shows a third entry, 137, which is gone again once the sale
        // leaves one car.
        assertArrayEquals(new short[] {138, 140, 137}, (short[]) Phone.get(phone.menu(), "subItems2"));
        // The third entry, then the second car, reaches the sale question at state 24.
        phone.press(DOWN, DOWN, FIRE, RIGHT, FIRE);
        assertEquals(24, phone.menuState());
        phone.press(SOFT_LEFT);
        // Half of the car's 14000 plus its 1500 upgrade comes back, and the sold car's upgrade is
        // cleared.
        assertEquals("(14000 + 1500) / 2 back", 24500 + 7750, phone.game.score);
        assertEquals(0, phone.game.getUpgrade(1, 0));
        assertEquals(1, phone.game.equippedCount);
        assertEquals(17, phone.menuState());
        assertArrayEquals(new short[] {138, 140}, (short[]) Phone.get(phone.menu(), "subItems2"));
    }

    @Test
    public void tunerShopSellsOnlyAffordableLevels() throws Exception {
        Phone phone = withFirstCar();
        // The hub's first entry, then its first item, opens the tuner at state 13.
        phone.press(FIRE, FIRE);
        assertEquals(13, phone.menuState());
        phone.press(FIRE, SOFT_LEFT);
        // Level 1 of slot 0 costs 1500, so 4000 becomes 2500.
        assertEquals(1, phone.game.getUpgrade(0, 0));
        assertEquals(2500, phone.game.score);
        assertEquals(3, ((short[][]) Phone.get(phone.menu(), "viewItems"))[0].length);
        phone.press(FIRE);
        // Level 2 costs 3000, more than the 2500 held, so nothing is bought and the cursor stays
        // on row 0.
        assertEquals("3000 is more than the cash", 13, phone.menuState());
        assertEquals(0, phone.game.cursorY);
    }

    @Test
    public void aRoundWonInCareerPaysThePrizeAndIsMarkedDone() throws Exception {
        Phone phone = withFirstCar();
        raceRound(phone, 0, 1);
        // The place is whatever the race produced, so each check below is written to hold for any
        // place.
        int place = phone.game.actionCode;
        int[] share = {60, 30, 10, 0, 0, 0, 0, 0, 0};
        // Round 1 of cup 0 pays 3000, split 60, 30 and 10 percent over the first three places;
        // every other place gets 0.
        assertEquals(3000 * share[place] / 100, phone.game.bonus);
        // The cash also gains timeAccum on top of the prize.
        assertEquals(4000 + phone.game.bonus + phone.game.timeAccum, phone.game.score);
        assertEquals(place < 3, phone.game.isCompleted((byte) 0, (byte) 1));
        assertEquals(1, phone.game.playCount);
        phone.press(FIRE, FIRE);
        // After the results a win leads to state 16 and any other place to 31.
        assertEquals(place == 0 ? 16 : 31, phone.menuState());
    }

    @Test
    public void theLastRoundOfACupOpensTheNextCup() throws Exception {
        Phone phone = withFirstCar();
        // With rounds 0 and 1 done, round 2 is the cup's last open round.
        phone.game.markCompleted((byte) 0, (byte) 0);
        phone.game.markCompleted((byte) 0, (byte) 1);
        raceRound(phone, 0, 2);
        untilPodium(phone);
        assertEquals(1, phone.game.clearedLevel);
        phone.press(FIRE, FIRE);
        // Opening the next cup passes states 27 and 28 before the hub.
        assertEquals(27, phone.menuState());
        phone.press(FIRE);
        assertEquals(28, phone.menuState());
        phone.press(FIRE);
        assertEquals(11, phone.menuState());
        assertEquals(6, phone.game.countOpenTracks());
        // Reloads the menu so it picks its music again from the career.
        phone.game.showScreen(0);
        phone.waitReady();
        assertEquals("the second cup's music", 4, ((Number) Phone.get(phone.menu(), "music")).intValue());
    }

    @Test
    public void theLastCupEndsWithTheStatistics() throws Exception {
        Phone phone = withFirstCar();
        // Marks every round of cups 0 and 1 and all of cup 2 but round 4, so that round closes the
        // last cup.
        for (byte cup = 0; cup < 3; cup++)
            for (byte round = 0; round < phone.game.getEventCount(cup); round++)
                if (cup < 2 || round < 4) phone.game.markCompleted(cup, round);
        phone.game.clearedLevel = 2;
        // Restarts from the save so the menus are built from this career.
        phone = resume(phone);
        raceRound(phone, 2, 4);
        untilPodium(phone);
        assertEquals(3, phone.game.clearedLevel);
        phone.press(FIRE, FIRE);
        // The last cup shows 29, 28 and then 30, where another cup shows 27 and 28.
        assertEquals(29, phone.menuState());
        phone.press(FIRE);
        assertEquals(28, phone.menuState());
        phone.press(FIRE);
        assertEquals(30, phone.menuState());
        phone.press(FIRE);
        assertEquals(11, phone.menuState());
    }

    @Test
    public void theCareerIsKeptAfterExitAndRestart() throws Exception {
        Phone phone = withFirstCar();
        // Buys level 1 of the tuner's first upgrade, as in the tuner test, leaving 2500.
        phone.press(FIRE, FIRE, FIRE, SOFT_LEFT);
        phone.game.markCompleted((byte) 0, (byte) 2);
        // The soft keys leave through the exit question and confirm it; waitDestroyed then leaves
        // time for the save.
        phone.press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_LEFT);
        phone.waitDestroyed();

        // No wipe, so the new MIDlet loads the career saved on exit.
        Phone again = new Phone();
        assertTrue(again.game.gameOver);
        assertEquals(2500, again.game.score);
        assertEquals(1, again.game.getUpgrade(0, 0));
        assertEquals(1, again.game.equippedCount);
        assertTrue(again.game.isCompleted((byte) 0, (byte) 2));
    }
}
