/*
 * Checks UpdateCheck.fetch against a MockWebServer. It must request VERSIONS_PATH and read the
 * entry named by the app key. It returns that version only when it is newer than the installed
 * one, and returns null on an HTTP error or unparsable JSON.
 */
package fi.obreza.koiratutka.yhteinen

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class UpdateCheckTest {
    @get:Rule
    val server = MockWebServer()

    private fun hae(vastaus: MockResponse): String? {
        server.enqueue(vastaus)
        return UpdateCheck.fetch(OkHttpClient(), server.url("/").toString(), "koira", "0.2.0")
    }

    private fun versio(v: String) = MockResponse().setBody("""{"koira": {"versio": "$v"}, "omistaja": {"versio": "9.0.0"}}""")

    @Test
    fun tarjoaaVainUudemmanVersion() {
        // 0.10.0 is newer than 0.2.0 because the parts are compared as numbers, not as text.
        assertEquals("0.10.0", hae(versio("0.10.0")))
        assertEquals(UpdateCheck.VERSIONS_PATH, server.takeRequest().path)
        assertNull(hae(versio("0.1.9")))
        assertNull(hae(MockResponse().setResponseCode(404)))
        assertNull(hae(MockResponse().setBody("{rikki")))
    }

    @Test
    fun vertaileeNumeroittain() {
        assertTrue(UpdateCheck.compare("1.10.0", "1.9.0")!! > 0)
        // A missing trailing part counts as zero, and a non-numeric part makes the comparison
        // null.
        assertEquals(0, UpdateCheck.compare("1.2", "1.2.0"))
        assertNull(UpdateCheck.compare("1.x.0", "1.0.0"))
    }
}
