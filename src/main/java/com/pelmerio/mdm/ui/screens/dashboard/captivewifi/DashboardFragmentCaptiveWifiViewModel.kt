/*
 * Holds captive-Wi-Fi screen state in nullable state flows, where null means nothing has been
 * emitted yet, and starts the network check in viewModelScope, so clearing the view model cancels
 * it.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableStateFlow

import org.koin.core.component.KoinComponent

class DashboardFragmentCaptiveWifiViewModel(application: Application) :
    AndroidViewModel(application), KoinComponent {
    var isLoaded: Boolean = false
    val isCaptive = MutableStateFlow<Boolean?>(null)
    val closeWindow = MutableStateFlow<Boolean?>(null)

    /**
     * Being suspend, this runs in the caller's coroutine rather than in viewModelScope.
     */
    suspend fun handleCaptivePortalRestrictions() = CaptivePortalRestrictionsAction().run()

    fun checkCaptiveNetwork() { viewModelScope.launch { CaptiveNetworkCheck(this@DashboardFragmentCaptiveWifiViewModel).run() } }
}
