/*
 * Sort orders for app list entries: by display name ignoring case, falling back to the package
 * name when the name is null, or by package name, each with a reversed counterpart.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

/** Selection values are the isReqAccess flags of the selected packages. */
typealias AppData = Boolean

object AppListComparators {
    val byApplicationAscending: Comparator<AppListItemEntry.AppListEntry> =
        compareBy(String.CASE_INSENSITIVE_ORDER) { it.appWithState.app.appName ?: it.appWithState.app.packageName }
    val byApplicationDescending: Comparator<AppListItemEntry.AppListEntry> = byApplicationAscending.reversed()
    /**
     * Package names compare case-sensitively, so "Zeta" sorts before "alpha".
     */
    val byPackageAscending: Comparator<AppListItemEntry.AppListEntry> = compareBy { it.appWithState.app.packageName }
    val byPackageDescending: Comparator<AppListItemEntry.AppListEntry> = byPackageAscending.reversed()
}
