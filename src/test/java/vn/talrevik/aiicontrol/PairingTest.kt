package vn.talrevik.aiicontrol

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import android.os.UserManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.talrevik.aiicontrol.admin.AdminPolicyComplianceActivity
import vn.talrevik.aiicontrol.admin.AdminReceiver
import vn.talrevik.aiicontrol.admin.ProvisioningModeActivity
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.ui.AppState
import vn.talrevik.aiicontrol.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ControlServer()

    @After fun stop() = server.close()

    private fun typeAndPair(code: String) {
        compose.onNodeWithText("Máy chủ").performTextReplacement(server.url)
        compose.onNodeWithText("Mã ghép (6 số)").performTextReplacement(code)
        compose.onNodeWithText("Ghép máy").performClick()
    }

    @Test fun rightCodePairsAndGreetsTheChild() {
        val ctx = TestHost.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            typeAndPair("123456")
            compose.waitForText("Chào Minh")
            compose.onNodeWithText("Còn 120 phút").assertExists()
        }
        val store = Store.get(ctx)
        assertTrue(store.paired)
        assertEquals(server.url, store.server)
        assertEquals("Minh", store.childName)
    }

    @Test fun wrongOrShortCodeLeavesTheDeviceUnpaired() {
        val ctx = TestHost.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Five digits: nothing is sent.
            typeAndPair("12345")
            compose.waitForIdle()
            compose.onNodeWithText("Mã sai hoặc máy không có kết nối.").assertDoesNotExist()
            typeAndPair("999999")
            compose.waitForText("Mã sai hoặc máy không có kết nối.")
            compose.onNodeWithText("Ghép máy với bố mẹ").assertExists()
        }
        assertFalse(Store.get(ctx).paired)
    }

    @Test fun provisioningExtrasPairTheDeviceByThemselves() {
        val ctx = TestHost.start(deviceOwner = true)
        val extras = PersistableBundle().apply {
            putString("server", server.url)
            putString("pairCode", "123456")
        }
        val mode = Robolectric.buildActivity(ProvisioningModeActivity::class.java, Intent()
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        val compliance = Robolectric.buildActivity(AdminPolicyComplianceActivity::class.java, Intent()).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)
        val store = Store.get(ctx)
        assertEquals("123456", store.pendingCode)

        ctx.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .setComponent(ComponentName(ctx, AdminReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(10_000) { AppState.state.value.paired }
        assertEquals("Minh", store.childName)
        assertNull(store.pendingServer)
        assertNull(store.pendingCode)
    }

    /** Sends DEVICE_ADMIN_ENABLED to AdminReceiver, as the system does. */
    private fun enableAdmin(ctx: Context) {
        ctx.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
            .setComponent(ComponentName(ctx, AdminReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun deviceOwnerSetupAppliesItsRestrictionsOnlyAsDeviceOwner() {
        val ctx = TestHost.start()
        enableAdmin(ctx)
        val users = ctx.getSystemService(UserManager::class.java)!!
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))

        TestHost.makeDeviceOwner(ctx)
        enableAdmin(ctx)
        val admin = ComponentName(ctx, AdminReceiver::class.java)
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)!!
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(dpm.isUninstallBlocked(admin, ctx.packageName))
        assertEquals("Máy này do bố mẹ quản lý bằng AiiControl.", dpm.getShortSupportMessage(admin).toString())
    }
}
