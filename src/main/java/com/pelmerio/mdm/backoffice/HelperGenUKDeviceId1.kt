/*
 * Returns the same stored instance ID as genPKAppId1, throwing if it is absent.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

suspend fun genUKDeviceId1(): String {
    return AppDatabase.appDetailsRepository.getAppDetails().first().instanceID!!
}
