/*
 * Turns pairing data into "koiratutka:" text of URL-encoded key=value fields, and parses such text
 * back. Any malformed or out-of-range input gives null instead of an exception. newDeviceId
 * produces identifiers that pass the same pattern parse checks.
 */
package fi.obreza.koiratutka.yhteinen

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Random

/**
 * Yhdistämistieto: seurantapalvelimen osoite, laitetunniste ja koiran nimi.
 */
data class PairingCode(val gpsUrl: String, val deviceId: String, val dogName: String) {
    fun toText(): String = "${PREFIX}v=1&gps=${enc(gpsUrl)}&id=${enc(deviceId)}&nimi=${enc(dogName)}"

    companion object {
        private const val PREFIX = "koiratutka:"
        private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

        /** Koiran nimen enimmäispituus. */
        private const val MAX_NAME = 40
        /**
         * Exactly 19 characters from the BASE32 alphabet, which is the shape newDeviceId produces.
         */
        private val ID = Regex("[a-z2-7]{19}")

        fun parse(text: String): PairingCode? {
            val s = text.trim().takeIf { it.startsWith(PREFIX) }
                ?.removePrefix(PREFIX) ?: return null
            // associate is inline, so each return null exits parse itself. A field without '=' or
            // with an empty key rejects the whole text. A repeated key keeps its last value.
            val params = s.split('&').associate {
                val eq = it.indexOf('=')
                if (eq <= 0) return null
                it.substring(0, eq) to (try {
                    // A malformed percent escape throws IllegalArgumentException, which rejects
                    // the text.
                    URLDecoder.decode(it.substring(eq + 1), "UTF-8")
                } catch (e: IllegalArgumentException) { return null })
            }
            // Keys other than v, gps, id and nimi are ignored.
            if (params["v"] != "1") return null
            val gps = params["gps"] ?: return null
            val id = params["id"] ?: return null
            val nimi = params["nimi"]?.trim() ?: return null
            // Vain https-osoitteet hyväksytään.
            if (!gps.startsWith("https://") || gps.length <= "https://".length) return null
            if (!id.matches(ID)) return null
            // The trimmed name must be 1 to 40 characters long and contain no control characters.
            if (nimi.isEmpty() || nimi.length > MAX_NAME ||
                nimi.any { it.isISOControl() }
            ) return null
            return PairingCode(gps, id, nimi)
        }

        /** Uusi satunnainen laitetunniste. */
        fun newDeviceId(random: Random = SecureRandom()): String =
            (1..19).map { BASE32[random.nextInt(BASE32.length)] }.joinToString("")

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}
