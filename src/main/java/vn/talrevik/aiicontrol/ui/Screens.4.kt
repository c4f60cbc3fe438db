package vn.talrevik.aiicontrol.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOf

// Nền gradient của màn khóa
private val nenKhoa = Brush.verticalGradient(listOf(xanhDam, xanhRatDam))

@Composable
private fun HetGioScreen(state: UiState, onXin: () -> Unit) {
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(nenKhoa).padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f)) // ← đẩy nội dung về giữa theo chiều dọc
        // RoundedCornerShape(50) means 50 percent corners, so the square 84dp box draws as a
        // circle.
        Box(Modifier.size(84.dp).background(Color(0x24FFFFFF), RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            Text("🔒", fontSize = 38.sp)
        }
        Spacer(Modifier.height(16.dp))
        // A blank or whitespace-only name falls back to the greeting without a name.
        Text(
            if (state.childName.isBlank()) "Hết giờ rồi" else "Hết giờ rồi, ${state.childName} ơi",
            color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(lyDo(state.policy.lockReason), color = Color(0xFFD1FAE5), fontSize = 16.sp, textAlign = TextAlign.Center)
        // Together with the first weighted spacer, this splits the free height equally, so the
        // icon and texts stay centred and the buttons sit at the bottom.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = onXin,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = xanhDam),
        ) { Text("💬  Nhắn bố mẹ xin thêm thời gian", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))

        // ACTION_DIAL without a number opens the dialer empty and places no call, so no call
        // permission is needed. NEW_TASK lets the start succeed even when ctx is not an Activity.
        // remember keeps one lambda per context across recompositions.
        val goiBoMe = remember(ctx) {
            { ctx.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        OutlinedButton(
            onClick = goiBoMe,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        ) { Text("📞  Gọi bố mẹ", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(14.dp))

        Text("AiiControl đang bật — bố mẹ quản lý máy này", color = Color(0xCCFFFFFF), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
