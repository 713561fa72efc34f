/*
 * Refreshes the device status access field with the helper's app-running text whenever update
 * runs.
 */
package com.pelmerio.mdm.ui.screens.dashboard

class DashboardFragmentDevInfoAppRunningUpdater (
    private val info: DashboardFragmentDevInfo
){
    suspend fun update() {
        info.binding.deviceStatusLayout.deviceValuesHasAccess.text = info.helper.getAppRunningAsString()
    }
}
