/*
 * Shows the filter sheet for the current options; picking new options stores them in the shared
 * state, then collapses the sheet.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AppsManagerSheetContent(
    sheetState: BottomSheetScaffoldState,
    filterOptions: MutableState<AppsManagerFilterOptions>,
    scope: CoroutineScope,
) {
    val filterOptionsState = filterOptions.value
    AppsManagerFilterBottomSheet(filterOptionsState) { newOptions ->
        filterOptions.value = newOptions
        // Collapsing suspends, so it is launched in the caller's scope instead of running inside
        // the callback.
        scope.launch { sheetState.bottomSheetState.collapse() }
    }
}
