/*
 * Sets the shared selected-tab state to this action's index, mapping any index other than 0 or 1,
 * including negatives, to 2.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.MutableIntState

internal class SelectTabAction(private val selectedTabIdx: MutableIntState, private val tabIndex: Int) : () -> Unit{

    override operator fun invoke() {
        when (tabIndex) {
            0 -> {
                selectedTabIdx.value = 0
            }
            1 -> {
                selectedTabIdx.value = 1
            }
            else -> {
                selectedTabIdx.value = 2
            }
        }
    }

}
