/*
 * Clears the view model's app selection by posting an empty map.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

fun AppsManagerViewModel.clearSelections() {
    selectedApps.postValue(emptyMap())
}
