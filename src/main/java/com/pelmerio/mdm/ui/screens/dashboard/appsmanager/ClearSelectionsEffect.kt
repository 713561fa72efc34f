/*
 * Delegates clearing of app selections to appsViewModel.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

internal suspend fun clearSelectionsEffect() {
    appsViewModel.clearSelections()
}
