/*
 * Returns the first emitted policy config's stop-mobile-data-on-captive-network flag, or false
 * when no config is emitted.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import com.pelmerio.mdm.db.AppDatabase

import kotlinx.coroutines.flow.firstOrNull

class ShouldStopMobileDataCheck {
    suspend fun run(): Boolean {
        return AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._stop_mobile_data_on_captive_network ?: false
    }
}
