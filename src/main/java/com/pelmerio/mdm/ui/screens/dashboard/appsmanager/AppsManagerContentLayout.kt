/*
 * Renders the app lists from the current values of the passed states and, in the same box on top
 * of them, the enable-request dialog while its flag is set. Dismissing the dialog clears that
 * flag, which removes the dialog on the next recomposition.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun AppsManagerContentLayout(
    pv: androidx.compose.foundation.layout.PaddingValues,
    blockedAppsListState: MutableState<GenericDataState>,
    allowedAppsListState: MutableState<GenericDataState>,
    otherAppsListState: MutableState<GenericDataState>,
    selections: MutableState<Map<String, Boolean>>,
    canRequestAppReview: MutableState<Boolean?>,
    filterText: MutableState<String?>,
    showFAB: androidx.compose.runtime.State<Boolean?>,
    appsManagerActions: MutableState<(AppsManagerAction) -> Unit>,
    shouldShowEnableStateDialog: MutableState<Boolean>,
    enableAppState: MutableState<GenericDataState>,
) {
    Box(modifier = Modifier.padding(pv), contentAlignment = Alignment.TopStart) {
        // Reading each value here subscribes this layout, so a change to any list, selection,
        // filter or action state recomposes it; selections reach the screen only as the map's
        // keys.
        AppsManagerScreenContent(
            blockedAppsListState.value,
            allowedAppsListState.value,
            otherAppsListState.value,
            selections.value.keys.toList(),
            canRequestAppReview.value,
            filterText.value,
            showFAB.value,
            appsManagerActions.value
        )

        if (shouldShowEnableStateDialog.value) {
            // Remembered inside the if, so the same lambda is kept while the dialog stays shown
            // and a new one is made each time it reappears.
            val onDismiss = remember { { shouldShowEnableStateDialog.value = false } }
            RequestEnableDialog(enableAppState.value, null, onDismiss)
        }
    }
}
