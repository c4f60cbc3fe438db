package vn.talrevik.aiicontrol.admin

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import android.os.Parcelable
import vn.talrevik.aiicontrol.data.Store

/**
 * QR-provisioning extras: the pairing payload (server origin and pair code)
 * can ride along with the provisioning QR in the admin extras bundle.
 */
object Provisioning {

    data class Extras(val server: String, val pairCode: String)

    /** Returns extras only when both fields are non-empty after trimming. */
    fun parse(server: String?, pairCode: String?): Extras? {
        /**
         * Null and whitespace-only input both end as empty, so "  " is rejected like null.
         */
        val s = server?.trim().orEmpty()
        val c = pairCode?.trim().orEmpty()
        if (s.isEmpty() || c.isEmpty()) return null
        return Extras(s, c)
    }

    fun extrasFrom(intent: Intent): Extras? {
        // A missing bundle, or one that is not a BaseBundle, yields null instead of throwing.
        val bundle = intent.getParcelableExtra<Parcelable>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE) as? BaseBundle
            ?: return null
        return parse(bundle.getString("server"), bundle.getString("pairCode"))
    }

    /** Stashes the extras as pending pairing data. */
    fun savePendingFrom(context: Context, intent: Intent): Boolean {
        // Missing or incomplete extras leave any earlier pending values untouched.
        val e = extrasFrom(intent) ?: return false
        Store.get(context).apply {
            pendingServer = e.server
            pendingCode = e.pairCode
        }
        return true
    }
}
