package fi.obreza.koiratutka.yhteinen

import androidx.compose.ui.graphics.Color

/**
 * Koiratutka-sovellusten väripaletti.
 */
object Varit {
    val Metsa = Color(0xFF1F3D2B)
    val Oranssi = Color(0xFFC2410C)
    val Tumma = Color(0xFF13211A)
    val Vaalea = Color(0xFFCFE3D4)
    val Harmaa = Color(0xFF9CA3AF)
    val Vihrea = Color(0xFF4ADE80)
}
