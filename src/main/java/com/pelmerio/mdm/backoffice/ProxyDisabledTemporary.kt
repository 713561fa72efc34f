package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Whether global proxy should be disabled temporarily (policy config flag).
 */
suspend fun proxyDisabledTemporary(): Boolean? {
    val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig().first()
    // Uses the default config's flag when the stored config or its flag is null.
    return policyConfig?._global_proxy_off ?: Preferences.defaultPolicyConfig._global_proxy_off
}
