/*
 * Builds the grouped "other apps" list from the installed packages and the current filter options.
 * Packages are narrowed by a case-insensitive query, the ignored set, and the pending and update
 * lists. Unless background system apps are shown, they are also narrowed to those with a launch
 * intent. The remaining apps are split into non-system and system sections, each led by a Header
 * and sorted by package name or label in the chosen direction.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.pm.ApplicationInfo
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.AppWithState

internal fun AppsManagerViewModel.combineOtherApps(
    query: CharSequence,
    installedApps: List<ApplicationInfo>,
    pendingAppsToEnable: List<String>,
    appsUpdates: List<String>,
    selectedOptions: AppsManagerFilterOptions
): GenericDataState {
    // A blank query keeps every app; otherwise "MAPS" matches com.example.maps, because the match
    // ignores case.
    var completeList = installedApps.takeIf { query.isBlank() } ?: installedApps
        .filter { app ->
            app.packageName.contains(query, true)
        }
    completeList = completeList.filter { appInfo ->
        appInfo.packageName !in AppsManagerViewModel.IGNORED_APPS
    }
    // Apps waiting to be enabled or listed in appsUpdates are left out of this list.
    completeList = completeList.filter { appInfo ->
        appInfo.packageName !in pendingAppsToEnable
                && appInfo.packageName !in appsUpdates
    }
    // Without a launch intent an app has no launcher entry, so such apps are hidden unless the
    // option is set.
    if (!selectedOptions.showBgSystemApps) {
        completeList = completeList.filter { appInfo ->
            pm.getLaunchIntentForPackage(appInfo.packageName) != null
        }
    }
    // Non-system apps get key 1 and system apps get key 100. toSortedMap orders keys ascending, so
    // the non-system section comes first.
    val sortByPriority = completeList.groupBy { item ->
        when (item.flags and ApplicationInfo.FLAG_SYSTEM) {
            0 -> 1
            else -> 100
        }
    }.toSortedMap()
    val resultList = mutableListOf<AppListItemEntry>()
    sortByPriority.entries.forEach { item ->
        resultList.addAll(
            listOf(AppListItemEntry.Header(item.key)).plus(
                item.value.map { appInfo ->
                    AppListItemEntry.AppListEntry(
                        AppWithState(
                            App(
                                appInfo.packageName,
                                pm.getApplicationLabel(appInfo).toString(),
                                try {
                                    // A lookup failure leaves the version null instead of aborting
                                    // the whole list.
                                    pm.getPackageInfo(appInfo.packageName, 0).versionName
                                } catch (e: Exception) {
                                    null
                                },
                                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) 1 else 0
                            ),
                            true,
                            appsAlreadyRequestedForReview.value.contains(appInfo.packageName)
                        ),
                        icon = pm.getApplicationIcon(appInfo.packageName),
                        isInMetaApps = pendingAppsToEnable.contains(appInfo.packageName)
                    )
                }.let { entries ->
                    // Sort each group by the selected order and direction
                    if (selectedOptions.order == AppsOrder.PACKAGE_NAME) {
                        if (selectedOptions.sort == AppsSort.ASCENDING) {
                            entries.sortedBy { entry -> entry.appWithState.app.packageName }
                        } else {
                            entries.sortedByDescending { entry -> entry.appWithState.app.packageName }
                        }
                    } else {
                        // Any order other than PACKAGE_NAME sorts by the label taken from
                        // getApplicationLabel.
                        if (selectedOptions.sort == AppsSort.ASCENDING) {
                            entries.sortedBy { entry -> entry.appWithState.app.appName }
                        } else {
                            entries.sortedByDescending { entry -> entry.appWithState.app.appName }
                        }
                    }
                }
            )
        )
    }
    // This is empty only when no app survived the filters, since every group adds a header and at
    // least one entry.
    return if (resultList.isEmpty()) {
        GenericDataState.NoDataAvailable
    } else {
        GenericDataState.HaveData(resultList)
    }
}
