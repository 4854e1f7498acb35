/*
 * Holds one shared palette of fixed, fully opaque Compose colors as read-only properties of a
 * singleton object.
 */
package fi.obreza.koiratutka.yhteinen

import androidx.compose.ui.graphics.Color

/**
 * Koiratutka-sovellusten väripaletti.
 */
object Varit {
    val metsa = Color(0xFF1F3D2B)
    val oranssi = Color(0xFFC2410C)
    val tumma = Color(0xFF13211A)
    val vaalea = Color(0xFFCFE3D4)
    val harmaa = Color(0xFF9CA3AF)
    val vihrea = Color(0xFF4ADE80)
}
