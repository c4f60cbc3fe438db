/*
 * Compose UI for the child's device. AiiApp collects the shared AppState flow and a clock that
 * ticks every second, then picks one screen: pairing, request more time, exchange points, locked,
 * or home. Routing checks pairing first, then the request screens named by a saveable string, then
 * the lock decision from Policy, and falls back to home. XinScreen and DoiScreen share one
 * RequestViewModel, and its RequestUi state decides what each shows; leaving either calls
 * vm.reset() before returning home. PairScreen runs PairingAgent.pairWithCode on the IO dispatcher
 * and reports failure inline.
 */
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
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.policy.Policy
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Footer text shared by HomeScreen and PairScreen.
 */
private const val DONG_MINH_BACH =
    "Máy được bố mẹ quản lý bằng AiiControl"

/**
 * Three-stop vertical gradient used as the background of HomeScreen, KhungYeuCau and PairScreen.
 */
private val nenManHinh = Brush.verticalGradient(listOf(xanhNen, xanhDam, xanhRatDam))
// Nền gradient của màn khóa
private val nenKhoa = Brush.verticalGradient(listOf(xanhDam, xanhRatDam))

/**
 * Root composable; onSyncNow is passed to HomeScreen and runs when the child taps the footer line
 * there.
 */
@Composable
fun AiiApp(onSyncNow: () -> Unit) {
    // Every change to AppState.state recomposes this function and re-runs the routing below.
    val state by AppState.state.collectAsState()
    // produceState ticks `now` once a second, so the lock decision and both countdowns recompute
    // even when AppState does not change. Compose cancels the loop when AiiApp leaves composition.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { value = System.currentTimeMillis(); delay(1_000L) }
    }
    // rememberSaveable keeps the chosen screen across rotation and activity recreation; any value
    // other than "xin" or "doi" falls through to the lock or home branch.
    var screen by rememberSaveable { mutableStateOf("home") } // home | xin | doi
    // viewModel() returns the same RequestViewModel for this owner, so both request screens
    // observe and reset one shared instance.
    val vm = viewModel<RequestViewModel>()

    // An unpaired device never counts as locked here; otherwise the result comes from
    // Policy.isLockedNow, given the policy, the time it was received and the ticking clock.
    val locked = state.paired &&
        Policy.isLockedNow(state.policy, state.receivedAtMs, now)
    // Whole seconds left on a grant, or null when there is no grant or it has run out. Example: 90
    // 500 ms left gives 90, shown as 01:30. With 500 ms left, integer division gives 0, which
    // becomes null, so the card disappears in the final second.
    val grantLeftSec: Long? = state.policy.grantEndsAtMs?.let {
        val diff = (it - now) / 1000
        if (diff > 0) diff else null
    }

    when {
        // Pairing comes first: until state.paired is true no other screen can be reached.
        !state.paired -> PairScreen(state)
        // The request screens are checked before `locked`. A locked child who taps the button on
        // HetGioScreen therefore sees XinScreen instead of the lock screen, and "doi" also wins
        // over the lock.
        screen == "xin" -> XinScreen(vm) { vm.reset(); screen = "home" }
        screen == "doi" -> DoiScreen(vm) { vm.reset(); screen = "home" }
        // The lock screen only leads to "xin". Home is reached only when paired, not on a request
        // screen and not locked.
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
 * Minutes are not folded into hours: 3725 s gives m = 62, s = 5, shown as "62:05". format uses the
 * default locale.
 */
private fun gio(sec: Long): String {
    val m = sec / 60; val s = sec % 60
    return "%02d:%02d".format(m, s)
}

/**
 * Maps lockReason codes to text for the child. null or any unknown code falls back to the
 * used-up-time message.
 */
private fun lyDo(reason: String?): String = when (reason) {
    "khoa" -> "Bố mẹ đang khoá máy."
    "ngu" -> "Giờ ngủ rồi. Máy mở lại vào buổi sáng."
    "ngoai_gio" -> "Bây giờ chưa phải giờ dùng máy."
    else -> "Hôm nay con đã dùng hết thời gian."
}

/**
 * null or any mode other than the two Policy constants gets the third label.
 */
private fun tenCheDo(mode: String?): String = when (mode) {
    Policy.MODE_HOC -> "Chỉ app học"
    Policy.MODE_KHOA -> "Khoá"
    else -> "Tự do"
}

// Home screen: greeting, remaining time, grant countdown, usage-access hint,
// app grid and the action buttons.
@Composable
private fun HomeScreen(
    state: UiState, now: Long, grantLeftSec: Long?, onXin: () -> Unit, onDoi: () -> Unit, onRefresh: () -> Unit,
) {
    val ctx = LocalContext.current
    // A null result means no limit, and the card shows the unlimited text instead of a minute
    // count.
    val left = Policy.minutesLeftNow(state.policy, state.receivedAtMs, now)
    Column(
        Modifier
            .fillMaxSize()
            .background(nenManHinh)
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Top gap above the time card.
        Spacer(Modifier.height(24.dp))

        // Thẻ thời gian
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0x1FFFFFFF), RoundedCornerShape(20.dp))
                .padding(18.dp),
        ) {
            Text(
                if (state.childName.isNotBlank()) "Chào ${state.childName}" else "Xin chào",
                color = Color.White, fontSize = 16.sp,
            )
            Text(
                if (left == null) "Không giới hạn giờ" else "Còn $left phút",
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            )
            // Mode label from tenCheDo, so an unrecognised mode still shows text.
            Text("Chế độ: ${tenCheDo(state.policy.mode)}", color = Color(0xFFD1FAE5), fontSize = 15.sp)
        }

        // Được bố mẹ cho thêm (đếm ngược)
        if (grantLeftSec != null) {
            // Shown only while grantLeftSec is non-null. It updates every second because `now`
            // ticks in AiiApp.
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
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext is not an
            // Activity context.
            UsageHint {
                ctx.startActivity(
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        // Lỗi (nếu có)
        state.lastError?.let {
            // lastError is shown verbatim whenever AppState holds one.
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
        // The exchange button exists only when the policy allows it, so DoiScreen can only be
        // opened from here in that case.
        if (state.policy.canExchangePoints) {
            OutlinedButton(
                onClick = onDoi,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) { Text("Đổi điểm thành giờ", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
        }
        // Tapping this footer calls onRefresh, which is AiiApp's onSyncNow.
        Text(
            "AiiControl đang bật — bố mẹ quản lý máy này",
            Modifier.fillMaxWidth().clickable(onClick = onRefresh),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
        )
        // Bottom padding keeps the last line clear of the screen edge.
        Text(
            DONG_MINH_BACH,
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            color = Color(0xCCFFFFFF), fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Stateless card; the caller decides what onOpen does.
 */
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
    // The app list is rebuilt only when the suspended set or the policy mode changes. The mode is
    // a key only, not an input, so switching modes forces a fresh query. The PackageManager work
    // runs during composition.
    val apps = remember(state.suspended, state.policy.mode) { visibleApps(context, state.suspended) }
    // Fixed four columns. The caller's weight(1f) modifier makes the grid take the height left
    // between the cards and the buttons.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Items are keyed by package name. LazyVerticalGrid rejects duplicate keys, which the
        // distinct() in visibleApps prevents.
        items(apps, key = { it.pkg }) { app ->
            AppTile(app, context)
        }
    }
}

/** Launcher apps other than this app and any suspended package, sorted by label. */
private fun visibleApps(context: Context, suspended: Set<String>): List<AppItem> {
    // All lookups go through this PackageManager; a failure on one package only drops that
    // package.
    val pm = context.packageManager
    // Matches every activity shown in a launcher.
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // distinct() is needed because one package can declare several launcher activities.
    return pm.queryIntentActivities(launcherIntent, 0)
        .map { it.activityInfo.packageName }
        .distinct()
        .filter { it != context.packageName && it !in suspended }
        .mapNotNull { pkg ->
            runCatching {
                // runCatching plus mapNotNull skip any package whose info or icon lookup throws,
                // such as one removed after the query. Icons are rasterised to 96×96 px bitmaps.
                AppItem(
                    pkg = pkg,
                    name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString(),
                    icon = pm.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap(),
                )
            }.getOrNull()
        }
        .sortedBy { it.name.lowercase() }
}

@Composable
private fun HetGioScreen(state: UiState, onXin: () -> Unit) {
    // Lock screen. The equal-weight spacers around the icon and text share the free height, which
    // centres that block and pushes the buttons to the bottom.
    val ctx = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(nenKhoa).padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f)) // ← đẩy nội dung về giữa theo chiều dọc
        Box(Modifier.size(84.dp).background(Color(0x24FFFFFF), RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            Text("🔒", fontSize = 38.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            if (state.childName.isBlank()) "Hết giờ rồi" else "Hết giờ rồi, ${state.childName} ơi",
            color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(lyDo(state.policy.lockReason), color = Color(0xFFD1FAE5), fontSize = 16.sp, textAlign = TextAlign.Center)
        // Matches the earlier weight(1f) spacer so the free space is split evenly above and below.
        Spacer(Modifier.weight(1f))

        Button(
            onClick = onXin,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = xanhDam),
        ) { Text("💬  Nhắn bố mẹ xin thêm thời gian", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(8.dp))

        // remember(ctx) keeps one lambda instance across recompositions. ACTION_DIAL only opens
        // the dialer with no number, so no call permission is needed.
        val goiBoMe = remember(ctx) {
            { ctx.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        OutlinedButton(
            onClick = goiBoMe,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        ) { Text("📞  Gọi bố mẹ", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(14.dp))

        // Same managed-device notice as home, shown without the refresh tap.
        Text("AiiControl đang bật — bố mẹ quản lý máy này", color = Color(0xCCFFFFFF), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/*
 * Request-more-time screen: lets the child pick extra minutes and a note,
 * sends the request and shows its state until the parents answer.
 */
@Composable
private fun XinScreen(vm: RequestViewModel, onBack: () -> Unit) {
    // Form state is rememberSaveable, so the chosen minutes (default 30) and the note survive
    // rotation. The request outcome lives in the view model.
    val ui by vm.ui.collectAsState()
    var minutes by rememberSaveable { mutableStateOf(30) }
    var note by rememberSaveable { mutableStateOf("") }

    KhungYeuCau("Con muốn thêm bao lâu?", "Bố mẹ sẽ nhận được ngay.", onBack) {
        // Idle and Failed both show the form, so after a failure the child can resend with the
        // same minutes and note.
        when (val u = ui) {
            is RequestUi.Idle, is RequestUi.Failed -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Chip values are minutes: 30, 60 or 120; the selected chip is the one equal
                    // to `minutes`.
                    listOf(30 to "30 phút", 60 to "1 giờ", 120 to "2 giờ").forEach { (m, label) ->
                        FilterChip(
                            selected = minutes == m, onClick = { minutes = m }, label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(labelColor = Color.White, containerColor = Color(0x1FFFFFFF), selectedContainerColor = Color.White, selectedLabelColor = xanhDam),
                        )
                    }
                }
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(200) },
                    singleLine = false, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lời nhắn (tuỳ chọn)") }, colors = mauNhap(),
                )
                // The failure text sits above the send button, which stays available.
                if (u is RequestUi.Failed) Text(u.message, color = Color(0xFFFDE68A), fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                // Sends the currently selected minutes and note; the view model then moves ui
                // through its states.
                NutDac("Gửi cho bố mẹ") { vm.sendMoreTime(minutes, note) }
            }
            is RequestUi.Sending -> Chu("Đang gửi…")
            is RequestUi.Waiting -> {
                Chu("Đang chờ bố mẹ trả lời…")
                Text("Con có thể để máy đó, khi bố mẹ trả lời sẽ hiện ở đây.", color = Color(0xCCFFFFFF), fontSize = 14.sp)
            }
            is RequestUi.Done -> {
                // Only "duoc" and "tu_duyet" count as approved; any other status shows the
                // not-approved text.
                val duoc = u.status == "duoc" || u.status == "tu_duyet"
                Chu(if (duoc) "Bố mẹ đã đồng ý. Con được thêm giờ rồi!" else "Lần này bố mẹ chưa đồng ý.")
                Spacer(Modifier.weight(1f))
                // Going back also calls vm.reset() through onBack from AiiApp.
                NutDac("Về màn hình chính", onBack)
            }
        }
    }
}

// ----------------------------------------------------------------------------
// Spending the points this child has earned: swap them for a time slice
// ----------------------------------------------------------------------------

@Composable
private fun DoiScreen(vm: RequestViewModel, onBack: () -> Unit) {
    // Offers only 30 or 60 minutes, defaulting to 30; there is no note field.
    val ui by vm.ui.collectAsState()
    var minutes by rememberSaveable { mutableStateOf(30) }

    KhungYeuCau("Đổi điểm lấy thời gian", "Con muốn đổi lấy bao lâu?", onBack) {
        // Idle and Failed show the chooser. Sending and Waiting share one progress line, unlike
        // XinScreen, which shows them separately.
        when (val s = ui) {
            is RequestUi.Idle, is RequestUi.Failed -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(30 to "30 phút", 60 to "1 giờ").forEach { (m, label) ->
                        FilterChip(
                            selected = minutes == m,
                            onClick = { minutes = m },
                            label = { Text(label, fontSize = 15.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color(0x1FFFFFFF),
                                labelColor = Color.White,
                                selectedContainerColor = Color.White,
                                selectedLabelColor = xanhDam,
                            ),
                        )
                    }
                }

                if (s is RequestUi.Failed) {
                    Text(s.message, color = Color(0xFFFDE68A), fontSize = 14.sp)
                }

                Spacer(Modifier.weight(1f))
                // Passes only the minutes; any cost in points is applied by the view model or
                // beyond.
                NutDac("Đổi") { vm.exchangePoints(minutes) }
            }

            is RequestUi.Sending, is RequestUi.Waiting -> {
                // Same text for both in-progress states, since an exchange has no separate waiting
                // step here.
                Chu("Đang đổi…")
            }

            is RequestUi.Done -> {
                // Only these statuses mean the exchange went through.
                val done = s.status == "tu_duyet" || s.status == "duoc"
                // A status outside the two above shows the not-exchanged text rather than an
                // error.
                Chu(if (done) "Đổi xong! Con được thêm giờ." else "Chưa đổi được lần này.")
                Spacer(Modifier.weight(1f))
                NutDac("Về màn hình chính", onBack)
            }
        }
    }
}

@Composable
private fun HintInCell(text: String) {
    Text(text, color = Color(0x99FFFFFF), fontSize = 15.sp)
}

/**
 * Shared frame for the request screens: a back link, title, subtitle, then the caller's content.
 * The content gets ColumnScope so it can use weight(1f) spacers to push its button down.
 */
@Composable
private fun KhungYeuCau(
    tieuDe: String,
    phu: String,
    onBack: () -> Unit,
    noiDung: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(nenManHinh).padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The tappable back text calls the same onBack that AiiApp passes, which resets the view
        // model.
        Text("‹ Quay lại", color = Color.White, fontSize = 16.sp,
            modifier = Modifier.clickable(onClick = onBack).padding(vertical = 8.dp))

        Text(tieuDe, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(phu, color = Color(0xFFD1FAE5), fontSize = 16.sp)
        // The content runs inside this Column, so the 14 dp spacing applies between its children
        // too.
        noiDung()
    }
}

@Composable
private fun Chu(s: String) {
    // Large white status line used by both request screens.
    Text(s, color = Color.White, fontSize = 18.sp)
}

@Composable
private fun NutDac(label: String, onClick: () -> Unit) {
    // Full-width, 54 dp white primary button used on the request and pairing screens.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = xanhDam)
    ) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Text field colours for the dark gradient, shared by the note field and both pairing fields.
 */
@Composable
private fun mauNhap(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White, unfocusedBorderColor = Color(0x99FFFFFF),
    cursorColor = Color.White,
    focusedLabelColor = Color.White, unfocusedLabelColor = Color(0xCCFFFFFF)
)

/**
 * Shown while the device is unpaired; pairing success must arrive through AppState for AiiApp to
 * move past this screen.
 */
@Composable
private fun PairScreen(state: UiState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server and code use rememberSaveable, so typed input survives rotation and recreation. The
    // server starts from the stored one.
    var server by rememberSaveable { mutableStateOf(Store.get(ctx).server.orEmpty().ifBlank { "https://server.example" }) }
    var code by rememberSaveable { mutableStateOf("") }
    // busy and msg use plain remember, so after recreation the button is enabled again and any
    // message is cleared.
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
            colors = mauNhap(),
        )
        OutlinedTextField(
            value = code,
            // Keep only digits, at most six.
            onValueChange = { code = it.filter(Char::isDigit).take(6) },
            label = { Text("Mã ghép (6 số)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = mauNhap(),
        )

        // A local failure message takes precedence over state.lastError; the text is shown when
        // either one is set.
        if (msg != null || state.lastError != null) {
            Text(msg ?: state.lastError.orEmpty(), color = Color(0xFFFDE68A), fontSize = 14.sp)
        }

        Spacer(Modifier.weight(1f))
        NutDac(if (busy) "Đang ghép…" else "Ghép máy") {
            // A second tap while a pairing request is running is ignored, so only one request is
            // in flight at a time. Nothing is sent until a server is given and the code has 6 digits.
            if (busy || server.isBlank() || code.length != 6) return@NutDac
            // busy is set before launching, so a repeat tap hits the guard above. Clearing msg
            // hides the last failure while the new attempt runs.
            busy = true; msg = null
            scope.launch {
                // Pairing runs on Dispatchers.IO; execution returns to the composition's
                // dispatcher before busy and msg are written.
                val ok = withContext(Dispatchers.IO) {
                    PairingAgent.pairWithCode(ctx, server.trim(), code.trim())
                }
                busy = false
                // A false result gives one generic message covering a wrong code or no connection.
                msg = if (ok) null else "Mã sai hoặc máy không có kết nối."
            }
        }
        Text(
            DONG_MINH_BACH,
            color = Color(0xCCFFFFFF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
