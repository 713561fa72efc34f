/*
 * Forwards inserts, deletes and status updates of Apps rows to AppsDao. All of them are suspend
 * writes, and none of them reads.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.AppsDao
import com.pelmerio.mdm.db.entities.App

class AppsRepository(private val appsDao: AppsDao) {
    suspend fun insert(app: App) = appsDao.insert(app)
    suspend fun deleteByPackageName(packageName: String) = appsDao.deleteByPackageName(packageName)
    suspend fun updateStatus(packageName: String, status: Boolean) = appsDao.updateStatus(packageName, status)
}
