/*
 * Switches to the IO dispatcher and passes 0x0B and true to updateAppDetails, suspending the
 * caller until it returns.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import com.pelmerio.mdm.db.AppDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DashboardOptionsViewModel.handleConnectToVPN() = withContext(Dispatchers.IO){
    AppDatabaseHelper.updateAppDetails(0x0B, true)
}
