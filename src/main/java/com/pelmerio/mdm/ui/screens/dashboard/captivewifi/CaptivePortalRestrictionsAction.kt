/*
 * Adjusts device restrictions for a captive network: mobile data is disabled only when the stored
 * policy asks for it, then the proxy state is set to disabled and the global proxy preference is
 * cleared.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction

import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaptivePortalRestrictionsAction {
    suspend fun run() {
        // The policy lookup runs on the IO dispatcher.
        val shouldStopMobileData = withContext(Dispatchers.IO) { ShouldStopMobileDataCheck().run() }
        if (shouldStopMobileData) {
            LLog.D(LLog.GetLogCategory(), "[MDS] Disable Mobile Data on captive network ...")
            PelmerioApp.instance.restrictionsManager
                    ?.helper
                    ?.setMobileDataRestricted(Restriction.DISABLED)
        }
        // If the restrictions manager or its helper is null, this call is skipped, yet the
        // preference below is still written as false.
        PelmerioApp.instance.restrictionsManager
                ?.helper
                ?.setProxyState(Restriction.DISABLED, false, 0)
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", false)
    }
}
