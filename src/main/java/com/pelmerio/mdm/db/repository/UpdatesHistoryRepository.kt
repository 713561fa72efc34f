/*
 * Forwards update-history access to UpdatesHistoryDao: every record as a Flow of lists, the latest
 * record for one type string as a nullable Flow, and a suspending insert.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.UpdatesHistoryDao
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity
import kotlinx.coroutines.flow.Flow

class UpdatesHistoryRepository(private val updatesHistoryDao: UpdatesHistoryDao) {
    fun getAll(): Flow<List<UpdatesHistoryEntity>> = updatesHistoryDao.getAll()
    fun getLatestAppUpdate(type: String): Flow<UpdatesHistoryEntity?> = updatesHistoryDao.getLatest(type)
    suspend fun insertRecord(record: UpdatesHistoryEntity) = updatesHistoryDao.insert(record)
}
