/*
 * Checks the full OsmAnd query built from a Fix. The timestamp is in seconds and every decimal
 * value has six places. Speed is converted from m/s to knots, so 1 m/s becomes 1.943844. Battery,
 * charge flag and the lowBattery alarm are appended.
 */
package fi.obreza.koiratutka.yhteinen

import org.junit.Assert.assertEquals
import org.junit.Test

class OsmAndRequestTest {
    @Test
    fun kaikkiKentatJaNopeusSolmuina() {
        val fix = Fix(1_700_000_000_000, 60.17, 24.94, 1f, 90f, 12.5, 5f, 80, charging = true, lowBattery = true)
        assertEquals(
            "https://gps.example:5055/?id=abc&timestamp=1700000000&lat=60.170000&lon=24.940000" +
                "&speed=1.943844&bearing=90.000000&altitude=12.500000&accuracy=5.000000" +
                "&batt=80&charge=true&alarm=lowBattery",
            OsmAndRequest.url("https://gps.example:5055/", "abc", fix),
        )
    }
}
