/*
 * Hosts the app's screen and keeps device policy current. On creation it restores sync state,
 * schedules background sync work, and runs a repeating sync loop while the activity is started.
 * The Compose content reads AppState, decides whether the device should be locked, and enters or
 * leaves lock-task mode to match. A manual sync action is passed down to the UI.
 */
package vn.talrevik.aiicontrol.ui

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.talrevik.aiicontrol.policy.Policy
import vn.talrevik.aiicontrol.sync.SyncEngine
import vn.talrevik.aiicontrol.sync.SyncWorker

class MainActivity : ComponentActivity() {

    /** Đưa app vào/ra khỏi lock-task (kiosk) theo trạng thái khóa. Chỉ bắt đầu khi gói được phép lock-task. */
    fun updateLockTask(lock: Boolean) {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Any mode other than NONE counts as being in lock task, so leaving is attempted from
        // either locked or pinned mode.
        val inLockTask = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        // Exceptions from starting or stopping lock task are discarded, so a failed switch does
        // not crash the activity.
        runCatching {
            if (lock && !inLockTask) {
                val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isLockTaskPermitted(packageName)) startLockTask()
            } else if (!lock && inLockTask) {
                stopLockTask()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncEngine.restore(this)
        SyncWorker.scheduleAll(this)

        // Vòng sync khi Activity ở trạng thái STARTED. Khoảng lặp (giây) = giá trị syncOnce trả về,
        // 30 giây nếu sync lỗi.
        lifecycleScope.launch {
            // The loop is cancelled when the activity drops below STARTED and relaunched on
            // return, so a sync runs right after each return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val next = withContext(Dispatchers.IO) {
                        runCatching { SyncEngine.syncOnce(applicationContext) }
                            .getOrDefault(Policy.DEFAULT_CHECK_SEC)
                    }
                    // The returned value is in seconds, so 60 becomes a 60000 ms wait.
                    delay(next * 1000L)
                }
            }
        }
        setContent {
            AiiTheme {
                val state by AppState.state.collectAsState()
                // The policy only counts as locked on a paired device: an active lock with paired
                // false gives false.
                val locked = Policy.isLockedNow(state.policy, state.receivedAtMs, System.currentTimeMillis()) && state.paired
                // The effect reruns only when locked or the device-owner flag changes, and it
                // enters lock task only when both are true.
                LaunchedEffect(locked, state.isDeviceOwner) { updateLockTask(locked && state.isDeviceOwner) }
                val onSync: () -> Unit = remember(this) { { lifecycleScope.launch(Dispatchers.IO) { SyncEngine.syncOnce(applicationContext) } } }
                AiiApp(onSyncNow = onSync)
            }
        }
    }
}
