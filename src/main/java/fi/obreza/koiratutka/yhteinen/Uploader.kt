package fi.obreza.koiratutka.yhteinen

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Lähettää puskuroidut pisteet palvelimelle, yksi pyyntö pistettä kohden.
 */
class Uploader(private val client: OkHttpClient) {

    data class Result(val sent: Int, val rejected: Int, val error: String?)

    /**
     * Lähettää jonon pisteet [batch] kerrallaan, kunnes jono on tyhjä.
     *
     * Onnistuneet (2xx) ja pysyvästi hylätyt (4xx paitsi 408/429) pisteet
     * poistetaan jonosta, muuten myrkkypilleri jäisi puskurin edestä
     * tukkimaan kaikkea. Muu vastauskoodi tai yhteysvirhe pysäyttää
     * lähetyksen: jäljellä olevat pisteet odottavat puskurissa seuraavaan
     * kertaan.
     */
    fun flush(
        queue: PositionQueue,
        gpsUrl: String,
        deviceId: String,
        batch: Int = 50,
    ): Result {
        var sent = 0
        var rejected = 0
        var lastError: Int? = null
        while (true) {
            val fixes = queue.peek(batch)
            if (fixes.isEmpty()) break
            var removed = 0
            for (position in fixes) {
                val code = try {
                    post(OsmAndRequest.url(gpsUrl, deviceId, position))
                } catch (e: IOException) {
                    // Yhteys poikki kesken lähetyksen: nekin, jotka ehtivät
                    // perille, otetaan pois jonosta (seuraava kierros ei
                    // lähettäisi duplikaatteja).
                    queue.removeFirst(removed)
                    return Result(sent, rejected, "Ei yhteyttä palvelimeen")
                }
                if (code in 200..299) {
                    sent++
                    removed++
                } else if (code in 400..499 && code != 408 && code != 429) {
                    rejected++
                    lastError = code
                    removed++
                } else {
                    queue.removeFirst(removed)
                    return Result(sent, rejected, "Palvelinvirhe $code")
                }
            }
            queue.removeFirst(removed)
        }
        val error = if (rejected > 0) "Palvelin hylkäsi $rejected pistettä ($lastError)" else null
        return Result(sent, rejected, error)
    }

    private fun post(url: String): Int =
        client.newCall(
            Request.Builder()
                .url(url)
                .post(ByteArray(0).toRequestBody())
                .build(),
        ).execute().use { it.code }
}
