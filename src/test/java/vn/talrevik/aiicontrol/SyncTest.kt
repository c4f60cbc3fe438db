package vn.talrevik.aiicontrol

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import vn.talrevik.aiicontrol.admin.AdminReceiver
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.policy.Policy
import vn.talrevik.aiicontrol.sync.SyncEngine
import vn.talrevik.aiicontrol.sync.SyncWorker
import vn.talrevik.aiicontrol.ui.AppState
import vn.talrevik.aiicontrol.ui.MainActivity
import vn.talrevik.aiicontrol.ui.PairingAgent

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ControlServer()

    @After fun stop() = server.close()

    private fun install(ctx: Context, pkg: String, label: String) {
        val spm = shadowOf(ctx.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        spm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        val main = ComponentName(pkg, "$pkg.Main")
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun paired(deviceOwner: Boolean = true): Context {
        val ctx = TestHost.start(deviceOwner)
        install(ctx, "com.game", "Game")
        install(ctx, "com.school", "School")
        assertTrue(PairingAgent.pairWithCode(ctx, server.url, "123456"))
        return ctx
    }

    private fun suspended(ctx: Context, pkg: String) = ctx.getSystemService(DevicePolicyManager::class.java)!!
        .isPackageSuspended(ComponentName(ctx, AdminReceiver::class.java), pkg)

    private fun startedActivity(ctx: Context) = shadowOf(ctx as Application).nextStartedActivity

    @Test fun syncAppliesThePolicyAndTheHomeScreenShowsIt() {
        val ctx = paired()
        server.child {
            it.put("mode", "hoc").put("learningApps", JSONArray(listOf("com.school")))
                .put("dailyLimitMinutes", 90).put("nextCheckSec", 45)
        }
        assertEquals(45, SyncEngine.syncOnce(ctx))
        assertTrue(suspended(ctx, "com.game"))
        assertFalse(suspended(ctx, "com.school"))
        assertEquals(setOf("com.game"), Store.get(ctx).suspended)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Còn 90 phút").assertExists()
            compose.onNodeWithText("Chế độ: Chỉ app học").assertExists()
            compose.onNodeWithText("Game").assertDoesNotExist()
            compose.onNodeWithText("School").performClick()
            assertEquals("com.school", startedActivity(ctx).component?.packageName)
            // A tap on the status line syncs at once.
            server.child { it.put("dailyLimitMinutes", 70) }
            compose.onNodeWithText("AiiControl đang bật", substring = true).performClick()
            compose.waitForText("Còn 70 phút")
        }
    }

    @Test fun lockedPolicyShowsTheLockScreenAndUnlockingReleasesTheApps() {
        val ctx = paired()
        server.child { it.put("locked", true).put("lockReason", "ngu") }
        SyncEngine.syncOnce(ctx)
        assertTrue(suspended(ctx, "com.game"))
        assertTrue(suspended(ctx, "com.school"))
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Giờ ngủ rồi. Máy mở lại vào buổi sáng.").assertExists()
            compose.onNodeWithText("Gọi bố mẹ", substring = true).performClick()
            assertEquals(Intent.ACTION_DIAL, startedActivity(ctx).action)
            assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

            server.child { it.put("locked", false) }
            SyncEngine.syncOnce(ctx)
            compose.waitForText("Chào Minh")
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        }
        assertFalse(suspended(ctx, "com.game"))
        assertFalse(suspended(ctx, "com.school"))
    }

    @Test fun unknownTokenUnpairs() {
        val ctx = paired(deviceOwner = false)
        server.edit { it.put("devices", JSONObject()) }
        assertEquals(Policy.DEFAULT_CHECK_SEC, SyncEngine.syncOnce(ctx))
        assertFalse(Store.get(ctx).paired)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Ghép máy với bố mẹ").assertExists()
        }
    }

    @Test fun noNetworkShowsTheErrorWithoutThrowing() {
        val ctx = paired(deviceOwner = false)
        server.close()
        assertEquals(Policy.DEFAULT_CHECK_SEC, SyncEngine.syncOnce(ctx))
        assertTrue(Store.get(ctx).paired)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Không kết nối được máy chủ", substring = true).assertExists()
        }
    }

    @Test fun usageIsReportedOnlyWithUsageAccess() {
        val ctx = paired(deviceOwner = false)
        val now = System.currentTimeMillis()
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder().setPackageName("com.game").setFirstTimeStamp(now - 3_000_000)
                .setLastTimeStamp(now).setTotalTimeInForeground(40 * 60_000L).build())
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_IGNORED)
        SyncEngine.syncOnce(ctx)
        assertEquals(120, AppState.state.value.policy.minutesLeft)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Mở cài đặt").performClick()
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, startedActivity(ctx).action)
        }
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        SyncEngine.syncOnce(ctx)
        assertEquals(80, AppState.state.value.policy.minutesLeft)
        assertTrue(AppState.state.value.usageAccess)
    }

    @Test fun periodicWorkIsRegisteredOnceAndSyncs() {
        val ctx = paired(deviceOwner = false)
        val work = WorkManager.getInstance(ctx)
        SyncWorker.scheduleAll(ctx)
        val first = work.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().id
        SyncWorker.scheduleAll(ctx)
        assertEquals(first, work.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().id)

        server.child { it.put("dailyLimitMinutes", 75) }
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(first)
        assertEquals(75, AppState.state.value.policy.minutesLeft)
    }
}
