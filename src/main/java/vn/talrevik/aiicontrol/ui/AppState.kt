package vn.talrevik.aiicontrol.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The one UI state of the app: written by sync and pairing, read by every screen. */
object AppState {
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable

    fun update(change: (UiState) -> UiState) = mutable.update(change)
}
