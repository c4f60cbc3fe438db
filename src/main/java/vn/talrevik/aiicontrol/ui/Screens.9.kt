package vn.talrevik.aiicontrol.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

@Composable
private fun PairScreen(state: UiState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val server = remember { mutableStateOf(Prefs.server(ctx).ifBlank { "https://" }) }
    val code = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Pairs only when idle, a server is given and the code has exactly 6 characters.
    fun submit() {
        if (busy.value || server.value.isBlank()) return
        if (code.value.length != 6) return
        // Set before launching so a repeated tap returns early; the previous error is cleared.
        busy.value = true; msg.value = null
        scope.launch {
            runCatching { PairClient.pair(ctx, server.value, code.value) }
                .onSuccess { data ->
                    Prefs.save(ctx, data.api_base, data.sign_key)
                    PresenceWorker.enable(ctx)                      // đăng ký phòng nền (online server)
                    PresenceWorker.ping(ctx)
                }
                .onFailure { msg.value = it.message ?: "Lỗi" }
            // Runs after success and failure alike because runCatching catches the error; skipping
            // it would leave submit blocked for good.
            busy.value = false
        }
    }
}
