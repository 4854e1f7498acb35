/*
 * Draws the dog app's screen from the activity's arguments and from the shared TrackingStatus
 * flow. While the service reports recording, the status rows and a hold-to-stop panel replace the
 * setup steps and the start button. Otherwise each SetupStep is shown with its own button, and the
 * start button stays disabled until every step is done. Errors from the activity and from the
 * service are listed together at the bottom, and the unpair button appears whenever a dog name is
 * known.
 */
package fi.obreza.koiratutka.koira

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fi.obreza.koiratutka.yhteinen.Varit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/** Näin kauan pysäytysnappia on pidettävä pohjassa. */
private const val HOLD_TO_STOP_MS = 3_000L

/**
 * Sovelluksen ainoa ruutu: koiran nimi, käyttöönoton vaiheet tai seurannan
 * tila, liitoksen poisto, päivitystarjous ja virheet.
 */
@Composable
fun KoiraRuutu(
    dogName: String?,
    steps: List<SetupStep>,
    message: String?,
    update: String?,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onUnpair: () -> Unit,
    onDownload: () -> Unit,
) {
    // Collecting the flow here makes the screen switch between the setup and tracking views
    // whenever the service publishes a new TrackingState, without any help from the activity.
    val status by TrackingStatus.state.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            dogName?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
            update?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text the remaining width, which keeps the download
                    // button at the end of the row.
                    Text("Uusi versio $it", Modifier.weight(1f))
                    Button(onClick = onDownload, content = ButtonTexts.download)
                }
            }
            if (status.recording) {
                Tila(status)
                HoldToStop(onStop)
            } else {
                steps.forEach { Vaihe(it) }
                // The button is enabled only when every step is done. An empty steps list would
                // also enable it, because all on an empty list is true.
                Button(
                    onClick = onStart,
                    enabled = steps.all { it.done },
                    content = ButtonTexts.startTracking,
                )
            }
            // Shown in both views, so it can be pressed while tracking runs. MainActivity.unpair
            // then also stops the service.
            if (dogName != null) {
                TextButton(onClick = onUnpair, content = ButtonTexts.unpair)
            }
            // Both the activity's message and the service's error can show at once. Null entries
            // are dropped, and if both are null nothing is drawn.
            listOfNotNull(message, status.error).forEach {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun Vaihe(step: SetupStep) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(step.title, style = MaterialTheme.typography.titleMedium)
        Text(step.text)
        if (step.done) Text("✓ Valmis", color = Varit.vihrea)
        // A finished step's button is disabled so its action cannot be repeated. For example,
        // pairing stays locked until unpair. A step that is not yet enabled cannot be pressed
        // either.
        Button(onClick = step.action, enabled = step.enabled && !step.done) { Text(step.button) }
    }
}

/** Seurannan tila riveinä; tuntematon arvo näkyy viivana. */
@Composable
private fun Tila(status: TrackingState) {
    // Created again on every recomposition. It uses the device's locale and default time zone, so
    // times show as local HH:mm:ss.
    val kello = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // A null timestamp renders as a dash. For example, before the first send the row reads
    // "Viimeksi lähetetty: –".
    fun aika(ms: Long?) = ms?.let { kello.format(Date(it)) } ?: "–"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Seuranta käynnissä", style = MaterialTheme.typography.titleMedium)
        Text("GPS: " + if (status.gpsOk) "päällä" else "pois")
        Text("Viimeisin paikka: ${aika(status.lastFixAtMs)}" +
            (status.lastFixAccuracyM?.let { " (±${it.toInt()} m)" } ?: ""))
        Text("Viimeksi lähetetty: ${aika(status.lastSentAtMs)}")
        Text("Jonossa: ${status.queued} pistettä")
        Text("Akku: ${status.batteryPercent?.let { "$it %" } ?: "–"}")
        // An empty network name is also shown as a dash.
        Text("Verkko: ${status.network.ifEmpty { "–" }}")
    }
}

/** Seuranta lopetetaan vasta, kun nappia on pidetty pohjassa koko ajan. */
@Composable
private fun HoldToStop(onStop: () -> Unit) {
    // Written by the pointer handler: true while a finger is down on the panel.
    val holding = remember { mutableStateOf(false) }
    // Keyed on holding. Releasing early cancels the running delay, and a new press starts a fresh
    // countdown, so onStop runs only after an unbroken HOLD_TO_STOP_MS.
    LaunchedEffect(holding.value) {
        if (holding.value) {
            delay(HOLD_TO_STOP_MS)
            onStop()
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .background(Varit.oranssi, RoundedCornerShape(12.dp))
            .pointerInput(Unit) { awaitEachGesture(holdingGesture(holding)) }
            .padding(24.dp),
    ) {
        // The "3 sekuntia" in this text is written by hand and must change together with
        // HOLD_TO_STOP_MS. Tests also look up this exact text.
        Text("Lopeta seuranta pitämällä tätä pohjassa 3 sekuntia", color = Color.White)
    }
}
