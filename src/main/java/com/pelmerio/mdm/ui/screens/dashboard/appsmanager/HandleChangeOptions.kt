/*
 * Hands new filter options to selectedOptions through postValue.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

internal fun AppsManagerViewModel.postChangedOptions(newOptions: AppsManagerFilterOptions) {
    selectedOptions.postValue(newOptions)
}
