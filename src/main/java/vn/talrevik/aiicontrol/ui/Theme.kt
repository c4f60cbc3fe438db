package vn.talrevik.aiicontrol.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Bảng màu xanh lá; cả bốn màu đều đủ đậm để chữ trắng trên nền vẫn dễ đọc. */
val xanh = Color(0xFF047857)
val xanhNen = Color(0xFF15803D)
val xanhDam = Color(0xFF166534)
val xanhRatDam = Color(0xFF14532D)

@Composable
fun AiiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = xanhDam, onPrimary = Color.White, secondary = xanh),
        content = content,
    )
}
