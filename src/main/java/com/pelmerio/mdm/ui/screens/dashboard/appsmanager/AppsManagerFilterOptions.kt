package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

/**
 * Filter and ordering options for the apps manager list.
 */
data class AppsManagerFilterOptions(
    val showBgSystemApps: Boolean = false,
    val order: AppsOrder = AppsOrder.APP_NAME,
    val sort: AppsSort = AppsSort.ASCENDING
)
