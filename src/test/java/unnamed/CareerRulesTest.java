/*
 * Checks the career rules by calling GameScreen's career methods directly on one running game
 * instead of pressing keys. Each test begins with resetProgress, because the single game built in
 * start is shared by every test and keeps what the last one left. Cash moves through buyCar,
 * buyUpgrade, sellCar and addScore, and race results through setChallenge followed by
 * recordAction. The saved career goes through saveProgress, loadProgress and the "gamedata" record
 * store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the career: prices, prizes, rounds and cups, cash tiers and the saved progress. */
public class CareerRulesTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // atMainMenu wipes the record stores first, so the run begins with no saved career.
        game = Phone.atMainMenu().game;
    }

    @Test
    public void upgradesCostTheirLevelAndRaiseTheSellPrice() {
        game.resetProgress();
        game.buyCar((byte) 2);
        // A fresh career holds 14000 and car 2 is priced 18000 (see the sell price below), so the
        // cash is clamped at 0 rather than going to -4000.
        assertEquals("buying never leaves less than 0", 0, game.score);
        game.score = 10000;
        game.buyUpgrade(2, 1, (byte) 1);
        game.buyUpgrade(2, 3, (byte) 1);
        // Both upgrades are level 1 at 1500 each, so 10000 - 2 × 1500 = 7000.
        assertEquals(7000, game.score);
        assertEquals("half of the car and its upgrades", (18000 + 1500 + 1500) / 2, game.getSellPrice(2));
        game.sellCar((byte) 2);
        // Selling also unequips the car and clears its upgrade levels.
        assertEquals(7000 + 10500, game.score);
        assertFalse(game.isEquipped((byte) 2));
        assertEquals(0, game.getUpgrade(2, 1));
    }

    @Test
    public void aCareerRaceUsesTheCarsUpgrades() {
        game.resetProgress();
        game.currentCar = 1;
        game.buyUpgrade(1, 0, (byte) 2);
        game.buyUpgrade(1, 3, (byte) 4);
        game.setChallenge(false, (byte) -1, (byte) -1);
        // Copied so the quick-race values stay fixed whatever setChallenge later does to the
        // array.
        int[] plain = game.scoreCapsB.clone();
        assertEquals(65536, game.capMax);
        game.setChallenge(true, (byte) 0, (byte) 1);
        // In the career each level adds 6554, about 0.1 in 16.16: level 2 of slot 0 scales entry 5
        // by 1.2, and level 4 of slot 3 lifts capMax from 1.0 to 1.4.
        assertEquals(FixedMath.mul(plain[5], 65536 + 2 * 6554), game.scoreCapsB[5]);
        assertEquals(65536 + 4 * 6554, game.capMax);
    }

    @Test
    public void prizesGoToTheFirstThreeAndRoundsOpenTheNextCup() {
        game.resetProgress();
        game.score = 0;
        int[] expected = {1800, 900, 300, 0};
        for (int place = 0; place < 4; place++) {
            // Re-enters round 0 of cup 0 for each place, 0 being first; the prize of 3000 is split
            // 60, 30 and 10 percent.
            game.setChallenge(true, (byte) 0, (byte) 0);
            game.recordAction(place);
            game.setCheckpoints(new ChargeGauge[0]);
            assertEquals(expected[place], game.bonus);
        }
        assertEquals(3000, game.score);
        assertEquals(4, game.playCount);
        // Three of the four places are on the podium, and only place 0 counts as a win.
        assertEquals(3, game.clearCount);
        assertEquals(1, game.winCount);
        assertTrue(game.isCompleted((byte) 0, (byte) 0));
        assertEquals(0, game.clearedLevel);

        game.setChallenge(true, (byte) 0, (byte) 1);
        game.recordAction(4);
        assertFalse("fifth is no podium", game.isCompleted((byte) 0, (byte) 1));
        game.recordAction(2);
        // Round 1 is done, but round 2 is still open, so the cup is not cleared yet.
        assertFalse(game.lastCleared);
        game.setChallenge(true, (byte) 0, (byte) 2);
        game.recordAction(1);
        assertTrue(game.lastCleared);
        // Round 2 closes cup 0, so clearedLevel and bestLevel both move to 1.
        assertEquals(1, game.clearedLevel);
        assertEquals(1, game.bestLevel);
        game.recordAction(0);
        assertFalse("a round counts once", game.lastCleared);
    }

    @Test
    public void theFavouriteCarIsTheOneRacedMost() {
        game.resetProgress();
        game.currentCar = 3;
        game.setChallenge(true, (byte) 0, (byte) 0);
        game.recordAction(5);
        assertEquals(3, game.favoriteCar);
        game.currentCar = 4;
        game.recordAction(5);
        // With one career race each for cars 3 and 4, the earlier favourite stays.
        assertEquals("a tie keeps the favourite", 3, game.favoriteCar);
        game.setChallenge(false, (byte) -1, (byte) -1);
        game.recordAction(5);
        assertEquals("quick races do not count", 3, game.favoriteCar);
    }

    @Test
    public void theCashTierOnlyRises() {
        game.resetProgress();
        game.score = 0;
        game.addScore(19999);
        // tier is read by reflection; 19999 earned is still tier 0.
        assertEquals(0, ((Number) Phone.get(game, "tier")).intValue());
        game.addScore(140001);
        assertEquals(5, ((Number) Phone.get(game, "tier")).intValue());
        // totalEarned sums every addScore, 19999 + 140001, apart from the cash.
        assertEquals(160000, game.totalEarned);
        game.score = 0;
        game.addScore(20000);
        // Dropping the cash to 0 leaves the tier where it was.
        assertEquals(5, ((Number) Phone.get(game, "tier")).intValue());
    }

    @Test
    public void progressIsSavedAndAnotherTagStartsAfresh() throws Exception {
        game.resetProgress();
        game.gameOver = true;
        game.buyCar((byte) 4);
        game.score = 12345;
        game.buyUpgrade(4, 2, (byte) 3);
        game.markCompleted((byte) 1, (byte) 2);
        game.tutorialDone = true;
        assertTrue(game.saveProgress());
        game.resetProgress();
        game.loadProgress();
        assertTrue(game.gameOver);
        // 4500 is level 3 of an upgrade at 1500 per level.
        assertEquals(12345 - 4500, game.score);
        assertTrue(game.isEquipped((byte) 4));
        assertEquals(3, game.getUpgrade(4, 2));
        assertTrue(game.isCompleted((byte) 1, (byte) 2));
        assertTrue(game.tutorialDone);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Record 1 becomes a single four-byte int, a tag loadProgress does not accept, so the next
        // load starts a fresh career: no flag, 14000 cash, no car.
        new DataOutputStream(bytes).writeInt(183);
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        rs.setRecord(1, bytes.toByteArray(), 0, 4);
        rs.closeRecordStore();
        game.loadProgress();
        assertFalse(game.gameOver);
        assertEquals(14000, game.score);
        assertFalse(game.isEquipped((byte) 4));
        rs = RecordStore.openRecordStore("gamedata", false);
        // Starting afresh writes a full career back over the four-byte record.
        assertTrue("rewritten", rs.getRecord(1).length > 4);
        rs.closeRecordStore();
    }
}
