/*
 * Suspends through the sheet's expand or collapse animation, so callers must run it in a
 * coroutine.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.BottomSheetValue

// Toggles the filter sheet between its expanded and collapsed states
internal suspend fun appsManagerSheetActions(sheetState: BottomSheetScaffoldState) {
    with(sheetState.bottomSheetState) {
        // Both BottomSheetValue states are handled, so no state is left unmatched.
        when (currentValue) {
            BottomSheetValue.Collapsed -> {
                this.expand()
            }

            BottomSheetValue.Expanded -> {
                this.collapse()
            }
        }
    }
}
