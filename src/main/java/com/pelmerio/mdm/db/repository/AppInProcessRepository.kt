/*
 * Forwards each in-process entry call to AppInProcessDao unchanged. Its reads are suspend one-shot
 * queries rather than Flows, so callers get a snapshot and see no later changes.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.AppInProcessDao
import com.pelmerio.mdm.db.entities.AppInProcess

class AppInProcessRepository(private val appInProcessDao: AppInProcessDao) {
    suspend fun getPackageInProcess(packageName: String): AppInProcess? = appInProcessDao.getPackageInProcess(packageName)
    suspend fun inProcessApps(): List<AppInProcess> = appInProcessDao.inProcessApps()
    suspend fun removeAppInProcessEntryByPackageName(packageName: String) = appInProcessDao.removeAppInProcessEntryByPackageName(packageName)
    suspend fun insertAppInProcessEntry(app: AppInProcess) = appInProcessDao.insertAppInProcessEntry(app)
}
