/*
 * Checks the hysteresis in LowBattery.next, whose arguments are the current state, battery level
 * and charging flag. The state turns on at 20 % or below, stays on at 24 % and turns off at 25 %.
 * Charging always clears it, and an unknown level keeps the previous state.
 */
package fi.obreza.koiratutka.yhteinen

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LowBatteryTest {
    @Test
    fun hystereesi() {
        assertTrue(LowBattery.next(false, 20, false))
        assertFalse(LowBattery.next(false, 21, false))
        assertTrue(LowBattery.next(true, 24, false))
        assertFalse(LowBattery.next(true, 25, false))
        // Latautuessa tila on pois, tuntematon taso pitää tilan.
        assertFalse(LowBattery.next(true, 5, true))
        assertTrue(LowBattery.next(true, null, false))
        assertFalse(LowBattery.next(false, null, false))
    }
}
