/*
 * Options screen state, which is Preparing until the option groups exist and then Loaded carrying
 * them.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

sealed class DashboardOptionsState {
    data object Preparing : DashboardOptionsState()
    data class Loaded(val optionGroups: List<DashboardGroup>) : DashboardOptionsState()
}
