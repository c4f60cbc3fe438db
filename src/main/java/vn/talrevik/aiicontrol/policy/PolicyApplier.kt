package vn.talrevik.aiicontrol.policy

import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.UserManager

import vn.talrevik.aiicontrol.BuildConfig
import vn.talrevik.aiicontrol.admin.AdminReceiver
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.ui.MainActivity

/**
 * Áp chính sách tới máy bằng đặc quyền Device Owner. Khi ứng dụng không phải Device Owner
 * thì không áp gì; lỗi của từng lời gọi đều bị bỏ qua (runCatching) chứ không crash.
 */
class PolicyApplier(private val context: Context) {

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(context, AdminReceiver::class.java)
    private val pm: PackageManager = context.packageManager
    private val self: String = context.packageName
    private val store = Store.get(context)

    /** Ứng dụng có đang là Device Owner của thiết bị này không. */
    val isDeviceOwner: Boolean get() = dpm.isDeviceOwnerApp(self)

    /** Thiết lập một lần sau khi được set làm Device Owner: cấm gỡ, chặn Safe Mode/factory reset/log dev. */
    fun setupDeviceOwner() {
        if (!isDeviceOwner) return
        runCatching { dpm.setOrganizationName(admin, "Gia đình bạn — AiiControl") }
        runCatching { dpm.setShortSupportMessage(admin, "Máy này do bố mẹ quản lý bằng AiiControl.") }
        applyRestrictions()
        // Không cho gỡ app.
        runCatching { dpm.setUninstallBlocked(admin, self, true) }
        // Cho app tự đọc dữ liệu sử dụng: cấp quyền
        // usage-stats không cần bật thủ công trong Cài đặt.
        runCatching {
            dpm.setPermissionGrantState(admin, self, android.Manifest.permission.PACKAGE_USAGE_STATS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }
        // Làm AiiControl thành launcher mặc định.
        runCatching {
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, filter, ComponentName(context, MainActivity::class.java))
        }
    }

    private fun applyRestrictions() {
        val restrictions = mutableListOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_SAFE_BOOT,
        )
        // Bản phát hành (RELEASE): chặn luôn cả tuỳ chọn Nhà phát triển.
        if (!BuildConfig.DEBUG) restrictions.add(UserManager.DISALLOW_DEBUGGING_FEATURES)
        // Each restriction has its own runCatching, so one failure does not skip the rest.
        restrictions.forEach { runCatching { dpm.addUserRestriction(admin, it) } }
    }

    /** Các package có icon chạy được (đúng những thứ người dùng thấy trên lưới app). */
    fun launchablePackages(): Set<String> {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        return pm.queryIntentActivities(query, 0)
            .map { it.activityInfo.packageName }.toSet()
    }

    /**
     * Các package phải luôn được giữ: mọi dialer + phone/telecom/khẩn cấp + system UI.
     */
    fun essentialPackages(): Set<String> {
        // Mọi dialer (không chỉ mặc định) đều được giữ.
        val dialer = pm.queryIntentActivities(Intent(Intent.ACTION_DIAL), 0)
            .map { it.activityInfo.packageName }
        val fixed = setOf(
            "com.android.systemui",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.emergency",
            // Dialer phổ biến.
            "com.android.dialer",
            "com.google.android.dialer",
        )
        // The dialer query may repeat fixed names; toSet keeps each package once.
        return (dialer + fixed).toSet()
    }

    private fun dialerPackages(): List<String> =
        pm.queryIntentActivities(Intent(Intent.ACTION_DIAL), 0).map { it.activityInfo.packageName }

    /**
     * Áp một chính sách: suspend theo kế hoạch, lock-task khi khoá. Trả về các package
     * đã bị suspend thành công. Bỏ qua nếu không phải Device Owner.
     */
    fun apply(policy: Policy, locked: Boolean): Set<String> {
        if (!isDeviceOwner) return emptySet()
        // Restrictions are re-added on every apply, not only during setupDeviceOwner.
        applyRestrictions()
        val launchable = launchablePackages()
        val essential = essentialPackages()
        val plan = SuspendPlanner.plan(
            policy.mode, locked,
            launchable, policy.allowedApps, essential, self
        )
        // Bỏ phong toả app không còn trong kế hoạch so với lần trước.
        val toRelease = SuspendPlanner.toRelease(store.suspended, plan)
        // Release runs before the new suspend. Because toRelease holds only packages outside the
        // plan, this order never undoes a suspension from the new plan.
        if (toRelease.isNotEmpty()) {
            runCatching { dpm.setPackagesSuspended(admin, toRelease.toTypedArray(), false) }
        }
        // Áp phong toả mới. setPackagesSuspended trả về các package KHÔNG áp được.
        val failed = if (plan.isNotEmpty())
            // setPackagesSuspended returns the packages it could not suspend. If the call throws,
            // the fallback is empty, so the whole plan is recorded as suspended.
            runCatching { dpm.setPackagesSuspended(admin, plan.toTypedArray(), true).toSet() }.getOrDefault(emptySet())
        else emptySet()
        // For example, plan {a,b,c} with failed {b} gives suspended {a,c}.
        val suspended = plan - failed
        // The next apply reads this to release packages that have left the plan. Failed packages
        // are not stored, so they are never released from here.
        store.suspended = suspended

        if (locked) {
            runCatching {
                // In lock task only this app and every dialer may run, so calls stay possible
                // while locked.
                dpm.setLockTaskPackages(admin, (listOf(self) + dialerPackages()).toTypedArray())
                // A value of 0 turns off every lock-task feature flag.
                dpm.setLockTaskFeatures(admin, 0)
            }
            // Khởi chạy MainActivity ở chế độ lock task.
            runCatching {
                val opts = ActivityOptions.makeBasic().setLockTaskEnabled(true)
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    opts.toBundle()
                )
            }
        } else {
            // An empty allowlist means no package may enter lock task while unlocked.
            runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
        }
        return suspended
    }
}
