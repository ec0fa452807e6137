/*
 * Drives the game through a Phone harness that presses keys, advances time in fixed steps and
 * reads or sets private fields by name with Phone.get and Phone.set, to check the quick race end
 * to end. Most tests start from quickRace, which leaves a race at its countdown; they then step
 * the simulation and assert on the player's ChargeGauge, the RaceCanvas and the records GameScreen
 * keeps. A few tests call race or record methods directly with hand-set 16.16 fixed-point values,
 * where 1 << 16 is one unit. One test writes a track file onto the test class path before the race
 * loads it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** The quick race, played from the main menu, and its pause menu. */
public class RaceTest {

    /**
     * Looks up the race's private "player" field again on each call, so a test always sees the car
     * of the race now running.
     */
    private static ChargeGauge player(Phone phone) {
        return (ChargeGauge) Phone.get(phone.race(), "player");
    }

    /** Main menu → quick race with the first car on the first track, up to the countdown. */
    private static Phone quickRace() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(FIRE, FIRE, FIRE);
        phone.enterRace();
        return phone;
    }

    @Test
    public void quickRaceRunsToResultsRecordsAndRaceAgain() throws Exception {
        Phone phone = quickRace();
        assertEquals(3, ((Number) Phone.get(phone.race(), "laps")).intValue());
        ChargeGauge player = player(phone);
        while (!player.finished) phone.step(100);
        // Place and time are read before finishRace, because the assertions below compare the
        // results screen with what the race itself showed.
        int place = player.position;
        int time = player.totalTime;
        phone.finishRace();
        // Waits up to 5000 ms for menu state 25, where the race's times have been handed to the
        // game.
        phone.untilMenuState(25, 5000);

        // checkpoints must hold nine times in strictly rising order, so the player's own time sits
        // at index place.
        int[] times = phone.game.checkpoints;
        assertEquals(9, times.length);
        for (int i = 1; i < times.length; i++) assertTrue(times[i - 1] < times[i]);
        assertEquals("the player's row is the place shown in the race", place, phone.game.actionCode);
        assertEquals(time, times[place]);
        int track = phone.game.selectedIndex;
        assertEquals("the first of cup 1's tracks", 3, track);
        // The records start empty, so the first finished race becomes the track's best time and
        // sets a nonzero best count.
        assertEquals(time, phone.game.getBestTime(track));
        assertTrue(phone.game.getBestCount(track) > 0);

        // FIRE moves through menu states 26 and 31; DOWN, FIRE then picks the second item there,
        // which starts the same track again.
        phone.press(FIRE);
        assertEquals(26, phone.menuState());
        phone.press(FIRE);
        assertEquals(31, phone.menuState());
        phone.press(DOWN, FIRE);
        phone.enterRace();
        assertEquals(track, phone.game.selectedIndex);
        // recordTexts[0] holds the rows the race intro shows for the best race; row 2 must match
        // row 2 of formatTime for the new best.
        byte[][] best = ((byte[][][]) Phone.get(phone.race(), "recordTexts"))[0];
        assertArrayEquals("the intro shows the new best", GameScreen.formatTime(time)[2], best[2]);
    }

    @Test
    public void quitRaceFromThePauseMenuRecordsNothing() throws Exception {
        Phone phone = quickRace();
        // Races for 100 steps of 100 ms, ten seconds, so the quit happens mid-race.
        phone.steps(100, 100);
        // SOFT_LEFT opens the pause menu (race state 1); UP, FIRE then picks the quit item and
        // shows its confirmation (state 5), whose wrapped text raises lineCount.
        phone.press(SOFT_LEFT);
        assertEquals(1, phone.raceState());
        phone.press(UP, FIRE);
        assertEquals(5, phone.raceState());
        assertTrue(phone.game.lineCount > 0);
        phone.press(SOFT_RIGHT);
        assertEquals("No returns to the pause menu", 1, phone.raceState());
        // The cursor still stands on quit, so FIRE reopens the confirmation and SOFT_LEFT accepts
        // it.
        phone.press(FIRE, SOFT_LEFT);
        phone.finishRace();
        phone.untilMenuState(25, 5000);
        // A quit race hands over no times and leaves the best time at 0, which the records treat
        // as none.
        assertNull(phone.game.checkpoints);
        assertEquals(0, phone.game.getBestTime(phone.game.selectedIndex));
        phone.press(FIRE);
        assertEquals(4, phone.menuState());
    }

    @Test
    public void showingTheGameAgainOpensThePauseMenuAndResumeGoesOn() throws Exception {
        Phone phone = quickRace();
        phone.steps(100, 100);
        int distance = player(phone).distance;
        // hideNotify followed by showNotify is the pair of calls the platform makes when the game
        // is covered and shown again; afterwards the pause menu (state 1) must be open.
        phone.game.hideNotify();
        phone.game.showNotify();
        phone.game.hidden = true;
        assertEquals(1, phone.raceState());
        phone.steps(20, 100);
        // Twenty steps, two seconds, must leave the car's distance unchanged while paused.
        assertEquals("the race stands still while paused", distance, player(phone).distance);
        phone.press(FIRE);
        assertEquals(0, phone.raceState());
        // After FIRE resumes the race (state 0), five steps are enough for the distance to change.
        phone.steps(5, 100);
        assertTrue(player(phone).distance != distance);
    }

    @Test
    public void pauseOptionsToggleTheSettingsTheMenuShows() throws Exception {
        Phone phone = quickRace();
        // SOFT_LEFT, DOWN, FIRE opens the options item of the pause menu, race state 4.
        phone.press(SOFT_LEFT, DOWN, FIRE);
        assertEquals(4, phone.raceState());
        // Each horizontal press switches the setting of the row the cursor is on, so both RIGHT
        // and LEFT here turn a setting off.
        phone.press(DOWN, RIGHT, DOWN, LEFT);
        assertFalse(phone.game.vibrationEnabled);
        assertFalse(phone.game.effectsEnabled);
        // DOWN, FIRE leaves the options and returns to the pause menu.
        phone.press(DOWN, FIRE);
        assertEquals(1, phone.raceState());
    }

    @Test
    public void exitGameFromThePauseMenuEndsTheApplication() throws Exception {
        Phone phone = quickRace();
        // Two UP presses reach the exit item where one reached quit; FIRE opens its confirmation,
        // state 6.
        phone.press(SOFT_LEFT, UP, UP, FIRE);
        assertEquals(6, phone.raceState());
        // SOFT_LEFT accepts, and waitDestroyed returns only once the application has ended.
        phone.press(SOFT_LEFT);
        phone.waitDestroyed();
    }

    @Test
    public void lapsCountFromTheFirstCrossingAndTheLastLapFinishes() throws Exception {
        Phone phone = quickRace();
        RaceCanvas race = phone.race();
        // Uses the first rival, so the player's own progress plays no part.
        ChargeGauge car = ((ChargeGauge[]) Phone.get(race, "rivals"))[0];
        // The first crossing is the start line: it leaves lap at 0, adds nothing to totalTime and
        // keeps lapTime running.
        car.lapTime = 5 << 16;
        race.completeLap(car);
        assertEquals(0, car.lap);
        assertEquals("the start line crossing is not timed", 0, car.totalTime);
        car.lapTime += 40 << 16;
        race.completeLap(car);
        // The 5 seconds before the line and the 40 after it make 45 seconds, and lapTime is reset
        // for the next lap.
        assertEquals("the time before the line counts into the first lap", 45 << 16, car.totalTime);
        assertEquals(0, car.lapTime);
        car.lapTime = 40 << 16;
        race.completeLap(car);
        car.lapTime = 41 << 16;
        assertFalse(car.finished);
        race.completeLap(car);
        assertTrue(car.finished);
        assertEquals(3, car.lap);
        // Worked total: 45 + 40 + 41 = 126 seconds; the fourth crossing sets lap 3 and finished,
        // and puts the car first in finishOrder.
        assertEquals(126 << 16, car.totalTime);
        assertSame(car, ((ChargeGauge[]) Phone.get(race, "finishOrder"))[0]);
    }

    @Test
    public void gearsRiseOnStraightsAndDropBeforeCorners() throws Exception {
        Phone phone = quickRace();
        ChargeGauge player = player(phone);
        int top = 0;
        boolean lowered = false;
        boolean restored = false;
        // Forty seconds in 100 ms steps, recording the highest gear level and whether isAtTop
        // turned false and later true again.
        for (int i = 0; i < 400; i++) {
            phone.step(100);
            top = Math.max(top, player.level);
            if (!player.isAtTop()) lowered = true;
            else if (lowered) restored = true;
        }
        assertTrue(top >= 4);
        assertTrue("the ceiling drops before a corner and lifts after it", restored);
    }

    @Test
    public void steeringAndTheNeedleTakeTheSineAndCosineOfTheirAngle() {
        // A quarter turn in 16.16 radians: 1.5708 x 65536 is about 102944; the tolerance 64 is
        // under 0.001.
        int quarter = 102944;
        assertEquals(0, FixedMath.sin(0), 64);
        assertEquals(65536, FixedMath.sin(quarter), 64);
        assertEquals(65536, FixedMath.cos(0), 64);
        assertEquals(0, FixedMath.cos(quarter), 64);
    }

    @Test
    public void recordsKeepTheBetterValueAndZeroMeansNone() throws Exception {
        GameScreen game = Phone.atMainMenu().game;
        // selectedIndex picks the track whose records the update calls change.
        game.selectedIndex = 4;
        game.updateBestTime(90 << 16);
        game.updateBestTime(95 << 16);
        // 95 is worse than the stored 90, so timeImproved stays false; 80 beats it and sets the
        // flag.
        assertFalse(game.timeImproved);
        game.updateBestTime(80 << 16);
        assertTrue(game.timeImproved);
        // For the best count the lower value is kept, so 31 after 30 changes nothing; for the
        // score the higher one is kept.
        game.updateBestCount(30 << 16);
        game.updateBestCount(31 << 16);
        game.updateBestScore(200);
        game.updateBestScore(150);
        assertEquals(80 << 16, game.getBestTime(4));
        assertEquals(30 << 16, game.getBestCount(4));
        assertEquals("a higher drift wins", 200, game.getBestScore(4));
        // Track 5 was never touched, so its best time reads 0.
        assertEquals(0, game.getBestTime(5));
    }

    @Test
    public void shortSegmentsAndManyBoundariesAheadStillPaint() throws Exception {
        // segments of 20 and 25 units make more than 16 slices in view; segments of 66, 97 and
        // 129 units round to more than 64 rows
        int[][] segments = new int[30][];
        int[] rounding = {66, 97, 129};
        for (int i = 0; i < 30; i++) {
            // Worked layout: segments 0 to 19 alternate 20 and 25 units, 20 to 25 cycle 66, 97 and
            // 129, and 26 to 29 are 1000 long.
            int length = i < 20 ? 20 + (i & 1) * 5 : i < 26 ? rounding[i % 3] : 1000;
            // Each segment is {length, curve, hill}: curves cycle -1, 0, 1 and the hill alternates
            // 1.0 and 1.25 in 16.16.
            segments[i] = new int[] {length, i % 3 - 1, i % 2 == 0 ? 65536 : 81920};
        }
        // target/test-classes is on the test class path, so this file is read in place of resource
        // 277, the file GenerateResources writes for track 10 (267 + 10).
        java.io.File file = new java.io.File("target/test-classes/" + AssetIndex.fileNames[277]);
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file));
        out.writeShort(segments.length);
        for (int[] s : segments) for (int v : s) out.writeInt(v);
        out.close();
        try {
            Phone phone = Phone.atMainMenu();
            // These calls enter the race on track 10 straight from the main menu, without stepping
            // through the menus.
            phone.game.selectedIndex = 10;
            phone.game.spare = 3;
            phone.game.setChallenge(false, (byte) -1, (byte) -1);
            phone.game.showScreen(1);
            phone.enterRace();
            ChargeGauge player = player(phone);
            while (player.lap < 1) phone.step(50);
        } finally {
            // Deleting the file in finally lets later tests load the generated track again.
            file.delete();
        }
    }

    /** Steps until the player is in a curve fast enough to drift. */
    private static void untilCurve(Phone phone) {
        ChargeGauge player = player(phone);
        // segmentCurves holds the curve of each segment by index, 0 for a straight.
        int[] curves = (int[]) Phone.get(phone.race(), "segmentCurves");
        while (curves[player.segment] == 0 || player.charge < 90 << 16) phone.step(50);
    }

    @Test
    public void aDriftInACurveCashesInOrSpinsOut() throws Exception {
        Phone phone = quickRace();
        RaceCanvas race = phone.race();
        // Starting a drift needs a curve and a charge of at least 90 << 16.
        untilCurve(phone);
        phone.press(FIRE);
        assertTrue((Boolean) Phone.get(race, "drifting"));
        phone.steps(10, 100);
        // The second FIRE cashes the drift in: drifting ends, driftScore is positive and
        // totalBonus is half of it, rounded down.
        phone.press(FIRE);
        assertFalse((Boolean) Phone.get(race, "drifting"));
        int score = ((Number) Phone.get(race, "driftScore")).intValue();
        assertTrue(score > 0);
        assertEquals("half the score is the bonus", score >> 1, ((Number) Phone.get(race, "totalBonus")).intValue());

        // Drives out of the current curve first, so untilCurve waits for the next one.
        int[] curves = (int[]) Phone.get(race, "segmentCurves");
        while (curves[player(phone).segment] != 0) phone.step(50);
        untilCurve(phone);
        phone.press(FIRE);
        // Holding LEFT for up to 40 steps, two seconds, throws the drift off balance until
        // spinning is set.
        phone.game.keyPressed(LEFT);
        for (int i = 0; i < 40 && !(Boolean) Phone.get(race, "spinning"); i++) phone.step(50);
        phone.game.keyReleased(LEFT);
        assertTrue("losing the balance spins the car", (Boolean) Phone.get(race, "spinning"));
        // A spin drains the charge to 0 within at most 100 steps of 50 ms.
        for (int i = 0; i < 100 && player(phone).charge > 0; i++) phone.step(50);
        assertEquals(0, player(phone).charge);
    }

    @Test
    public void nitroNeedsAQuarterTankAndBurnsForAtMostThreeSeconds() throws Exception {
        Phone phone = quickRace();
        RaceCanvas race = phone.race();
        while (!(Boolean) Phone.get(race, "raceStarted")) phone.step(100);
        // With 20 << 16 of fuel UP is refused; with 100 << 16 it turns nitro on and sets the
        // player's charging flag.
        Phone.set(race, "nitroFuel", Integer.valueOf(20 << 16));
        phone.press(UP);
        assertFalse((Boolean) Phone.get(race, "nitroActive"));
        Phone.set(race, "nitroFuel", Integer.valueOf(100 << 16));
        phone.press(UP);
        assertTrue((Boolean) Phone.get(race, "nitroActive"));
        assertTrue(player(phone).charging);
        // Nitro is still on after 2.9 seconds and off after 3.1, so the burn stops by itself at
        // about three seconds.
        phone.steps(29, 100);
        assertTrue((Boolean) Phone.get(race, "nitroActive"));
        phone.steps(2, 100);
        assertFalse((Boolean) Phone.get(race, "nitroActive"));
        int fuel = ((Number) Phone.get(race, "nitroFuel")).intValue();
        // Fuel left between 40 and 50 means 50 to 60 of the 100 units were burnt.
        assertTrue("about 55 units burnt", fuel > 40 << 16 && fuel < 50 << 16);
    }
}
