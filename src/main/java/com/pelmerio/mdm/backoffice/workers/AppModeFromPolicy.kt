/*
 * Reads the app mode from the first emitted stored policy config, or from the default config when
 * none is stored.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun appModeFromPolicy(): String {
    val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()

    // If the chosen config has a null app_mode, "uninstall" is returned.
    val newAppMode: String = (policyConfig
        ?: Preferences.defaultPolicyConfig).app_mode ?: "uninstall"
    return newAppMode
}
