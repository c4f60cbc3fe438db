package vn.talrevik.aiicontrol.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

@Composable
private fun UsageHint(onOpen: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0x33FFFFFF), RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text("Cần một việc để đếm giờ dùng máy", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Bật \"Truy cập dữ liệu sử dụng\" cho AiiControl.", color = Color.White, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        Button(onClick = onOpen, colors = ButtonDefaults.buttonColors(containerColor = xanh)) {
            Text("Mở cài đặt")
        }
    }
}

@Composable
private fun AppGrid(state: UiState, modifier: Modifier) {
    val context = LocalContext.current
    // The list is rebuilt only when the suspended set or policy mode changes. Between those
    // changes, installs and uninstalls are not shown.
    val apps = remember(state.suspended, state.policy.mode) { visibleApps(context, state.suspended) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keying by package keeps each tile's state tied to its app when items are filtered or
        // re-sorted.
        items(apps, key = { it.pkg }) { app ->
            AppTile(app, context)
        }
    }
}

/** Launcher apps other than this app and any suspended package, sorted by label. */
private fun visibleApps(context: Context, suspended: Set<String>): List<AppItem> {
    val pm = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // An app with several launcher activities is listed more than once, so distinct() keeps one
    // entry per package. LazyVerticalGrid rejects duplicate keys.
    return pm.queryIntentActivities(launcherIntent, 0)
        .map { it.activityInfo.packageName }
        .distinct()
        .filter { it != context.packageName && it !in suspended }
        .mapNotNull { pkg ->
            runCatching {
                // runCatching drops any package whose info, label or icon lookup throws, such as
                // one removed after the query, instead of failing the whole list.
                AppItem(
                    pkg = pkg,
                    name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(),
                    icon = pm.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap(),
                )
            }.getOrNull()
        }
        .sortedBy { it.name.lowercase() }
}
