package vn.talrevik.aiicontrol

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.talrevik.aiicontrol.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsUnpairedOnThePairScreen() {
        TestHost.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Ghép máy với bố mẹ").assertExists()
        }
    }
}
