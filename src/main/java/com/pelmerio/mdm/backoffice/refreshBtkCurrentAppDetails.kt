/*
 * Suspends until the appDetailsRepository getAppDetails flow emits, then returns that first
 * AppDetails and stops collecting.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppDetails

import kotlinx.coroutines.flow.first

suspend fun refreshBtkCurrentAppDetails() : AppDetails {
    val currentAppDetails = AppDatabase.appDetailsRepository.getAppDetails().first()
    return currentAppDetails
}
