/*
 * Bundles one setup step's text, done and enabled flags, and button action.
 */
package fi.obreza.koiratutka.koira

data class SetupStep(
    val title: String,
    val text: String,
    val done: Boolean,
    val enabled: Boolean,
    val button: String,
    val action: () -> Unit,
)
