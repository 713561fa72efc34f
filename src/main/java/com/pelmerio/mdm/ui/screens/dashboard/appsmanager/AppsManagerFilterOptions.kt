package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

/**
 * Filter and ordering options for the apps manager list.
 */
data class AppsManagerFilterOptions(
    val showBgSystemApps: Boolean = false,
    val order: AppsOrder = AppsOrder.APP_NAME,
    val sort: AppsSort = AppsSort.ASCENDING,
    val appsManager: AppsFilter = AppsFilter.BLOCK_ALLOWED,
    val showMenuIcons: Boolean = false,
    val showIncludedWebsites: Boolean = false,
    val showExceptedWebsites: Boolean = false,
    val showIncludedWifi: Boolean = false,
    val showExceptedWifi: Boolean = false
)
