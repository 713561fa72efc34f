/*
 * Returns app_mode from the first stored policy config, or from Preferences.defaultPolicyConfig
 * when none is emitted.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.firstOrNull

suspend fun loadAppMode(): String? {
    return (AppDatabase.policyConfigRepository.getPolicyConfig()
        .firstOrNull() ?: Preferences.defaultPolicyConfig).app_mode
}
