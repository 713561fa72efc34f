package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.firstOrNull

/**
 * Returns the instance identifier from the saved app details, or null if none are stored.
 */
suspend fun instanceId(): String? {
    // firstOrNull also gives null if the flow completes without emitting anything.
    val details = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
    return details?.instanceID
}
