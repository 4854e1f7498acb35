package fi.obreza.koiratutka.yhteinen

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Julkaisuversioiden tarkistus palvelun versiot.json-tiedostosta:
 *
 *   { "<app>": { "versio": "1.2.0", ... }, ... }
 *
 * Kutsuja antaa app-nimen sekä oman paikallisen versionsa.
 *
 * Vertailu on numeroiden mukainen eli 1.10.0 on uudempi kuin 1.9.0.
 */
object UpdateCheck {

    const val VERSIONS_PATH = "/lataa/versiot.json"

    private val NUMERO = Regex("""[0-9]+""")

    /**
     * Palauttaa palvelussa nimetylle app:lle julkaistun version, jos se on
     * uudempi kuin [current]. null, jos uudempaa julkaisua ei löydy tai
     * versioita ei voi verrata.
     */
    fun newerVersion(json: String, app: String, current: String): String? {
        val online = try {
            (Json.parseToJsonElement(json) as? JsonObject)
                ?.get(app)
                ?.let { it as? JsonObject }
                ?.get("versio")
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content
        } catch (e: IllegalArgumentException) {
            // Kelvoton JSON (SerializationException on tata alaluokka)
            // ei ole virhetilanne
            null
        } ?: return null
        return if (compare(online, current)?.let { it > 0 } == true) online else null
    }

    /** Versioiden vertailu komponenteittain; null jos vertailu on mahdoton. */
    fun compare(a: String, b: String): Int? {
        val aOsat = parts(a) ?: return null
        val bOsat = parts(b) ?: return null
        for (i in 0 until maxOf(aOsat.size, bOsat.size)) {
            val komponentti = aOsat.getOrElse(i) { 0 }.compareTo(bOsat.getOrElse(i) { 0 })
            if (komponentti != 0) return komponentti
        }
        return 0
    }

    /** Hakee ja tarkistaa. Ei koskaan heitä — mikä tahansa virhe = ei tarjota. */
    fun fetch(client: OkHttpClient, webUrl: String, app: String, current: String): String? =
        try {
            val request = Request.Builder()
                .url(webUrl.trimEnd('/') + VERSIONS_PATH)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) newerVersion(response.body?.string().orEmpty(), app, current)
                else null
            }
        } catch (e: Exception) {
            null
        }

    private fun parts(version: String): List<Int>? {
        val osat = version.split('.')
        if (!osat.all { NUMERO.matches(it) }) return null
        return osat.map { it.toIntOrNull() ?: return null }
    }
}
