/*
 * Sends the current filter text to the apps view model as a search term in a background coroutine.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun SubmitFilterText(filterText: State<String?>) {
    val viewModel = appsViewModel
    // A null filter sends nothing. The value is read once here, so later edits don't change the
    // search that was launched.
    filterText.value?.let {
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            viewModel.submitSearchTerm(it)
        }
    }
}
