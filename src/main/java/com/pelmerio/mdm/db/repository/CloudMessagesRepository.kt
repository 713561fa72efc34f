package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.CloudMessagesDao
import com.pelmerio.mdm.db.entities.CloudReceivedMessage
import kotlinx.coroutines.flow.Flow

class CloudMessagesRepository(private val cloudMessagesDao: CloudMessagesDao) {
    fun getMessagesThread(): Flow<List<CloudReceivedMessage>> = cloudMessagesDao.getMessagesThread()
    suspend fun markAsRead(id: String, isExpanded: Boolean) = cloudMessagesDao.updateStatus(true, isExpanded, id)
}
