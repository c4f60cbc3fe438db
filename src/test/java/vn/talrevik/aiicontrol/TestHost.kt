/*
 * Sets up each Robolectric test: start installs the software keystore provider, gives WorkManager
 * a synchronous executor, empties the Store singleton, resets AppState and can make the app device
 * owner. ControlServer runs the Python control-server script as a child process, reads its URL
 * from the first output line and lets a test rewrite the data file it was given.
 */
package vn.talrevik.aiicontrol

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import vn.talrevik.aiicontrol.admin.AdminReceiver
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.stubs.SoftAndroidKeyStore
import vn.talrevik.aiicontrol.ui.AppState
import vn.talrevik.aiicontrol.ui.UiState

/** The host's part for each test: Keystore stand-in, WorkManager, and no state left from an earlier test. */
object TestHost {
    fun start(deviceOwner: Boolean = false): Context {
        SoftAndroidKeyStore.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The previous test's WorkManager database is closed before a new one opens.
        runCatching { WorkManagerTestInitHelper.closeWorkDatabase() }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Sets the private static field instance to null so the next Store access builds a fresh
        // one instead of reusing the last test's; this breaks if that field is renamed.
        Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppState.update { UiState() }
        if (deviceOwner) makeDeviceOwner(ctx)
        return ctx
    }

    fun makeDeviceOwner(ctx: Context) {
        val admin = ComponentName(ctx, AdminReceiver::class.java)
        // A device owner is always an active admin too.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).apply { setDeviceOwner(admin); setActiveAdmin(admin) }
    }
}

/** Waits until the screen shows [text]; the app publishes its state from other threads. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The control-server stand-in from stubs/, on a free loopback port with its own data file. */
class ControlServer : AutoCloseable {
    /**
     * The temp file is deleted at once, so the server is given a unique path with no file behind
     * it.
     */
    val data: File = File.createTempFile("family", ".json").also { it.delete() }
    private val process = ProcessBuilder("python3", "stubs/control_server.py", "--port", "0", "--data", data.path).start()
    /**
     * Blocks until the server prints its first line and takes its fourth space-separated word as
     * the URL, so that line must keep this shape.
     */
    val url: String = process.inputStream.bufferedReader().readLine().split(" ")[3]

    /** The parent's side: changes the data file. */
    fun edit(change: (JSONObject) -> Unit) {
        val o = JSONObject(data.readText()).also(change)
        val tmp = File(data.path + ".edit")
        tmp.writeText(o.toString())
        // Writing to a side file and renaming it over the data replaces it in one step, so a
        // half-written file is never seen at that path.
        tmp.renameTo(data)
    }

    fun child(change: (JSONObject) -> Unit) = edit { change(it.getJSONObject("children").getJSONObject("c1")) }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
