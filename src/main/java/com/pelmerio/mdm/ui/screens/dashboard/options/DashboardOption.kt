/*
 * One dashboard entry: name and icon ids plus the action it triggers.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

data class DashboardOption(val nameId: Int, val iconId: Int, val action: DashboardOptionAction)
