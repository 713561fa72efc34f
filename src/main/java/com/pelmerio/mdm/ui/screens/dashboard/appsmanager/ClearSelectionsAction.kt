/*
 * Clears the apps view model's selections in a coroutine on the default dispatcher, so the caller
 * returns without waiting.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ClearSelectionsAction() {
    val viewModel = appsViewModel
    viewModel.viewModelScope.launch(Dispatchers.Default) {
        viewModel.clearSelections()
    }
}
