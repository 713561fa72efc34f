/*
 * Reads the installed applications from the package manager, with metadata requested, and emits
 * that list once to the collector.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun AppsManagerViewModel.emitInstalledApps(
    collector: FlowCollector<List<ApplicationInfo>>,
) {
    val packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    collector.emit(packageList)
}
