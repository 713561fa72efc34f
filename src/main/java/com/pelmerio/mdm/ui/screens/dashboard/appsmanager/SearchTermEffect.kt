/*
 * Submits the current search text to appsViewModel, doing nothing when the text is null.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.MutableState

internal suspend fun searchTermEffect(filterText: MutableState<String?>) {
    val currentFilterText = filterText.value ?: return
    appsViewModel.submitSearchTerm(currentFilterText)
}
