package vn.talrevik.aiicontrol.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ----------------------------------------------------------------------------
// How much screen time it asks for
// ----------------------------------------------------------------------------

@Composable
fun XinScreen(
    vm: RequestViewModel,
    appId: Int,
    appName: String,
    onBack: () -> Unit,
) {
    val ui by vm.ui.collectAsState()
    // rememberSaveable keeps the chosen minutes and the note across configuration changes, so a
    // retry after a failure resends the same values.
    var minutes by rememberSaveable { mutableStateOf(30) }
    var note by rememberSaveable { mutableStateOf("") }

    KhungYeuCau("Xin thêm giờ $appName", "Con muốn dùng thêm bao lâu?", onBack) {
        when (val s = ui) {
            is RequestUi.Idle -> {
                MinutePicker(selected = minutes, onSelect = { minutes = it })
                Spacer(Modifier.height(18.dp))
                FieldBox {
                    // An edit that would push the note past 120 characters is dropped whole rather
                    // than cut short, so a long paste leaves the previous text in place.
                    BasicTextField(
                        value = note,
                        onValueChange = { if (it.length <= 120) note = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(Color.White),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (note.isEmpty()) HintInCell("Lời nhắn cho bố (không bắt buộc)")
                            inner()
                        },
                    )
                }
                // Takes all leftover space so the button after it sits at the far end of the
                // frame.
                Spacer(Modifier.weight(1f))
                NutDac("Gửi cho bố") { vm.askForTime(minutes, appId, appName, note) }
            }

            is RequestUi.Sending, is RequestUi.Waiting -> {
                Chu("Đang gửi tin rồi bố sẽ biết ngay")
            }

            is RequestUi.Done -> {
                Chu("Đã gửi rồi! Khi bố bấm duyệt, gõ \"${s.code}\" vào ứng dụng cha")
                Spacer(Modifier.weight(1f))
                NutDac("Về màn hình chính", onBack)
            }

            is RequestUi.Failed -> {
                Text(s.message, color = Color(0xFFFFB4AA), fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Retries reuse the minutes and note still held from the Idle form, because a
                // failure does not reset them.
                NutDac("Gửi lại") { vm.askForTime(minutes, appId, appName, note) }
            }
        }
    }
}

// ----------------------------------------------------------------------------
// Spending the points this child has earned: swap them for a time slice
// ----------------------------------------------------------------------------

@Composable
private fun DoiScreen(vm: RequestViewModel, onBack: () -> Unit) {
    val ui by vm.ui.collectAsState()
    var minutes by rememberSaveable { mutableStateOf(30) }

    KhungYeuCau("Đổi điểm lấy thời gian", "Con muốn đổi lấy bao lâu?", onBack) {
        when (val s = ui) {
            is RequestUi.Idle, is RequestUi.Failed -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only 30 and 60 minutes are offered; the default of 30 matches the first
                    // chip, so one chip starts selected.
                    listOf(30 to "30 phút", 60 to "1 giờ").forEach { (m, label) ->
                        FilterChip(
                            selected = minutes == m,
                            onClick = { minutes = m },
                            label = { Text(label, fontSize = 15.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color(0x1FFFFFFF),
                                labelColor = Color.White,
                                selectedContainerColor = Color.White,
                                selectedLabelColor = XanhDam,
                            ),
                        )
                    }
                }

                if (s is RequestUi.Failed) {
                    Text(s.message, color = Color(0xFFFDE68A), fontSize = 14.sp)
                }

                Spacer(Modifier.weight(1f))
                NutDac("Đổi") { vm.exchangePoints(minutes) }
            }

            is RequestUi.Sending, is RequestUi.Waiting -> {
                Chu("Đang đổi…")
            }

            is RequestUi.Done -> {
                // Only these statuses mean the exchange went through.
                val done = s.status == "tu_duyet" || s.status == "duoc"
                // Any other status falls through to the "not exchanged" text, still with a way
                // back.
                Chu(if (done) "Đổi xong! Con được thêm giờ." else "Chưa đổi được lần này.")
                Spacer(Modifier.weight(1f))
                NutDac("Về màn hình chính", onBack)
            }
        }
    }
}

// ----------------------------------------------------------------------------
// Child part
// ----------------------------------------------------------------------------

@Composable
private fun HintInCell(text: String) {
    // Alpha 0x99 is 153/255, so the hint is white at 60% opacity.
    Text(text, color = Color(0x99FFFFFF), fontSize = 15.sp)
}
