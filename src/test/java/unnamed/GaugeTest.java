/*
 * Tests ChargeGauge on its own, without the game. A helper builds a three-gear gearbox, and the
 * tests drive update, setCharging, clampTopLevel, resetToTop and smoothQ, checking level, charge
 * and currentQ against figures worked out in 16.16.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The gearbox of every car: ChargeGauge's shifts, ceiling, nitro and eased speed factor. */
public class GaugeTest {

    /**
     * 1.0 in 16.16.
     */
    static final int ONE = 65536;

    /** A rival's gearbox with three gears topping out at 10, 20 and 30 units/s. */
    private static ChargeGauge gearbox() {
        ChargeGauge car = new ChargeGauge();
        car.setKind(2);
        car.setTopLevel((byte) 3);
        // Each gear gains 100 units/s while charging.
        car.setWeights(new int[] {100 * ONE, 100 * ONE, 100 * ONE});
        // The floor of each gear: a charge below it shifts the gearbox down.
        car.setDownThresholds(new int[] {0, 8 * ONE, 16 * ONE});
        car.setMaxCharges(new int[] {10 * ONE, 20 * ONE, 30 * ONE});
        car.setLevel((byte) 0);
        car.canAdvance = true;
        car.isCharging = true;
        return car;
    }

    /** Game time, in 10-ms steps, until the gearbox leaves first gear. */
    private static int timeInFirst(ChargeGauge car) {
        int t = 0;
        while (car.level == 0) {
            // 655 is about 0.01 s in 16.16.
            car.update(655);
            t += 655;
        }
        return t;
    }

    @Test
    public void shiftsUpAfterAHoldAtTheCapUnlessTheCodeIs999() {
        // 0.1 s to reach the cap of first gear, then 0.25 s held there
        int t = timeInFirst(gearbox());
        // At 100 units/s the cap of 10 is reached after 0.1 s, and the 0.25 s hold puts the shift
        // between 0.35 and 0.4 s.
        assertTrue(t > ONE / 10 + ONE / 4 && t < ONE * 2 / 5);
        ChargeGauge player = gearbox();
        // With code 999 the shift comes as soon as the cap is reached, before 0.125 s.
        player.code = 999;
        t = timeInFirst(player);
        assertTrue(t > ONE / 10 && t < ONE / 8);
    }

    @Test
    public void shiftsDownUnderTheFloorAndNeverAboveTheCeiling() {
        ChargeGauge car = gearbox();
        car.setLevel((byte) 2);
        car.charge = 12 * ONE;
        car.isCharging = false;
        // With no charging, the charge of 12 lies under gear 2's floor of 16.
        car.update(ONE / 100);
        assertEquals("under gear 3's floor of 16", 1, car.level);

        car.clampTopLevel((byte) 0);
        assertEquals("a lower ceiling drops the gear at once", 0, car.level);
        assertFalse(car.isAtTop());
        car.isCharging = true;
        // Five seconds of charging stay in gear 0 while the ceiling is 0.
        for (int i = 0; i < 50; i++) car.update(ONE / 10);
        assertEquals(0, car.level);
        car.resetToTop();
        assertTrue(car.isAtTop());
        for (int i = 0; i < 50; i++) car.update(ONE / 10);
        // With the ceiling restored, the gearbox climbs to its top gear, 2.
        assertEquals(2, car.level);
    }

    @Test
    public void nitroRaisesTheGainAndTheCap() {
        ChargeGauge plain = gearbox();
        ChargeGauge boosted = gearbox();
        boosted.setCharging(true);
        plain.update(ONE / 100);
        boosted.update(ONE / 100);
        // 100 units/s over 0.01 s gives 1.0.
        assertEquals(FixedMath.mul(100 * ONE, ONE / 100), plain.charge);
        assertEquals("3.5 times the gain", FixedMath.mul(FixedMath.mul(100 * ONE, 229376), ONE / 100), boosted.charge);
        // Held in first gear so the charge runs into the cap.
        boosted.canAdvance = false;
        for (int i = 0; i < 20; i++) boosted.update(ONE / 10);
        assertEquals("1.4 times the cap", FixedMath.mul(10 * ONE, 91750), boosted.charge);
        boosted.setCharging(false);
        boosted.update(ONE / 100);
        assertTrue("without nitro the excess falls away", boosted.charge < FixedMath.mul(10 * ONE, 91750));
    }

    @Test
    public void speedFactorEasesTowardsItsTarget() {
        ChargeGauge car = gearbox();
        car.targetQ = 60948;
        // Starting from 1.0, one call with ONE moves currentQ 655 towards the target.
        car.smoothQ(ONE);
        assertEquals(ONE - 655, car.currentQ);
        for (int i = 0; i < 20; i++) car.smoothQ(ONE);
        // The gap of 4588 closes in about seven calls, and the extra calls stop on the target
        // instead of passing it.
        assertEquals(60948, car.currentQ);
        car.targetQ = 72090;
        for (int i = 0; i < 30; i++) car.smoothQ(ONE);
        // Rising works the same way: the gap of 11142 from 60948 needs about 17 of the 30 calls.
        assertEquals(72090, car.currentQ);
    }
}
