package vn.talrevik.aiicontrol.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun PairScreen(state: UiState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server and code use rememberSaveable, so typed input survives rotation and recreation.
    var server by rememberSaveable { mutableStateOf("https://server.example") }
    var code by rememberSaveable { mutableStateOf("") }
    // Busy and msg reset to idle and empty when the screen is recreated.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(nenManHinh)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Ghép máy với bố mẹ", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Máy này chưa ghép. Bố mẹ quét mã QR lúc thiết lập máy, hoặc nhập mã 6 số bên dưới.",
            color = Color(0xFFD1FAE5),
            fontSize = 16.sp,
        )

        // Without device-owner rights the device cannot be managed; say so.
        if (!state.isDeviceOwner) {
            Text(
                "AiiControl chưa là chủ thiết bị — chưa quản lý được máy (cần thiết lập bằng QR sau khi cài lại máy).",
                color = Color(0xFFFDE68A),
                fontSize = 14.sp,
            )
        }

        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            label = { Text("Máy chủ") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = campNhap(),
        )
        OutlinedTextField(
            value = code,
            // Keep only digits, at most six.
            onValueChange = { code = it.filter(Char::isDigit).take(6) },
            label = { Text("Mã ghép (6 số)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = campNhap(),
        )

        if (msg != null || state.lastError != null) {
            // A local message from the last attempt takes precedence over the shared state's
            // lastError.
            Text(msg ?: state.lastError.orEmpty(), color = Color(0xFFFDE68A), fontSize = 14.sp)
        }

        // The weighted spacer takes all leftover height, pushing the button and footer to the
        // bottom.
        Spacer(Modifier.weight(1f))
        NutDac(if (busy) "Đang ghép…" else "Ghép máy") {
            // A second tap while a pairing request is running is ignored, so only one request is
            // in flight at a time.
            if (busy) return@NutDac
            busy = true; msg = null
            scope.launch {
                // Pairing runs on the IO dispatcher so the UI thread stays responsive; the code
                // after it runs back in the composition's scope.
                val ok = withContext(Dispatchers.IO) {
                    // Stray spaces at either end of the input are trimmed before sending.
                    PairingAgent.pairWithCode(ctx, server.trim(), code.trim())
                }
                busy = false
                msg = if (ok) null else "Mã sai hoặc máy không có kết nối."
            }
        }
        Text(
            "Máy được bố mẹ quản lý bằng AiiControl",
            color = Color(0xCCFFFFFF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
