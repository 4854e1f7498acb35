/*
 * Keeps one shared TrackingState as a StateFlow; callers change it by passing a function from the
 * current state to the next.
 */
package fi.obreza.koiratutka.koira

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Ruudulla näkyvän seurantatilan lähde.
 */
object TrackingStatus {
    private val _state = MutableStateFlow(TrackingState())
    val state: StateFlow<TrackingState> = _state

    fun update(change: (TrackingState) -> TrackingState) {
        // The function may be retried under concurrent writes, so it should only compute the new
        // state.
        _state.update(change)
    }
}
