/*
 * Checks that a pairing code survives the text round trip, even with a space, an ampersand and a
 * non-ASCII letter in the name. Parse must return null for empty text, a non-HTTPS server URL,
 * another version marker and an invalid device id. A blank, 41-character or multi-line dog name
 * must also be rejected.
 */
package fi.obreza.koiratutka.yhteinen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingCodeTest {
    private val koodi = PairingCode("https://gps.example:5055", PairingCode.newDeviceId(), "Musti & Ässä")

    @Test
    fun tekstiPalautuuSamaksiKoodiksi() {
        assertEquals(koodi, PairingCode.parse(koodi.toText()))
    }

    @Test
    fun hylkaaVirheellisetKoodit() {
        listOf(
            "",
            koodi.copy(gpsUrl = "http://gps.example:5055").toText(),
            koodi.toText().replace("v=1", "v=2"),
            koodi.copy(deviceId = "ABC").toText(),
            koodi.copy(dogName = " ").toText(),
            koodi.copy(dogName = "x".repeat(41)).toText(),
            koodi.copy(dogName = "Mus\nti").toText(),
        ).forEach { assertNull(it, PairingCode.parse(it)) }
    }
}
