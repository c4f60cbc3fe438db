package vn.talrevik.aiicontrol.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun KhungYeuCau(
    tieuDe: String,
    phu: String,
    onBack: () -> Unit,
    noiDung: @Composable ColumnScope.() -> Unit
) {
    // The background is applied before padding so the colour fills the whole screen, padded edges
    // included.
    Column(
        modifier = Modifier.fillMaxSize().background(nenManHinh).padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Modifier order matters here: clickable comes before padding, so the 8.dp vertical
        // padding is inside the tap area and enlarges the touch target.
        Text("‹ Quay lại", color = Color.White, fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onBack).padding(vertical = 8.dp))

        Text(tieuDe, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(phu, color = Color(0xFFD1FAE5), fontSize = 16.sp)
        // The content runs in this ColumnScope, so its children get the same 14.dp spacing and
        // start alignment.
        noiDung()
    }
}

@Composable
private fun Chu(s: String) {
    Text(s, color = Color.White, fontSize = 18.sp)
}

@Composable
private fun NutDac(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = xanhDam)
    ) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Must be composable because OutlinedTextFieldDefaults.colors reads the theme. Unfocused colours
 * use alpha 0x99 (about 60%) and 0xCC (about 80%) white.
 */
@Composable
private fun campNhap(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White, unfocusedBorderColor = Color(0x99FFFFFF),
    cursorColor = Color.White,
    focusedLabelColor = Color.White, unfocusedLabelColor = Color(0xCCFFFFFF)
)
