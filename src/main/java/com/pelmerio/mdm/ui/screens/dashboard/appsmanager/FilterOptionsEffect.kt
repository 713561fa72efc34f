/*
 * Reads the filter options once at call time and passes them to appsViewModel.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.MutableState

internal suspend fun filterOptionsEffect(filterOptions: MutableState<AppsManagerFilterOptions>) {
    val filterOptionsState = filterOptions.value
    appsViewModel.handleChangeOptions(filterOptionsState)
}
