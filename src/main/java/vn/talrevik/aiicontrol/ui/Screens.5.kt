package vn.talrevik.aiicontrol.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Request-more-time screen: lets the child pick extra minutes and a note,
 * sends the request and shows its state until the parents answer.
 */
@Composable
private fun XinScreen(vm: RequestViewModel, onBack: () -> Unit) {
    val ui by vm.ui.collectAsState()
    // Saveable state keeps the choice across configuration changes. The default of 30 matches the
    // first chip, so one chip always starts selected.
    var minutes by rememberSaveable { mutableStateOf(30) }
    var note by rememberSaveable { mutableStateOf("") }

    KhungYeuCau("Con muốn thêm bao lâu?", "Bố mẹ sẽ nhận được ngay.", onBack) {
        // Idle and Failed share the form, so after a failure the child can resend with the same
        // minutes and note.
        when (val u = ui) {
            is RequestUi.Idle, is RequestUi.Failed -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Minutes can only be 30, 60 or 120.
                    listOf(30 to "30 phút", 60 to "1 giờ", 120 to "2 giờ").forEach { (m, label) ->
                        FilterChip(
                            selected = minutes == m, onClick = { minutes = m }, label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(labelColor = Color.White, containerColor = Color(0x1FFFFFFF), selectedContainerColor = Color.White, selectedLabelColor = xanhDam),
                        )
                    }
                }
                // The note is cut to 200 characters on every change, so longer pasted text is
                // truncated instead of rejected.
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(200) },
                    singleLine = false, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lời nhắn (tuỳ chọn)") }, colors = campNhap(),
                )
                if (u is RequestUi.Failed) Text(u.message, color = Color(0xFFFDE68A), fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                NutDac("Gửi cho bố mẹ") { vm.sendMoreTime(minutes, note) }
            }
            is RequestUi.Sending -> Chu("Đang gửi…")
            is RequestUi.Waiting -> {
                Chu("Đang chờ bố mẹ trả lời…")
                Text("Con có thể để máy đó, khi bố mẹ trả lời sẽ hiện ở đây.", color = Color(0xCCFFFFFF), fontSize = 14.sp)
            }
            is RequestUi.Done -> {
                // Both "duoc" and "tu_duyet" count as approved; any other status, including an
                // unknown one, shows the refusal text.
                val duoc = u.status == "duoc" || u.status == "tu_duyet"
                Chu(if (duoc) "Bố mẹ đã đồng ý. Con được thêm giờ rồi!" else "Lần này bố mẹ chưa đồng ý.")
                Spacer(Modifier.weight(1f))
                NutDac("Về màn hình chính", onBack)
            }
        }
    }
}
