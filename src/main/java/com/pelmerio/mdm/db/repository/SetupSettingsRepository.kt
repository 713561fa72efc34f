/*
 * Forwards to SetupSettingsDao. get() becomes a Flow whose value may be null, and insert suspends
 * while the DAO stores the given settings.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.SetupSettingsDao
import com.pelmerio.mdm.db.entities.SetupSettings
import kotlinx.coroutines.flow.Flow

class SetupSettingsRepository(private val setupSettingsDao: SetupSettingsDao) {
    fun getSetupSettings(): Flow<SetupSettings?> = setupSettingsDao.get()
    suspend fun insert(settings: SetupSettings) = setupSettingsDao.insert(settings)
}
