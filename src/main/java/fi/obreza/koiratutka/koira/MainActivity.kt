/*
 * Runs the dog app's single screen. On start it loads the saved pairing from DogSettings, restarts
 * the tracking service if its stored flag is still on, and starts a background update check. The
 * Compose state fields pairing, locationGranted, message and update feed KoiraRuutu, so any change
 * to them redraws the screen. Each callback writes DogSettings before it changes the Compose
 * state, so a recreated activity sees the same values. Setup runs in order: pairing enables the
 * location step, and the start button turns on only when every step is done.
 */
package fi.obreza.koiratutka.koira

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import fi.obreza.koiratutka.yhteinen.KoiratutkaTeema
import fi.obreza.koiratutka.yhteinen.PairingCode
import fi.obreza.koiratutka.yhteinen.UpdateCheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    private lateinit var settings: DogSettings
    /**
     * Holds a copy of settings.pairing so the screen recomposes when it changes. Null means
     * unpaired: the dog name and unpair button are hidden and step 2 stays disabled.
     */
    private var pairing by mutableStateOf<PairingCode?>(null)
    /**
     * Set both by the permission callback and on every onResume. A grant or revoke made in the
     * system settings therefore shows up when the user comes back.
     */
    private var locationGranted by mutableStateOf(false)
    private var message by mutableStateOf<String?>(null)
    private var update by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer, before the activity is created. The callback receives
     * true only when fine location was granted.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        locationGranted = it
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = DogSettings(this)
        pairing = settings.pairing
        // Seuranta jäi päälle: palvelu käynnistetään uudelleen.
        if (settings.trackingEnabled) TrackingService.start(this)
        // The network call runs on the IO dispatcher, and the result is assigned back on the main
        // thread. Null means there is nothing to offer, and the update row then stays hidden.
        lifecycleScope.launch {
            update = withContext(Dispatchers.IO) {
                // Creates a new OkHttpClient for each check. "koira" picks this app's entry from
                // the versions JSON, and that entry is compared with the installed VERSION_NAME.
                UpdateCheck.fetch(OkHttpClient(), BuildConfig.WEB_URL, "koira", BuildConfig.VERSION_NAME)
            }
        }
        setContent {
            KoiratutkaTeema(darkTheme = isSystemInDarkTheme()) {
                KoiraRuutu(
                    dogName = pairing?.dogName,
                    steps = steps(),
                    message = message,
                    update = update,
                    onStart = ::startTracking,
                    onStop = ::stopTracking,
                    onUnpair = ::unpair,
                    onDownload = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_URL + "/lataa/")))
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Vaihe on käytettävissä, kun sitä edeltävät vaiheet ovat valmiita. */
    private fun steps(): List<SetupStep> = listOf(
        SetupStep(
            title = "1. Liitä omistajaan",
            text = "Kopioi omistajan sovelluksen antama liitoskoodi ja paina Liitä.",
            done = pairing != null,
            enabled = true,
            button = "Liitä",
            action = ::pairFromClipboard,
        ),
        SetupStep(
            title = "2. Salli sijainti",
            text = "Seuranta tarvitsee luvan tarkkaan sijaintiin.",
            done = locationGranted,
            enabled = pairing != null,
            button = "Salli",
            action = { askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
        ),
    )

    /**
     * Only the first clip item is read. It is coerced to text, so a clip that is not plain text
     * still yields a string.
     */
    private fun pairFromClipboard() {
        val text = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        val code = text?.let(PairingCode::parse)
        // A missing clip or blank text gives the "no code" message. Any other text that parse
        // rejects gives the "invalid code" message. Nothing is saved in either case.
        if (code == null) {
            message = if (text.isNullOrBlank()) "Leikepöydällä ei ole liitoskoodia" else "Liitoskoodi ei kelpaa"
            return
        }
        // The pairing is saved first so that onCreate reads it after recreation. Then the Compose
        // copy is updated and any earlier error message is cleared.
        settings.pairing = code
        pairing = code
        message = null
    }

    private fun startTracking() {
        // The flag is stored before the service starts, so onCreate can restart tracking if the
        // activity is recreated.
        settings.trackingEnabled = true
        TrackingService.start(this)
    }

    private fun stopTracking() {
        settings.trackingEnabled = false
        TrackingService.stop(this)
    }

    /**
     * Clearing the stored pairing also stops tracking. The in-memory pairing is cleared last,
     * which resets the setup steps to step 1.
     */
    private fun unpair() {
        settings.pairing = null
        stopTracking()
        pairing = null
    }
}
