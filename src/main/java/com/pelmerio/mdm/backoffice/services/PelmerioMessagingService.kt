package com.pelmerio.mdm.backoffice.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelmerio.mdm.backoffice.updateFirebaseId
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.runBlocking

/**
 * Firebase Messaging's entry point: a cloud message is stored for the alerts list, a new token in the app details.
 * Both run on the service's own worker thread, so they are stored before it returns.
 */
class PelmerioMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) = runBlocking {
        AppDatabase.cloudMessagesRepository.insertRemoteMessage(message)
    }

    override fun onNewToken(token: String) = runBlocking {
        updateFirebaseId(token)
    }
}
