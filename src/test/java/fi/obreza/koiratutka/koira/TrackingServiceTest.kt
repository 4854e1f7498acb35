/*
 * Runs the real TrackingService under Robolectric, with a local HTTPS MockWebServer acting as the
 * owner's server. Each test stores a pairing pointing at that server, enables tracking and grants
 * fine location. It then starts the service, feeds simulated GPS fixes, and waits on the shared
 * TrackingStatus flow or on recorded requests. The on-disk queue file shows whether a point was
 * kept or dropped after each kind of server failure.
 */
package fi.obreza.koiratutka.koira

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.util.concurrent.TimeUnit

import fi.obreza.koiratutka.yhteinen.PairingCode

/** Koko lähetyspolku: oikea palvelu, Robolectricin GPS ja akku, HTTPS-MockWebServer omistajan palvelimena. */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = DogSettings(app)
    /**
     * Created for each test instance. The localhost certificate is added to the JVM trust store,
     * so the service's HTTPS client accepts it.
     */
    private val server = httpsPalvelin("localhost")
    private val deviceId = PairingCode.newDeviceId()
    private lateinit var service: TrackingService
    /**
     * A fake epoch clock in milliseconds, advanced by each fix.
     */
    private var time = 1_700_000_000_000L

    @Before
    fun setUp() {
        TrackingStatus.update { TrackingState() }
        settings.pairing = PairingCode("https://localhost:${server.port}", deviceId, "Musti")
        settings.trackingEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        // Tests that never started the service skip onDestroy.
        if (::service.isInitialized) service.onDestroy()
        server.shutdown()
    }

    private fun start() {
        service = Robolectric.buildService(TrackingService::class.java).create().get()
        // Robolectric's create() runs only onCreate, so onStartCommand is called by hand with a
        // null intent and start id 1.
        service.onStartCommand(null, 0, 1)
    }

    /** GPS-fix minuutin välein, jotta jokainen lähetetään. */
    private fun fix(lat: Double = 60.17) {
        // Each fix is 61 s after the previous one, which is past the 60 s still interval checked
        // in SamplingPolicyTest, so every fix is sent even without movement. For example, the
        // first fix at 1_700_000_061_000 ms is sent as timestamp=1700000061.
        time += 61_000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = 24.94
            this.time = this@TrackingServiceTest.time
            // Uses the same fake clock, converted to nanoseconds.
            elapsedRealtimeNanos = this.time * 1_000_000
            accuracy = 5f
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Idling the main looper delivers the simulated location to the registered listeners.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Suspends on the state flow until some state satisfies check. Fails with a timeout after 10
     * s.
     */
    private fun waitFor(check: (TrackingState) -> Boolean) = runBlocking {
        withTimeout(10_000) { TrackingStatus.state.first(check) }
    }

    /**
     * Throws if no request arrives within 10 s.
     */
    private fun request() = server.takeRequest(10, TimeUnit.SECONDS)!!

    /**
     * Counts one line per fix in the service's queue file.
     */
    private fun queueLines() = File(app.filesDir, "jono.txt").readLines().size

    @Test
    fun lahettaaFixitOsmAndPyyntoina() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        start()
        // The foreground notification text carries the dog name from the pairing.
        assertEquals("Musti", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        for ((timestamp, lat, latParam) in listOf(
            Triple("1700000061", 60.17, "60.170000"),
            Triple("1700000122", 60.18, "60.180000"),
        )) {
            fix(lat)
            val request = request()
            val url = request.requestUrl!!
            assertEquals("POST", request.method)
            assertEquals(deviceId, url.queryParameter("id"))
            // The timestamp is sent in whole seconds, and coordinates are sent with six decimals.
            assertEquals(timestamp, url.queryParameter("timestamp"))
            assertEquals(latParam, url.queryParameter("lat"))
            assertEquals("24.940000", url.queryParameter("lon"))
        }
        // After both sends succeed, the queue is empty and a send time has been recorded.
        val state = waitFor { it.queued == 0 && it.lastSentAtMs != null }
        assertTrue(state.recording)
        assertNull(state.error)
    }

    @Test
    fun ilmanLupaaPalveluPysahtyyVirheeseen() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        // Without location permission, the service stops itself and reports the missing permission
        // instead of recording.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(TrackingStatus.state.value.recording)
        assertEquals("Sijaintilupa puuttuu", TrackingStatus.state.value.error)
    }

    @Test
    fun palvelinvirheetPitavatTaiPudottavatPisteen() {
        server.enqueue(MockResponse().setResponseCode(500))
        start()
        fix()
        // HTTP 500 keeps the point in the queue for a retry.
        waitFor { it.error == "Palvelinvirhe 500" }
        assertEquals(1, queueLines())

        // Verkon palatessa jono lähetetään.
        server.enqueue(MockResponse())
        val connectivity = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reporting an available network to the registered callbacks makes the service send the
        // queued point.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { it.queued == 0 && it.error == null }
        assertEquals(0, queueLines())

        server.enqueue(MockResponse().setResponseCode(400))
        fix()
        // HTTP 400 drops the point and reports how many points were rejected.
        waitFor { it.error == "Palvelin hylkäsi 1 pistettä (400)" }
        assertEquals(0, queueLines())

        // With the server shut down, the connection error keeps the point in the queue.
        server.shutdown()
        fix()
        waitFor { it.error == "Ei yhteyttä palvelimeen" }
        assertEquals(1, queueLines())
    }

    @Test
    fun vahainenAkkuLahettaaHalytyksen() {
        val battery = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // 15 % is below the 20 % threshold checked in LowBatteryTest, so the fix carries the
        // lowBattery alarm and the flag is stored in settings.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15)
        server.enqueue(MockResponse())
        start()
        fix()
        val url = request().requestUrl!!
        assertEquals("lowBattery", url.queryParameter("alarm"))
        assertEquals("15", url.queryParameter("batt"))
        assertTrue(settings.lowBattery)
    }
}
