package vn.talrevik.aiicontrol.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Brush
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import vn.talrevik.aiicontrol.policy.Policy

private const val DONG_MINH_BACH =
    "Máy được bố mẹ quản lý bằng AiiControl"

private val nenManHinh = Brush.verticalGradient(listOf(xanhNen, xanhDam, xanhRatDam))
private val nenKhoa = Brush.verticalGradient(listOf(xanhDam, xanhRatDam))

@Composable
fun AiiApp(onSyncNow: () -> Unit) {
    val state by AppState.state.collectAsState()
    // Ticks once a second so the lock state and grant countdown update on screen; the loop stops
    // when this leaves composition.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { value = System.currentTimeMillis(); delay(1_000L) }
    }
    var screen by rememberSaveable { mutableStateOf("home") } // home | xin | doi
    val vm = viewModel<RequestViewModel>()

    val locked = state.paired &&
        Policy.isLockedNow(state.policy, state.receivedAtMs, now)
    // Null when there is no grant or it has ended. Integer division truncates, so 1,500 ms left
    // shows as 1.
    val grantLeftSec: Long? = state.policy.grantEndsAtMs?.let {
        val diff = (it - now) / 1000
        if (diff > 0) diff else null
    }

    when {
        // Order matters: pairing comes first, and request screens come before the lock check so a
        // locked child can still reach them.
        !state.paired -> PairScreen(state)
        screen == "xin" -> XinScreen(vm) { vm.reset(); screen = "home" }
        screen == "doi" -> DoiScreen(vm) { vm.reset(); screen = "home" }
        locked -> HetGioScreen(state) { screen = "xin" }
        else -> HomeScreen(
            state, now, grantLeftSec,
            onXin = { screen = "xin" },
            onDoi = { screen = "doi" },
            onRefresh = onSyncNow
        )
    }
}

/**
 * Minutes are not capped at 59, so 3725 gives "62:05".
 */
private fun gio(sec: Long): String {
    val m = sec / 60; val s = sec % 60
    return "%02d:%02d".format(m, s)
}

/**
 * Null or any unknown reason falls back to the daily-limit message.
 */
private fun lyDo(reason: String?): String = when (reason) {
    "khoa" -> "Bố mẹ đang khoá máy."
    "ngu" -> "Giờ ngủ rồi. Máy mở lại vào buổi sáng."
    "ngoai_gio" -> "Bây giờ chưa phải giờ dùng máy."
    else -> "Hôm nay con đã dùng hết thời gian."
}

private fun tenCheDo(mode: String?): String = when (mode) {
    "hoc" -> "Chỉ app học"
    "khoa" -> "Khoá"
    else -> "Tự do"
}
