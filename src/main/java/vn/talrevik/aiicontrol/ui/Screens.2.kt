package vn.talrevik.aiicontrol.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.talrevik.aiicontrol.policy.Policy

// Home screen: greeting, remaining time, grant countdown, usage-access hint,
// app grid and the action buttons.
@Composable
private fun HomeScreen(
    state: UiState, now: Long, grantLeftSec: Long?, onXin: () -> Unit, onDoi: () -> Unit, onRefresh: () -> Unit,
) {
    val ctx = LocalContext.current
    // Recomputed from receivedAtMs against the caller's now, so the remaining minutes drop as now
    // advances without a new policy. Null means no time limit.
    val left = Policy.minutesLeftNow(state.policy, state.receivedAtMs, now)
    Column(
        Modifier
            .fillMaxSize()
            .background(nenManHinh)
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(24.dp))

        // Thẻ thời gian
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0x1FFFFFFF), RoundedCornerShape(20.dp))
                .padding(18.dp),
        ) {
            // A blank or whitespace-only child name falls back to the generic greeting.
            Text(
                if (state.childName.isNotBlank()) "Chào ${state.childName}" else "Xin chào",
                color = Color.White, fontSize = 16.sp,
            )
            Text(
                if (left == null) "Không giới hạn giờ" else "Còn $left phút",
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            )
            Text("Chế độ: ${tenCheDo(state.policy.mode)}", color = Color(0xFFD1FAE5), fontSize = 15.sp)
        }

        // Được bố mẹ cho thêm (đếm ngược)
        if (grantLeftSec != null) {
            // The grant card appears only while grantLeftSec is non-null and disappears when the
            // caller passes null.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(xanh, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Bố mẹ cho thêm giờ", color = Color.White, fontSize = 15.sp)
                Text(gio(grantLeftSec), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Nhắc cấp quyền xem app
        if (!state.usageAccess) {
            // Shown only while usage access is missing. It opens the system Usage Access settings
            // page.
            UsageHint {
                // LocalContext may not be an Activity, and starting an activity from a
                // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so the flag is
                // required here.
                ctx.startActivity(
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        // Lỗi (nếu có)
        state.lastError?.let {
            // A non-null lastError is shown verbatim.
            Text(it, color = Color(0xFFFDE68A), fontSize = 14.sp)
        }

        // Lưới app
        AppGrid(state, Modifier.weight(1f))

        // Hành động
        Button(
            onClick = onXin,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = xanhDam),
        ) { Text("Xin thêm giờ", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
        // The exchange button is hidden unless the policy allows exchanging points. The
        // request-time button is always shown.
        if (state.policy.canExchangePoints) {
            OutlinedButton(
                onClick = onDoi,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) { Text("Đổi điểm thành giờ", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
        }
        // Tapping this status line is the only refresh trigger on this screen.
        Text(
            "AiiControl đang bật — bố mẹ quản lý máy này",
            Modifier.fillMaxWidth().clickable(onClick = onRefresh),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
        )
        Text(
            "Máy được bố mẹ quản lý bằng AiiControl",
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            color = Color(0xCCFFFFFF), fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
