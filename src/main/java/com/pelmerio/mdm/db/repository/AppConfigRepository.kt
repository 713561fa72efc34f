/*
 * Passes app config reads and writes straight to AppConfigDao, and the returned Flow re-emits when
 * the stored config changes.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.AppConfigDao
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import kotlinx.coroutines.flow.Flow

class AppConfigRepository(private val appConfigDao: AppConfigDao) {
    fun getAppConfig(): Flow<AppConfigFromRemote> = appConfigDao.getAppConfig()
    suspend fun insertAppConfig(config: AppConfigFromRemote) = appConfigDao.insert(config)
}
