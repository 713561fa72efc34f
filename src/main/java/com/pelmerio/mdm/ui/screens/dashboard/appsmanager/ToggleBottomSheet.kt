/*
 * Flips a scaffold's bottom sheet between expanded and collapsed, suspending until the sheet
 * animation completes.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
suspend fun ToggleBottomSheet(sheetState: BottomSheetScaffoldState) {
    with(sheetState.bottomSheetState){
        // Only the Expanded state collapses; a sheet in any other state is expanded.
        if(currentValue == BottomSheetValue.Expanded) collapse() else expand()
    }
}
