package vn.talrevik.aiicontrol.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/**
 * Answers the provisioning-mode request with fully managed device mode,
 * after stashing any pairing extras from the provisioning intent.
 */
class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Provisioning.savePendingFrom(this, intent)
        // Fully managed mode is requested whether or not pairing extras were present.
        val reply = Intent()
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        setResult(RESULT_OK, reply)
        finish()
    }
}
