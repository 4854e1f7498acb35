/*
 * Checks Fix's semicolon-separated line format. Lines must round-trip both with every field set
 * and with only time and coordinates. Lines that are too short, too long, non-numeric or out of
 * range must be rejected.
 */
package fi.obreza.koiratutka.yhteinen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FixTest {
    @Test
    fun riviPalautuuSamaksi() {
        val taysi = Fix(1_700_000_000_000, 60.17, 24.94, 1.5f, 90f, 12.5, 5f, 80, charging = true, lowBattery = true)
        assertEquals(taysi, Fix.fromLine(taysi.toLine()))
        val tyhja = Fix(1, 60.0, 24.0)
        assertEquals(tyhja, Fix.fromLine(tyhja.toLine()))
        // A hand-written line with empty optional fields parses to the same Fix as the short
        // constructor.
        assertEquals(tyhja, Fix.fromLine("1;60.0;24.0;;;;;;0"))
    }

    @Test
    fun rikkinaisetRivit() {
        // Each input must give null: empty text, too few fields, a non-numeric time, latitude 91,
        // longitude 181 and one extra field.
        listOf(
            "",
            "1;60.0;24.0",
            "x;60.0;24.0;;;;;;0",
            "1;91.0;24.0;;;;;;0",
            "1;60.0;181.0;;;;;;0;0",
            "1;60.0;24.0;;;;;;0;0;0",
        ).forEach { assertNull(it, Fix.fromLine(it)) }
    }
}
