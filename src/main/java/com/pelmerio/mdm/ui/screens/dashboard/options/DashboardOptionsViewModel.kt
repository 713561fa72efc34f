/*
 * Builds the dashboard's option groups from the stored policy config and removes the VPN option
 * whenever the VPN-active signal reports true. The result is a hot state that starts as Preparing.
 * optionsEvents is the stream that the extension functions in the other files use to send user
 * messages.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.backoffice.DetectCurrentAppService
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.enums.UIStates
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import org.koin.java.KoinJavaComponent.inject

class DashboardOptionsViewModel : ViewModel() {
    internal val helper: Helper by inject(Helper::class.java)
    /**
     * It has no replay and no buffer, so emit waits for every collector, and a message sent while
     * nothing collects is lost.
     */
    val optionsEvents = MutableSharedFlow<UIStates.Messaging>()

    /**
     * combine waits for a value from each source and then runs again on every new config or VPN
     * change. When isVPNActive is null, it falls back to a single false, so every option stays.
     */
    val availableOptions =
        AppDatabase.policyConfigRepository.getPolicyConfig().toOptionGroups()
            .flowOn(Dispatchers.IO)
            .combine(DetectCurrentAppService.isVPNActive?.asFlow() ?: flow { emit(false) }) { groups, isVpnActive ->
                // Hide the VPN option while a VPN is already active
                groups.map { dashboardGroup: DashboardGroup ->
                    DashboardGroup(dashboardGroup.nameId, dashboardGroup.options.toMutableList().filter { it.action != DashboardOptionAction.VPN }
                        .takeIf { isVpnActive == true } ?: dashboardGroup.options)
                }
            }.flowOn(Dispatchers.Default).toOptionsState().stateIn(viewModelScope, SharingStarted.Eagerly, DashboardOptionsState.Preparing)

}
