/*
 * Takes the package names the application policy reports for state false and matches them against
 * the installed apps, including apps uninstalled with their data kept. It turns each match into an
 * AppState with its type, label and icon. It then emits one list to the collector. An empty policy
 * list, or any failure while building entries, emits an empty list instead.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.db.entities.AppState
import kotlinx.coroutines.flow.FlowCollector
import com.pelmerio.mdm.PelmerioApp

internal suspend fun KManager.getAllDisabledApps(collector: FlowCollector<List<AppState>>) {
    val packageNames = knox.applicationPolicy.getApplicationStateList(false).toList()
    val packageManager = PelmerioApp.instance.applicationContext.packageManager
    // MATCH_UNINSTALLED_PACKAGES replaced GET_UNINSTALLED_PACKAGES from API 24 (N); both flags
    // keep apps whose data remains after uninstall.
    @Suppress("DEPRECATION")
    val installedApps =
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.N) {
            packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA or
                        PackageManager.MATCH_UNINSTALLED_PACKAGES
            )
        } else {
            packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA or
                        PackageManager.GET_UNINSTALLED_PACKAGES
            )
        }

    val apps = if(packageNames.isNotEmpty()) {
        try {
            // contains scans the list each time, so the cost grows as installed apps times listed
            // names.
            installedApps.filter { packageNames.contains(it.packageName) }.map {
                AppState(
                    it.packageName,
                    if (it.flags and ApplicationInfo.FLAG_SYSTEM != 0) PackageType
                        .APP_TYPE_SYSTEM else PackageType.APP_TYPE_USER,
                    packageManager.getApplicationLabel(it).toString(),
                    packageManager.getApplicationIcon(it.packageName),
                )
            }
        }
        catch (exception: Exception){
            // One failing label or icon lookup drops the whole list, not just that app.
            LLog.E(LLog.GetLogCategory(), "Could not get app install state")
            listOf<AppState>()
        }
    } else {
        listOf()
    }
    collector.emit(apps)
}
