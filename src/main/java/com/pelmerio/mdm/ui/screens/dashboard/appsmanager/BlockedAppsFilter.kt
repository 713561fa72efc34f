/*
 * Turns app states into a sectioned list: apps are narrowed by an optional search term and by an
 * allowed package list, then split into user and system groups. Each group adds a header and its
 * entries, sorted by package or application name in the direction set by filterOptions. The result
 * is HaveData with the items, or NoDataAvailable when nothing matched.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.AppState
import com.pelmerio.mdm.db.entities.AppWithState

import java.util.TreeMap

fun filterBlockedApps(
    searchTerm: String,
    systemApps: List<AppState>,
    allowedApps: List<String>,
    filterOptions: AppsManagerFilterOptions
): GenericDataState {

    // When searchTerm is blank, every system app goes straight to the allowed-list filter.
    var filteredApps = systemApps

    // Filter all apps for search query
    if (searchTerm.isNotBlank()) {
        // Matching ignores case, so "MAP" matches a package containing "maps"; an app with a null
        // appName can match only by package name.
        filteredApps = systemApps.filter { app ->
            app.packageName.contains(searchTerm, true) || (app.appName?.contains(
                searchTerm,
                true
            ) == true)
        }
    }

    // Keep only the apps whose package name is in the given list
    filteredApps = filteredApps.filter { app -> allowedApps.contains(app.packageName) }

    // Group into user apps (key 1) and system apps (key 100); the sorted map puts user apps first
    val groupedApps = TreeMap(
        filteredApps.groupBy { if (it.packageType == PackageType.APP_TYPE_SYSTEM) 100 else 1 }
    )

    val items = arrayListOf<AppListItemEntry>()

    for ((sortOrder, apps) in groupedApps) {
        // The fourth App argument is 0 for system packages and 1 otherwise, matching the group
        // key.
        val entries = apps.map { app ->
            AppListItemEntry.AppListEntry(
                AppWithState(
                    App(
                        app.packageName,
                        app.appName,
                        null,
                        if (app.packageType == PackageType.APP_TYPE_SYSTEM) 0 else 1
                    ),
                    false,
                    false
                ),
                app.appIcon,
                false
            )
        }

        // Any order other than PACKAGE_NAME sorts by application, and any sort other than
        // ASCENDING sorts descending.
        val comparator: Comparator<AppListItemEntry.AppListEntry> = when (filterOptions.order) {
            AppsOrder.PACKAGE_NAME -> when (filterOptions.sort) {
                AppsSort.ASCENDING -> AppListComparators.byPackageAscending
                else -> AppListComparators.byPackageDescending
            }
            else -> when (filterOptions.sort) {
                AppsSort.ASCENDING -> AppListComparators.byApplicationAscending
                else -> AppListComparators.byApplicationDescending
            }
        }

        // Each group gives one Header with its key (1 or 100), followed by its sorted entries.
        items.addAll(listOf(AppListItemEntry.Header(sortOrder)) + entries.sortedWith(comparator))
    }

    // Items is empty only when no app passed both filters, because every group that exists adds a
    // header.
    return if (items.isNotEmpty()) {
        GenericDataState.HaveData(items)
    } else {
        GenericDataState.NoDataAvailable
    }
}
