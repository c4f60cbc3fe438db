package vn.talrevik.aiicontrol

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PersistableBundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import vn.talrevik.aiicontrol.admin.AdminPolicyComplianceActivity
import vn.talrevik.aiicontrol.admin.AdminReceiver
import vn.talrevik.aiicontrol.admin.ProvisioningModeActivity
import vn.talrevik.aiicontrol.stubs.SoftAndroidKeyStore
import vn.talrevik.aiicontrol.ui.MainActivity

/**
 * The app's start here, where Robolectric is the phone (not a test; the README runs it):
 * installs the Keystore stand-in, starts WorkManager's declared provider, optionally plays QR
 * provisioning, launches MainActivity as the HOME intent and lets it run, printing the texts the
 * screen shows whenever they change; at the end it saves target/screen.png where graphics allow.
 *
 * -Daii.server=URL -Daii.code=CODE  pair: typed on the pair screen, or with -Daii.provision=true
 *                                   carried in the provisioning extras (the app becomes device owner)
 * -Daii.tap="Text|Text"             texts the child taps, in order, once each is on screen
 * -Daii.seconds=N                   how long the app runs (default 20)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        SoftAndroidKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val app = ApplicationProvider.getApplicationContext<Context>()
        val server = System.getProperty("aii.server")
        val code = System.getProperty("aii.code")
        val provision = System.getProperty("aii.provision") == "true" && server != null && code != null
        if (provision) provision(app, server!!, code!!)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(home).use { scenario ->
            if (!provision && server != null && code != null) {
                compose.onNodeWithText("Máy chủ").performTextReplacement(server)
                compose.onNodeWithText("Mã ghép (6 số)").performTextReplacement(code)
                compose.onNodeWithText("Ghép máy").performClick()
            }
            val taps = ArrayDeque(System.getProperty("aii.tap").orEmpty().split('|').filter { it.isNotBlank() })
            val end = System.currentTimeMillis() + 1000L * (System.getProperty("aii.seconds")?.toInt() ?: 20)
            var shown = emptyList<String>()
            while (System.currentTimeMillis() < end) {
                // The phone's clocks (main looper, Compose frames) run with the wall clock, so
                // the sync loop's waits and the screen's countdowns pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                compose.mainClock.advanceTimeBy(1000)
                val texts = screenTexts()
                if (texts != shown) {
                    println("---- screen ----\n" + texts.joinToString("\n"))
                    shown = texts
                }
                val tap = taps.firstOrNull()
                if (tap != null && compose.onAllNodesWithText(tap).fetchSemanticsNodes().isNotEmpty()) {
                    println("---- tap: $tap")
                    compose.onAllNodesWithText(tap)[0].performClick()
                    taps.removeFirst()
                }
                Thread.sleep(500)
            }
            compose.waitForIdle()
            scenario.onActivity(::screenshot)
        }
    }

    private fun provision(app: Context, server: String, code: String) {
        val admin = ComponentName(app, AdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).apply { setDeviceOwner(admin); setActiveAdmin(admin) }
        val extras = PersistableBundle().apply {
            putString("server", server)
            putString("pairCode", code)
        }
        for ((action, step) in listOf(
            DevicePolicyManager.ACTION_GET_PROVISIONING_MODE to ProvisioningModeActivity::class.java,
            DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE to AdminPolicyComplianceActivity::class.java,
        )) {
            val activity = Robolectric.buildActivity(step, Intent(action)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
            println("provisioning: ${step.simpleName} answered ${shadowOf(activity).resultCode}")
        }
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun screenshot(activity: MainActivity) {
        runCatching {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screen.png")
        }.onFailure { println("no screenshot here: $it") }
    }
}
