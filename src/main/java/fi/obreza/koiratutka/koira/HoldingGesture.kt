package fi.obreza.koiratutka.koira

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Keeps the holding state true from the first press until the pointer is lifted or cancelled.
internal fun holdingGesture(holding: MutableState<Boolean>): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown()
    holding.value = true
    waitForUpOrCancellation()
    holding.value = false
}
