/*
 * Passes the given AppDetails unchanged to appDetailsRepository.insert and suspends until that
 * call returns.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppDetails

suspend fun refreshBtkInsert(currentAppDetails:AppDetails) {
    AppDatabase.appDetailsRepository.insert(currentAppDetails)
}
