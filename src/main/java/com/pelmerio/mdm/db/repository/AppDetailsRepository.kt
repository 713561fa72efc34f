/*
 * Passes reads and writes to AppDetailsDao unchanged, and getAppDetails emits the details row with
 * the highest id.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.AppDetailsDao
import com.pelmerio.mdm.db.entities.AppDetails
import kotlinx.coroutines.flow.Flow

class AppDetailsRepository(private val appDetailsDao: AppDetailsDao) {
    fun getAppDetails(): Flow<AppDetails> = appDetailsDao.get()
    suspend fun insert(details: AppDetails) = appDetailsDao.insert(details)
}
