package fi.obreza.koiratutka.koira

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import fi.obreza.koiratutka.yhteinen.Varit

/**
 * Sovelluksen ainoa ruutu: koiran nimi, käyttöönoton vaiheet, seurannan
 * käynnistys, liitoksen poisto ja virheet.
 */
@Composable
fun KoiraRuutu(
    dogName: String?,
    steps: List<SetupStep>,
    message: String?,
    onStart: () -> Unit,
    onUnpair: () -> Unit,
) {
    val status by TrackingStatus.state.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            dogName?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
            steps.forEach { Vaihe(it) }
            Button(
                onClick = onStart,
                enabled = steps.all { it.done },
                content = `ComposableSingletons$ScreensKt`.`lambda$-552078655`,
            )
            if (dogName != null) {
                TextButton(onClick = onUnpair, content = `ComposableSingletons$ScreensKt`.`lambda$-376067308`)
            }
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
        Button(onClick = step.action, enabled = step.enabled && !step.done) { Text(step.button) }
    }
}
