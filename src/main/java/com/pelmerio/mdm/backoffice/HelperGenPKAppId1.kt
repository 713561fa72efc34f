/*
 * Returns the stored instance ID, throwing if the flow is empty or the ID is null.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

suspend fun genPKAppId1(): String {
    return AppDatabase.appDetailsRepository.getAppDetails().first().instanceID!!
}
