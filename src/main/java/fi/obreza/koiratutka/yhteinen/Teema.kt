/*
 * Wraps content in MaterialTheme, using a light scheme by default or a dark scheme when darkTheme
 * is true, with colours taken from Varit. Roles not set here keep the Material 3 defaults.
 */
package fi.obreza.koiratutka.yhteinen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun KoiratutkaTeema(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // The dark scheme leaves onSecondary unset, and the light scheme leaves background and surface
    // unset. Those roles fall back to the defaults of darkColorScheme and lightColorScheme.
    val scheme = if (darkTheme) darkColorScheme(
        primary = Varit.vaalea,
        onPrimary = Varit.tumma,
        secondary = Varit.oranssi,
        background = Varit.tumma,
        onBackground = Color.White,
        surface = Varit.tumma,
        onSurface = Color.White,
    ) else lightColorScheme(
        primary = Varit.metsa,
        onPrimary = Color.White,
        secondary = Varit.oranssi,
        onSecondary = Color.White,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
