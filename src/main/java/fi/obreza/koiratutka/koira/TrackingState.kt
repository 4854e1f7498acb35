package fi.obreza.koiratutka.koira

/**
 * Seurannan tilannekuva ruudulle: onko seuranta käynnissä, viimeisin fix ja
 * lähetys, jonossa olevat pisteet, akku ja verkko.
 */
data class TrackingState(
    val recording: Boolean = false,
    val gpsOk: Boolean = true,
    val lastFixAtMs: Long? = null,
    val lastSentAtMs: Long? = null,
    val lastFixAccuracyM: Float? = null,
    val queued: Int = 0,
    val batteryPercent: Int? = null,
    val network: String = "",
    /** Virheilmoitus; null kun kaikki on hyvin. */
    val error: String? = null,
)
