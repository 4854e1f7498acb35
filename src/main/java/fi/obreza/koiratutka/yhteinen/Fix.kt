/*
 * Represents one location sample and converts it to and from a semicolon-separated line of ten
 * fixed-order fields. Missing optional values become empty fields, and the two flags are written
 * as 1 or 0. fromLine reverses toLine and returns null on malformed input instead of throwing.
 */
package fi.obreza.koiratutka.yhteinen

/**
 * Yksi paikkapiste.
 */
data class Fix(
    val timeMillis: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Float? = null,
    val bearing: Float? = null,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val battery: Int? = null,
    val charging: Boolean = false,
    val lowBattery: Boolean = false,
) {
    /** Puolipisteillä erotettu rivi; tyhjä kenttä tarkoittaa puuttuvaa arvoa. */
    fun toLine(): String = listOf(
        timeMillis.toString(),
        lat.toString(),
        lon.toString(),
        speedMps?.toString() ?: "",
        bearing?.toString() ?: "",
        altitude?.toString() ?: "",
        accuracy?.toString() ?: "",
        battery?.toString() ?: "",
        if (charging) "1" else "0",
        if (lowBattery) "1" else "0",
    ).joinToString(";")

    companion object {
        /** Lukee yhden rivin — null, jos rivi on rikki. Viimeinen kenttä
         * (lowBattery) saa puuttua, joten 9 kentän rivi kelpaa myös. */
        fun fromLine(line: String): Fix? {
            val osat = line.trim().split(';')
            // A 9-field line has no lowBattery field, so getOrNull(9) below yields null and the
            // flag becomes false.
            if (osat.size != 9 && osat.size != 10) return null
            return try {
                val lat = osat[1].toDouble()
                val lon = osat[2].toDouble()
                // This returns null from the whole function, so out-of-range coordinates reject
                // the line.
                if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
                Fix(
                    timeMillis = osat[0].toLong(),
                    lat = lat,
                    lon = lon,
                    speedMps = osat[3].orNull { it.toFloat() },
                    bearing = osat[4].orNull { it.toFloat() },
                    altitude = osat[5].orNull { it.toDouble() },
                    accuracy = osat[6].orNull { it.toFloat() },
                    battery = osat[7].orNull { it.toInt() },
                    charging = osat[8] == "1",
                    lowBattery = osat.getOrNull(9) == "1",
                )
            } catch (e: NumberFormatException) {
                // Any unparsable number, including a non-empty optional field, rejects the whole
                // line.
                null
            }
        }

        // Empty text means a missing value; other text is parsed, and a parse failure is caught in
        // fromLine.
        private fun <T> String.orNull(parse: (String) -> T): T? =
            if (isEmpty()) null else parse(this)
    }
}
