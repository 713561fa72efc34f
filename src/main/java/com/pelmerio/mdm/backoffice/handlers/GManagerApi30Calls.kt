/*
 * Static wrappers for API 30 factory reset protection: building a policy with protection enabled,
 * and clearing the admin's policy by passing null.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName

object GManagerApi30Calls {
    @JvmStatic
    fun newFactoryResetProtectionPolicyBuilder(): FactoryResetProtectionPolicy.Builder {
        return FactoryResetProtectionPolicy.Builder()
    }

    @JvmStatic
    fun enableFactoryResetProtection(builder: FactoryResetProtectionPolicy.Builder): FactoryResetProtectionPolicy.Builder {
        // Returns the same builder so that calls can chain before build().
        return builder.setFactoryResetProtectionEnabled(true)
    }

    @JvmStatic
    fun clearFactoryResetProtectionPolicy(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        devicePolicyManager.setFactoryResetProtectionPolicy(componentName, null)
    }

    @JvmStatic
    fun noOp() {
    }
}
