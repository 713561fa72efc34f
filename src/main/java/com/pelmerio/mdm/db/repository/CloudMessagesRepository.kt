/*
 * Gives the alerts list its messages as a Flow of the joined message thread, and markAsRead sets
 * isRead while keeping the expanded flag that the caller passes.
 */
package com.pelmerio.mdm.db.repository

import com.google.firebase.messaging.RemoteMessage
import com.pelmerio.mdm.db.daos.CloudMessagesDao
import com.pelmerio.mdm.db.entities.CloudReceivedMessage
import kotlinx.coroutines.flow.Flow

class CloudMessagesRepository(private val cloudMessagesDao: CloudMessagesDao) {
    fun getMessagesThread(): Flow<List<CloudReceivedMessage>> = cloudMessagesDao.getMessagesThread()
    /** Stores a received message, then keeps only the newest 50. */
    suspend fun insertRemoteMessage(remoteMessage: RemoteMessage) {
        cloudMessagesDao.insertRemoteMessage(remoteMessage)
        // The purge runs in its own transaction after the insert, so if it fails the new message
        // stays stored.
        cloudMessagesDao.purgeExcessMessagesAndStatuses()
    }
    suspend fun markAsRead(id: String, isExpanded: Boolean) = cloudMessagesDao.updateStatus(true, isExpanded, id)
}
