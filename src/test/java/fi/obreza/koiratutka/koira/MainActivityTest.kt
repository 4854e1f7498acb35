/*
 * Robolectric tests that drive MainActivity through its Compose tree. They cover pairing from the
 * clipboard, the location permission step, starting, stopping and unpairing, the status view fed
 * by TrackingStatus, and the update offer. Tests arrange state by writing DogSettings and
 * Robolectric shadows directly, then recreate the activity so onCreate reads it. Started services,
 * stopped services and launched intents are read back from the application's shadow.
 * TrackingStatus is a shared object, so it is reset before each test.
 */
package fi.obreza.koiratutka.koira

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import fi.obreza.koiratutka.yhteinen.PairingCode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application
    /**
     * A valid code whose dog name, "Musti", is the text the tests look for after pairing.
     */
    private val koodi = PairingCode("https://gps.example:5055", PairingCode.newDeviceId(), "Musti")

    private fun leikepoydalle(text: String) = (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("liitoskoodi", text))

    /** Liitos ja lupa valmiiksi, sitten sovellus avataan uudelleen. */
    private fun avaaUudelleen(lupa: Boolean) {
        // Written through a separate DogSettings instance. The recreate below makes onCreate read
        // the pairing and onResume read the permission.
        DogSettings(app).pairing = koodi
        if (lupa) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.activityRule.scenario.recreate()
    }

    @Before
    fun nollaaTila() {
        // TrackingStatus outlives each activity. Without this reset, a recording flag or error
        // left by an earlier test would change which view is shown.
        TrackingStatus.update { TrackingState() }
    }

    /**
     * Each call pops the next started service, so one start can be read only once. Returns null
     * when no service was started.
     */
    private fun kaynnistettyPalvelu() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun avautuuJaNayttaaSovelluksenNimen() {
        val nimi = compose.activity.getString(R.string.app_name)
        compose.onNodeWithText(nimi).assertIsDisplayed()
        // A fresh test has no stored tracking flag, so onCreate must not start the service.
        assertNull(kaynnistettyPalvelu())
    }

    @Test
    fun avattaessaKaynnistaaPaalleJaaneenSeurannan() {
        DogSettings(app).trackingEnabled = true
        avaaUudelleen(lupa = true)
        // The service was started from the stored flag alone, without any button press.
        assertEquals(TrackingService::class.java.name, kaynnistettyPalvelu())
    }

    @Test
    fun liittaaLeikepoydanKoodilla() {
        leikepoydalle(koodi.toText())
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Musti").assertIsDisplayed()
        // Step 1 is now done, so its button is disabled.
        compose.onNodeWithText("Liitä").assertIsNotEnabled()
        assertEquals(koodi, DogSettings(app).pairing)
    }

    @Test
    fun tyhjaTaiRikkinainenKoodiNayttaaVirheenEikaTallenna() {
        // The clipboard is still empty here, which gives the "no code" message.
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Leikepöydällä ei ole liitoskoodia").assertIsDisplayed()
        // Changing the version marker makes parse reject the text, which gives the "invalid code"
        // message.
        leikepoydalle(koodi.toText().replace("v=1", "v=2"))
        compose.onNodeWithText("Liitä").performClick()
        compose.onNodeWithText("Liitoskoodi ei kelpaa").assertIsDisplayed()
        assertNull(DogSettings(app).pairing)
    }

    @Test
    fun sijaintilupaPyydetaanLiitoksenJalkeen() {
        // Before pairing, step 2 is disabled.
        compose.onNodeWithText("Salli").assertIsNotEnabled()
        avaaUudelleen(lupa = false)
        compose.onNodeWithText("Käynnistä seuranta").assertIsNotEnabled()
        compose.onNodeWithText("Salli").assertIsEnabled().performClick()
        val pyynto = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), pyynto.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The test delivers the permission result itself. The activity result API routes it to
        // askLocation's callback, which sets locationGranted.
        compose.activity.onRequestPermissionsResult(
            pyynto.requestCode, pyynto.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        compose.onNodeWithText("Salli").assertIsNotEnabled()
        // With both steps done, the start button becomes enabled.
        compose.onNodeWithText("Käynnistä seuranta").assertIsEnabled()
    }

    @Test
    fun kaynnistaaSeurannanJaPoistaaLiitoksen() {
        avaaUudelleen(lupa = true)
        compose.onNodeWithText("Käynnistä seuranta").performClick()
        assertTrue(DogSettings(app).trackingEnabled)
        assertEquals(TrackingService::class.java.name, kaynnistettyPalvelu())

        // Scrolls first because the button can lie below the visible part of the scrolling column.
        compose.onNodeWithText("Poista liitos omistajaan").performScrollTo().performClick()
        assertNull(DogSettings(app).pairing)
        assertFalse(DogSettings(app).trackingEnabled)
        // unpair went through stopTracking, which stopped the service.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        compose.onNodeWithText("Liitä").assertIsEnabled()
    }

    @Test
    fun tilanakymaNayttaaJononAkunJaVirheen() {
        // Publishing recording = true switches the screen to the status view without any running
        // service.
        TrackingStatus.update { it.copy(recording = true, queued = 3, batteryPercent = 80, error = "Palvelinvirhe 500") }
        compose.onNodeWithText("Jonossa: 3 pistettä").assertIsDisplayed()
        compose.onNodeWithText("Akku: 80 %").assertIsDisplayed()
        compose.onNodeWithText("Viimeksi lähetetty: –").assertIsDisplayed()
        // Uses assertExists rather than assertIsDisplayed because the error text can lie below the
        // visible area.
        compose.onNodeWithText("Palvelinvirhe 500").assertExists()
    }

    @Test
    fun pohjassaPitaminenLopettaaSeurannanMuttaNapautusEi() {
        DogSettings(app).trackingEnabled = true
        TrackingStatus.update { it.copy(recording = true) }
        val nappi = compose.onNodeWithText("Lopeta seuranta pitämällä tätä pohjassa 3 sekuntia").assertIsDisplayed()
        // Osoittimen muuttama tila välittyy ruudulle vasta, kun testi odottaa sen.
        compose.mainClock.autoAdvance = false
        nappi.performTouchInput { down(center) }
        compose.waitForIdle()
        // The press is released after 1 s and the clock then runs 3 s more. The release cancelled
        // the countdown, so nothing may stop.
        compose.mainClock.advanceTimeBy(1_000)
        nappi.performTouchInput { up() }
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(3_000)
        assertTrue(DogSettings(app).trackingEnabled)
        assertNull(shadowOf(app).nextStoppedService)

        nappi.performTouchInput { down(center) }
        compose.waitForIdle()
        // 3 100 ms covers the 3 000 ms hold plus a margin. The finger stays down the whole time,
        // so onStop runs.
        compose.mainClock.advanceTimeBy(3_100)
        assertFalse(DogSettings(app).trackingEnabled)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun uudempiVersioTarjotaanJaLataaAvaaSivun() {
        // BuildConfig.WEB_URL:n palvelimen sijainen: JVM:n välityspalvelinasetus ohjaa sen tähän koneeseen.
        val server = httpsPalvelin("radar.example", tunnelProxy = true)
        // UPGRADE_TO_SSL_AT_END answers CONNECT and then switches that connection to TLS, which
        // lets the mock server act as the HTTPS proxy tunnel.
        val tunneli = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        // CONNECT gets the tunnel response. Every other request gets JSON offering koira version
        // 0.3.0, which the test then expects to see offered.
        server.dispatcher = object : Dispatcher() {
            override fun peek() = tunneli
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") tunneli
                else MockResponse().setBody("""{"koira": {"versio": "0.3.0"}}""")
        }
        // These JVM-wide proxy properties send the app's HTTPS traffic to the local server. The
        // finally block clears them so later tests connect directly.
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server.port.toString())
        try {
            // Recreating reruns onCreate, which starts a new update check through the proxy.
            compose.activityRule.scenario.recreate()
            // The check runs on an IO thread, so the test polls for up to 10 s until the download
            // button appears.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Lataa").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Uusi versio 0.3.0").assertIsDisplayed()
            compose.onNodeWithText("Lataa").performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://radar.example/lataa/", intent.dataString)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            server.shutdown()
        }
    }
}
