/*
 * Runs a walled-garden connection test through NetworkManager and emits the result into the view
 * model's isCaptive state flow, where collectors pick it up.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.NetworkManager

class CaptiveNetworkCheck(private val viewModel: DashboardFragmentCaptiveWifiViewModel) {
    suspend fun run() {
        LLog.D(LLog.GetLogCategory(), "[- Captive -] Testing connection...")
        val isCaptive = NetworkManager.isWalledGardenConnection()
        viewModel.isCaptive.emit(isCaptive)
    }
}
