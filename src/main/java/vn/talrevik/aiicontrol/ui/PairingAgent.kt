package vn.talrevik.aiicontrol.ui

import android.content.Context
import vn.talrevik.aiicontrol.data.Store
import vn.talrevik.aiicontrol.net.ApiClient
import vn.talrevik.aiicontrol.sync.SyncEngine

/** Pairs this phone with the parents' control server by a pair code. */
object PairingAgent {

    /**
     * Stores server, token, device id and child name, clears the pending QR data, publishes the
     * paired state and fetches the policy at once. False on a wrong code or no network; then
     * nothing is stored.
     */
    fun pairWithCode(ctx: Context, server: String, code: String): Boolean {
        val paired = runCatching { ApiClient(server, null).pair(code) }.getOrNull() ?: return false
        Store.get(ctx).apply {
            this.server = server
            token = paired.token
            deviceId = paired.deviceId
            childName = paired.childName
            pendingServer = null
            pendingCode = null
        }
        AppState.update { it.copy(paired = true, childName = paired.childName, lastError = null) }
        SyncEngine.syncOnce(ctx)
        return true
    }
}
