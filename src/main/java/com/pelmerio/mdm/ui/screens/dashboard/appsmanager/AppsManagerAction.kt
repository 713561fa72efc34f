/*
 * Sealed set of user actions on the apps manager screen, so a when over them can cover every case
 * without an else branch.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

sealed class AppsManagerAction {
    data class FilterStringChanged(val value: String) : AppsManagerAction()
    data object ShowFilterOptions : AppsManagerAction()
    data class AppSelectionChanged(val entry: AppListItemEntry.AppListEntry, val selected: Boolean) : AppsManagerAction()
    data object RequestEnableSelectedApps : AppsManagerAction()
}
