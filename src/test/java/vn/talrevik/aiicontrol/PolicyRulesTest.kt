package vn.talrevik.aiicontrol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.talrevik.aiicontrol.admin.Provisioning
import vn.talrevik.aiicontrol.policy.Policy
import vn.talrevik.aiicontrol.policy.SuspendPlanner

/** The rules that sync, lock and provisioning rest on. */
class PolicyRulesTest {

    @Test fun parseKeepsUnlimitedMinutesAndClampsTheInterval() {
        val p = Policy.parse("""{"mode":" ","minutesLeft":null,"nextCheckSec":5,"allowedApps":["a","","a","b"],"grantEndsAt":"soon"}""")
        assertEquals(Policy.MODE_TU_DO, p.mode)
        assertNull(p.minutesLeft)
        assertEquals(Policy.MIN_CHECK_SEC, p.nextCheckSec)
        assertEquals(setOf("a", "b"), p.allowedApps)
        assertNull(p.grantEndsAtMs)
    }

    @Test fun lockFollowsTheExplicitLockTheModeAndTheMinutesLeft() {
        val p = Policy.EMPTY.copy(minutesLeft = 10)
        assertFalse(Policy.isLockedNow(p, 0, 9 * 60_000L))
        assertTrue(Policy.isLockedNow(p, 0, 10 * 60_000L))
        assertEquals(10, Policy.minutesLeftNow(p, 60_000L, 0))
        assertTrue(Policy.isLockedNow(p.copy(locked = true), 0, 0))
        assertTrue(Policy.isLockedNow(p.copy(mode = Policy.MODE_KHOA), 0, 0))
        assertFalse(Policy.isLockedNow(Policy.EMPTY, 0, Long.MAX_VALUE / 2))
    }

    @Test fun suspendPlanKeepsEssentialAppsAndItself() {
        val launchable = setOf("game", "school", "dialer", "self")
        val essential = setOf("dialer")
        assertEquals(setOf("game", "school"), SuspendPlanner.plan("hoc", true, launchable, setOf("school"), essential, "self"))
        assertEquals(setOf("game"), SuspendPlanner.plan("hoc", false, launchable, setOf("school"), essential, "self"))
        assertEquals(emptySet<String>(), SuspendPlanner.plan("tu_do", false, launchable, emptySet(), essential, "self"))
        assertEquals(setOf("school"), SuspendPlanner.toRelease(setOf("game", "school"), setOf("game")))
    }

    @Test fun provisioningExtrasNeedBothFields() {
        assertEquals(Provisioning.Extras("http://h", "123456"), Provisioning.parse(" http://h ", "123456 "))
        assertNull(Provisioning.parse("http://h", "  "))
        assertNull(Provisioning.parse(null, "123456"))
    }
}
