/*
 * Pairs a name id with the list of dashboard options it groups.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

data class DashboardGroup(val nameId: Int, val options: List<DashboardOption>)
