package vn.talrevik.aiicontrol.admin

import android.app.Activity
import android.os.Bundle

/**
 * Admin-policy-compliance step of provisioning: stashes any pairing extras
 * from the provisioning intent, reports success and finishes.
 */
class AdminPolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both provisioning steps stash extras; whichever step receives them saves them.
        Provisioning.savePendingFrom(this, intent)
        // OK is returned whether or not any extras were found.
        setResult(RESULT_OK)
        finish()
    }
}
