/*
 * Checks SamplingPolicy's three decisions: whether a fix should be sent, whether it counts as
 * movement, and which GPS interval follows.
 */
package fi.obreza.koiratutka.yhteinen

import fi.obreza.koiratutka.yhteinen.SamplingPolicy.GPS_MOVING_MS
import fi.obreza.koiratutka.yhteinen.SamplingPolicy.GPS_STILL_MS
import fi.obreza.koiratutka.yhteinen.SamplingPolicy.gpsIntervalMs
import fi.obreza.koiratutka.yhteinen.SamplingPolicy.isMoving
import fi.obreza.koiratutka.yhteinen.SamplingPolicy.shouldSend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SamplingPolicyTest {
    private val alku = Fix(timeMillis = 0, lat = 60.17, lon = 24.94, accuracy = 5f)
    private val liikkunut = alku.copy(lat = 60.171) // n. 111 m

    @Test
    fun lahetystahti() {
        // With no previously sent fix, the first fix is sent.
        assertTrue(shouldSend(null, alku))
        assertFalse(shouldSend(alku, liikkunut.copy(timeMillis = 9_999)))
        // A moved fix may be sent after 10 s. An unmoved one waits 60 s.
        assertTrue(shouldSend(alku, liikkunut.copy(timeMillis = 10_000)))
        assertFalse(shouldSend(alku, alku.copy(timeMillis = 59_999)))
        assertTrue(shouldSend(alku, alku.copy(timeMillis = 60_000)))
        // Epätarkka fix vain lepotahdissa, kellohyppy taaksepäin lähetetään.
        assertFalse(shouldSend(alku, liikkunut.copy(timeMillis = 10_000, accuracy = 150f)))
        assertTrue(shouldSend(alku.copy(timeMillis = 100_000), alku))
    }

    @Test
    fun liikeJaGpsTahti() {
        assertTrue(isMoving(null, alku.copy(speedMps = 1f)))
        assertFalse(isMoving(null, alku))
        // Siirtymä alle tarkkuuksien summan ei ole liikettä.
        assertFalse(isMoving(alku.copy(accuracy = 50f), liikkunut.copy(lat = 60.1705, accuracy = 50f)))
        // With a first argument of 0, the moving interval holds until the second argument reaches
        // 120 000. A null first argument gives the still interval.
        assertEquals(GPS_MOVING_MS, gpsIntervalMs(0, 119_999))
        assertEquals(GPS_STILL_MS, gpsIntervalMs(0, 120_000))
        assertEquals(GPS_STILL_MS, gpsIntervalMs(null, 0))
    }
}
