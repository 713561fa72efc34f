/*
 * Builds a list of the device's hidden applications and emits it once to a flow collector; its
 * type matches the block taken by the kotlinx `flow {}` builder. It reads the component from
 * manager.dPC and lists installed packages through the app-wide PackageManager. It keeps those
 * that manager.dPM reports hidden for that component and maps each to an AppState with type, label
 * and icon. With no dPC, the collector receives an empty list.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.db.entities.AppState
import kotlinx.coroutines.flow.FlowCollector

class AllDisabledAppsLambda(
    private val manager: GManager,
) : suspend (FlowCollector<List<AppState>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<AppState>>) {
            // Get all installed packages, including uninstalled ones
            val dpc = manager.dPC
            // If dPM is null, the filter's `== true` test fails for every app, so the emitted list
            // is empty in that case as well.
            val mAppList = if (dpc != null) {
                val pm = PelmerioApp.instance.applicationContext.packageManager

                // From API 24 (N), MATCH_UNINSTALLED_PACKAGES replaces the deprecated
                // GET_UNINSTALLED_PACKAGES flag; older devices take the else branch.
                val mAllApps = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pm.getInstalledApplications(
                        PackageManager.MATCH_UNINSTALLED_PACKAGES or
                                PackageManager.GET_META_DATA
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstalledApplications(
                        PackageManager.GET_UNINSTALLED_PACKAGES or
                                PackageManager.GET_META_DATA
                    )
                })

                // Only include apps that are hidden
                mAllApps
                    .filter { app ->
                        manager.dPM?.isApplicationHidden(dpc, app.packageName) == true
                    }
                    .map { app ->
                        AppState(
                            packageName = app.packageName,
                            packageType = if (app.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                                // flags is a bitmask, so an app whose flags include the
                                // FLAG_SYSTEM bit, such as a preinstalled package, gets the system
                                // type, and every other app gets the user type.
                                PackageType.APP_TYPE_SYSTEM
                            } else {
                                PackageType.APP_TYPE_USER
                            },
                            appName = try {
                                // Label lookup can fail, so the package name is used instead and
                                // each entry still has a display name.
                                pm.getApplicationLabel(app).toString()
                            } catch (e: Exception) {
                                app.packageName
                            },
                            appIcon = try {
                                pm.getApplicationIcon(app)
                            } catch (e: Exception) {
                                // A failed icon lookup leaves appIcon null rather than dropping
                                // the app from the list.
                                null
                            }
                        )
                    }
            } else {
                emptyList()
            }

            collector.emit(mAppList)

    }
}
