/*
 * Builds an OsmAnd-protocol GET URL for a tracking server from one Fix. The id, timestamp and
 * coordinates are always included. Speed, bearing, altitude, accuracy and battery are added only
 * when non-null, and the charging and low-battery flags only when true. Every value is URL-encoded
 * before it is joined into the query.
 */
package fi.obreza.koiratutka.yhteinen

import java.net.URLEncoder
import java.util.Locale

/**
 * OsmAnd-seurantaprotokollan mukainen sijaintipyyntö (OsmAnd GPS Tracker).
 *
 * Sijainnin lisäksi mukaan tulevat saatavilla olevat nopeus, suunta,
 * korkeus, tarkkuus ja akkutiedot.
 */
object OsmAndRequest {

    // m/s → solmua
    private const val KNOTS_PER_MPS = 1.943844

    /**
     * Koostaa pyynnön URL-merkkijonona palvelinosoitteesta [gpsUrl].
     */
    fun url(gpsUrl: String, deviceId: String, fix: Fix): String {
        val params = buildList {
            add("id" to deviceId)
            // Integer division truncates milliseconds to whole seconds, e.g. 12 999 ms becomes
            // "12".
            add("timestamp" to (fix.timeMillis / 1000).toString())
            add("lat" to fix.lat.fmt())
            add("lon" to fix.lon.fmt())
            // Converts metres per second to knots, e.g. 2.0 m/s becomes "3.887688".
            fix.speedMps?.let { add("speed" to (it * KNOTS_PER_MPS).fmt()) }
            fix.bearing?.let { add("bearing" to it.fmt()) }
            fix.altitude?.let { add("altitude" to it.fmt()) }
            fix.accuracy?.let { add("accuracy" to it.fmt()) }
            fix.battery?.let { add("batt" to it.toString()) }
            if (fix.charging) add("charge" to "true")
            if (fix.lowBattery) add("alarm" to "lowBattery")
        }
        val query = params.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }
        return "${gpsUrl.trimEnd('/')}/?$query"
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator on any device locale, e.g. 60.1 becomes
     * "60.100000".
     */
    private fun Number.fmt(): String = String.format(Locale.ROOT, "%.6f", this)
}
