/*
 * Runs a foreground service that records GPS positions, turns each location update into a Fix, and
 * queues and uploads the chosen fixes while publishing progress through TrackingStatus. onCreate
 * prepares the settings, the file-backed queue and the system services. onStartCommand checks
 * pairing and permission, enters the foreground, starts GPS and a network callback, then flushes.
 * Each location update updates the low-battery flag and the GPS interval, lets SamplingPolicy
 * decide whether to enqueue, and flushes; a returning network also flushes. Flushes run on an IO
 * coroutine scope under one mutex, and onDestroy removes the listeners and cancels that scope.
 */
package fi.obreza.koiratutka.koira

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import fi.obreza.koiratutka.yhteinen.Fix
import fi.obreza.koiratutka.yhteinen.LowBattery
import fi.obreza.koiratutka.yhteinen.PositionQueue
import fi.obreza.koiratutka.yhteinen.R
import fi.obreza.koiratutka.yhteinen.SamplingPolicy
import fi.obreza.koiratutka.yhteinen.Uploader

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

class TrackingService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings; cancelling the scope
     * in onDestroy also abandons any flush in progress.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for a whole flush so the size check, the upload and the status update of one flush
     * never interleave with another flush launched by a location update or the network callback.
     */
    private val flushLock = Mutex()
    private lateinit var settings: DogSettings
    lateinit var queue: PositionQueue
    private val uploader = Uploader(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build(),
    )
    private lateinit var locationManager: LocationManager
    private lateinit var connectivity: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Interval currently requested from GPS; 0 means nothing has been requested yet, so the first
     * nonzero request always goes through.
     */
    private var gpsIntervalMs = 0L
    /**
     * Time of the last fix judged as moving, null until one is; it feeds
     * SamplingPolicy.gpsIntervalMs.
     */
    private var lastMovingAt: Long? = null
    /**
     * Mirrors settings.lowBattery so the flag survives service restarts; it is written back only
     * when it changes.
     */
    private var lowBattery = false
    /**
     * Last fix that was enqueued, the reference point for both the movement check and the send
     * check.
     */
    private var lastSent: Fix? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        settings = DogSettings(this)
        queue = PositionQueue(File(filesDir, "jono.txt"))
        lowBattery = settings.lowBattery
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without pairing there is nowhere to upload, so the service stops quietly;
        // START_NOT_STICKY keeps the system from recreating it.
        val pairing = settings.pairing ?: run {
            TrackingStatus.update { it.copy(recording = false, error = null) }
            stopSelf()
            return START_NOT_STICKY
        }
        if (!settings.trackingEnabled || !hasLocationPermission()) {
            TrackingStatus.update {
                it.copy(
                    recording = false,
                    error = "Sijaintilupa puuttuu",
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // The platform can refuse a foreground start with a RuntimeException; the refusal is
        // reported and the service stops instead of crashing.
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(pairing.dogName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
        } catch (err: RuntimeException) {
            TrackingStatus.update {
                it.copy(
                    recording = false,
                    error = "Seurannan käynnistys estettiin: avaa sovellus",
                )
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // Starts at the moving interval; later fixes adjust it through requestGps, which ignores
        // an unchanged interval.
        requestGps(SamplingPolicy.GPS_MOVING_MS)
        registerNetworkCallback()
        TrackingStatus.update {
            it.copy(
                recording = true,
                gpsOk = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                queued = queue.size(),
                network = networkLabel(),
                error = null,
            )
        }
        // Uploads fixes left in the queue from earlier runs; START_STICKY asks the system to
        // recreate the service if it is killed.
        flush()
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        scope.cancel()
        TrackingStatus.update { it.copy(recording = false) }
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // battery() gives the percentage (null when unavailable) and the charging flag;
        // LowBattery.next derives the new flag from the old flag and these two values.
        val battery = battery()
        val persisted = LowBattery.next(lowBattery, battery.first, battery.second)
        if (persisted != lowBattery) {
            lowBattery = persisted
            settings.lowBattery = persisted
        }
        val fix = Fix(
            lat = location.latitude,
            lon = location.longitude,
            timeMillis = location.time,
            accuracy = if (location.hasAccuracy()) location.accuracy else null,
            speedMps = if (location.hasSpeed()) location.speed else null,
            bearing = if (location.hasBearing()) location.bearing else null,
            altitude = if (location.hasAltitude()) location.altitude else null,
            battery = battery.first,
            charging = battery.second,
            lowBattery = persisted,
        )
        // The check is made against the last sent fix, not the previous update.
        if (SamplingPolicy.isMoving(lastSent, fix)) lastMovingAt = fix.timeMillis
        requestGps(SamplingPolicy.gpsIntervalMs(lastMovingAt, fix.timeMillis))
        TrackingStatus.update {
            it.copy(
                gpsOk = true,
                lastFixAtMs = System.currentTimeMillis(),
                lastFixAccuracyM = fix.accuracy,
                batteryPercent = fix.battery,
            )
        }
        val send = SamplingPolicy.shouldSend(lastSent, fix)
        // Vertailukohta päivitetään vain, kun fix lähetetään.
        if (send) lastSent = fix
        // The queue write and the flush run off the main looper, where location callbacks arrive.
        // A fix that is not sent still triggers a flush, which retries whatever is already queued.
        scope.launch {
            if (send) queue.add(fix)
            flush()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    /**
     * Provider changes only update the status; the GPS request stays registered either way.
     */
    override fun onProviderEnabled(provider: String) {
        TrackingStatus.update { it.copy(gpsOk = true) }
    }

    override fun onProviderDisabled(provider: String) {
        TrackingStatus.update { it.copy(gpsOk = false) }
    }

    /**
     * Returns at once, and the work runs later in the scope. Pairing is read again on each run, so
     * a service that has lost its pairing skips the upload. An empty queue still refreshes the
     * queued count and the network label.
     */
    fun flush() {
        scope.launch {
            flushLock.withLock {
                val pairing = settings.pairing ?: return@withLock
                if (queue.size() == 0) {
                    TrackingStatus.update { it.copy(queued = 0, network = networkLabel()) }
                    return@withLock
                }
                // The count is read again after the upload, so queued shows what remains. error is
                // replaced, which clears it when result.error is null. lastSentAtMs moves only
                // when at least one fix went out.
                val result = uploader.flush(queue, pairing.gpsUrl, pairing.deviceId)
                TrackingStatus.update {
                    it.copy(
                        queued = queue.size(),
                        network = networkLabel(),
                        error = result.error,
                        lastSentAtMs = if (result.sent > 0) System.currentTimeMillis() else it.lastSentAtMs,
                    )
                }
            }
        }
    }

    /**
     * Skipping an unchanged interval avoids re-registering on every fix. The old request is
     * removed first so only one registration is active. gpsIntervalMs is set only on success, so a
     * failed request is tried again with the same interval. A minimum distance of 0 means updates
     * are limited by time only.
     */
    private fun requestGps(intervalMs: Long) {
        if (intervalMs == gpsIntervalMs) return
        try {
            locationManager.removeUpdates(this)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                0f,
                this,
                Looper.getMainLooper(),
            )
            gpsIntervalMs = intervalMs
        } catch (_: SecurityException) {
            TrackingStatus.update { it.copy(error = "Sijaintilupa puuttuu") }
        } catch (_: IllegalArgumentException) {
            TrackingStatus.update { it.copy(error = "Puhelimessa ei ole GPS:ää", gpsOk = false) }
        }
    }

    /**
     * The guard keeps repeated start commands from registering a second callback. A network
     * becoming available flushes the queue, while losing one only refreshes the label.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                flush()
            }

            override fun onLost(network: Network) {
                TrackingStatus.update { it.copy(network = networkLabel()) }
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    private fun networkLabel(): String {
        // No capabilities for the active network is treated as no connection; when both transports
        // are present, Wi-Fi wins.
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?: return "Ei yhteyttä"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobiilidata"
            else -> "Verkko"
        }
    }

    private fun battery(): Pair<Int?, Boolean> {
        val manager = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return null to false
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Any capacity value outside 0..100 is treated as unknown and becomes null.
        return percent.takeIf { it in 0..100 } to manager.isCharging
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun notification(dogName: String): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not replace it, so this is repeated on each
        // call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sijainnin lähetys", NotificationManager.IMPORTANCE_LOW),
        )
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tutka)
            .setContentTitle("Koiratutka lähettää sijaintia")
            .setContentText(dogName)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "seuranta"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            try {
                // Starting a foreground service can be refused when the app is in the background;
                // the refusal is shown through TrackingStatus rather than thrown to the caller.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, TrackingService::class.java),
                )
            } catch (_: RuntimeException) {
                TrackingStatus.update {
                    it.copy(
                        recording = false,
                        error = "Seurannan käynnistys estettiin: avaa sovellus",
                    )
                }
            }
        }

        fun stop(context: Context) {
            // Stopping the service runs onDestroy, which removes GPS updates and the network
            // callback.
            context.stopService(Intent(context, TrackingService::class.java))
        }

    }
}
