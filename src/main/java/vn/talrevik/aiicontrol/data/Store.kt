/*
 * Keeps the app's pairing credentials, QR-captured pending pairing data, child name,
 * suspended-package set and last received policy in one encrypted preferences file behind a single
 * process-wide Store. Callers obtain it through get, which opens the file once. Each property
 * reads straight from the preferences on every access and writes with apply, so there is no
 * in-memory copy to keep in sync.
 */
package vn.talrevik.aiicontrol.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import vn.talrevik.aiicontrol.policy.Policy

/** Everything sensitive is kept in EncryptedSharedPreferences (AndroidX security-crypto). */
class Store private constructor(private val sp: SharedPreferences) {

    var server: String?
        get() = sp.getString(K_SERVER, null)
        set(v) = sp.edit().putString(K_SERVER, v).apply()

    var token: String?
        get() = sp.getString(K_TOKEN, null)
        set(v) = sp.edit().putString(K_TOKEN, v).apply()

    var deviceId: String?
        get() = sp.getString(K_DEVICE_ID, null)
        set(v) = sp.edit().putString(K_DEVICE_ID, v).apply()

    /**
     * Both token and server must hold a non-whitespace character; a whitespace-only value counts
     * as unpaired.
     */
    val paired: Boolean get() = !token.isNullOrBlank() && !server.isNullOrBlank()

    var childName: String?
        get() = sp.getString(K_CHILD, null)
        set(v) = sp.edit().putString(K_CHILD, v).apply()

    /**
     * Server and pair code captured from the QR-provisioning admin extras,
     * waiting to be turned into a real pairing.
     */
    var pendingServer: String?
        get() = sp.getString(K_PEND_SERVER, null)
        set(v) = sp.edit().putString(K_PEND_SERVER, v).apply()

    var pendingCode: String?
        get() = sp.getString(K_PEND_CODE, null)
        set(v) = sp.edit().putString(K_PEND_CODE, v).apply()

    /** Packages currently suspended by policy. */
    var suspended: Set<String>
        get() = sp.getStringSet(K_SUSPENDED, emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet(K_SUSPENDED, v).apply()

    fun savePolicy(json: String, receivedAtMs: Long) {
        sp.edit().putString(K_POLICY, json).putLong(K_POLICY_AT, receivedAtMs).apply()
    }

    fun lastPolicy(): Pair<Policy, Long>? =
        sp.getString(K_POLICY, null)?.let {
            // Stored JSON that Policy.parse rejects yields null, just like having no policy; a
            // missing timestamp reads as 0.
            runCatching { Pair(Policy.parse(it), sp.getLong(K_POLICY_AT, 0)) }.getOrNull()
        }

    /**
     * Server, child name, pending fields and the suspended set survive this call.
     */
    fun clearPairing() = sp.edit().remove(K_TOKEN).remove(K_DEVICE_ID).remove(K_POLICY).remove(K_POLICY_AT).apply()

    companion object {
        private const val FILE = "aiicontrol_secure"
        private const val K_SERVER = "server"
        private const val K_TOKEN = "token"
        private const val K_DEVICE_ID = "deviceId"
        private const val K_POLICY = "policy"
        private const val K_POLICY_AT = "policyAt"
        private const val K_SUSPENDED = "suspended"
        private const val K_CHILD = "childName"
        private const val K_PEND_SERVER = "pendingServer"
        private const val K_PEND_CODE = "pendingCode"

        // Volatile so the unsynchronized first check in get sees a fully published Store.
        @Volatile private var instance: Store? = null

        fun get(context: Context): Store =
            instance ?: synchronized(this) {
                // The application context is passed so the singleton never retains the caller's
                // Activity.
                instance ?: Store(open(context.applicationContext)).also { instance = it }
            }

        private fun create(ctx: Context): SharedPreferences {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                ctx, FILE, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /** If opening the encrypted storage fails, delete it and recreate it. */
        private fun open(ctx: Context): SharedPreferences =
            try {
                create(ctx)
            } catch (e: Exception) {
                // Deleting the file discards every stored value, so after recovery the device
                // reads as unpaired with no pending data; if create fails again the exception
                // propagates to get.
                ctx.deleteSharedPreferences(FILE)
                create(ctx)
            }
    }
}
