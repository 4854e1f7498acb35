/*
 * Classifies movement and uses it to set two rates: how often a fix is sent and how often GPS is
 * polled. isMoving trusts reported speed first, then displacement beyond the combined accuracy.
 * shouldSend feeds isMoving into a choice between a 10 s and a 60 s send cadence. gpsIntervalMs
 * polls every 5 s for 2 min after the last movement, then every 30 s.
 */
package fi.obreza.koiratutka.yhteinen

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Päättää GPS-päivitystiheyden ja lähetystahdin liiketilan mukaan.
 */
object SamplingPolicy {
    private const val EARTH_RADIUS_M = 6_371_008.8

    const val MOVING_SPEED_MPS = 0.7f      // ≈ 2,5 km/h
    const val MIN_MOVE_M = 15.0            // liikkeeksi tulkittava vähimmäissiirtymä
    const val MAX_ACCURACY_M = 100f        // tätä epätarkemmat fixit lähetetään vain lepotahdissa
    const val STILL_AFTER_MS = 120_000L    // 2 min ilman liikettä => LEPO

    const val GPS_MOVING_MS = 5_000L
    const val GPS_STILL_MS = 30_000L

    const val MOVING_SEND_MS = 10_000L
    const val STILL_SEND_MS = 60_000L

    fun isMoving(last: Fix?, now: Fix): Boolean {
        // A missing speed counts as zero.
        if ((now.speedMps ?: 0f) >= MOVING_SPEED_MPS) return true
        if (last == null) return false
        // Accuracies of 10 m and 20 m give a 30 m threshold; accuracies of 5 m and 4 m fall back
        // to the 15 m minimum.
        val threshold = maxOf(
            MIN_MOVE_M,
            ((last.accuracy ?: 0f) + (now.accuracy ?: 0f)).toDouble()
        )
        return distanceM(last, now) >= threshold
    }

    fun shouldSend(lastSent: Fix?, now: Fix): Boolean {
        // The first fix is always sent.
        if (lastSent == null) return true
        val elapsed = now.timeMillis - lastSent.timeMillis
        if (elapsed < 0) return true // kellohyppy: lähetetään varmuuden vuoksi
        // Epätarkka fix lähetetään vain lepotahdissa.
        if (now.accuracy != null && now.accuracy > MAX_ACCURACY_M) return elapsed >= STILL_SEND_MS
        // After 12 s a moving fix is sent, while a still one waits until 60 s have passed.
        return elapsed >= if (isMoving(lastSent, now)) MOVING_SEND_MS else STILL_SEND_MS
    }

    /** Paikan GPS-päivitystiheys viimeisimmän liikehavainnon mukaan. */
    fun gpsIntervalMs(lastMovingAtMs: Long?, nowMs: Long): Long =
        if (lastMovingAtMs != null && nowMs - lastMovingAtMs < STILL_AFTER_MS) GPS_MOVING_MS
        else GPS_STILL_MS

    /** Haversinen etäisyys metreinä. */
    fun distanceM(a: Fix, b: Fix): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        // h is the haversine of the central angle. For a 0.001° latitude step it gives about 111
        // m.
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }
}
