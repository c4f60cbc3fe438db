package vn.talrevik.aiicontrol.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread
import vn.talrevik.aiicontrol.policy.PolicyApplier
import vn.talrevik.aiicontrol.sync.SyncEngine

/** Device-admin receiver: sets the device owner up once the app is admin / provisioned. */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        PolicyApplier(context).setupDeviceOwner()
    }

    /** After QR provisioning: set up, then pair with the pending server and code off the main thread. */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        PolicyApplier(context).setupDeviceOwner()
        val result = goAsync()
        thread {
            try {
                SyncEngine.syncOnce(context.applicationContext)
            } finally {
                result.finish()
            }
        }
    }
}
