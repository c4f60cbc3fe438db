package vn.talrevik.aiicontrol

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.talrevik.aiicontrol.ui.MainActivity
import vn.talrevik.aiicontrol.ui.PairingAgent
import vn.talrevik.aiicontrol.ui.RequestUi
import vn.talrevik.aiicontrol.ui.RequestViewModel

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ControlServer()

    @After fun stop() = server.close()

    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun pairedHome(): ActivityScenario<MainActivity> {
        PairingAgent.pairWithCode(TestHost.start(), server.url, "123456")
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun moreTimeWaitsForTheParentAndIsGranted() {
        pairedHome().use {
            tap("Xin thêm giờ")
            tap("1 giờ")
            tap("Gửi cho bố mẹ")
            compose.waitForText("Đang chờ bố mẹ trả lời…")
            server.edit { it.getJSONObject("requests").getJSONObject("r1").put("status", "duoc") }
            // The screen polls every 5 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            compose.waitForText("Bố mẹ đã đồng ý. Con được thêm giờ rồi!")
            tap("Về màn hình chính")
            compose.waitForText("Còn 180 phút")
            compose.onNodeWithText("Bố mẹ cho thêm giờ").assertExists()
        }
    }

    @Test fun pointsAreSwappedOnlyWhenTheChildHasEnough() {
        server.child { it.put("points", 40) }
        pairedHome().use {
            tap("Đổi điểm thành giờ")
            tap("1 giờ")
            tap("Đổi")
            compose.waitForText("Chưa đổi được lần này.")
            tap("Về màn hình chính")
            tap("Đổi điểm thành giờ")
            tap("Đổi")
            compose.waitForText("Đổi xong! Con được thêm giờ.")
            tap("Về màn hình chính")
            compose.waitForText("Còn 150 phút")
        }
        server.child { assertEquals(10, it.getInt("points")) }
    }

    @Test fun goingBackWhileSendingLeavesTheFormClean() {
        val app = TestHost.start()
        PairingAgent.pairWithCode(app, server.url, "123456")
        val vm = RequestViewModel(app as Application)
        vm.sendMoreTime(30, "")
        vm.reset()
        // The request already on its way still ends on another thread; that end must not show.
        repeat(40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(RequestUi.Idle, vm.ui.value)
    }

    @Test fun anUnpairedDeviceCannotAsk() {
        val vm = RequestViewModel(TestHost.start() as Application)
        vm.sendMoreTime(30, "")
        assertEquals(RequestUi.Failed("Máy chưa được ghép với bố mẹ."), vm.ui.value)
    }
}
