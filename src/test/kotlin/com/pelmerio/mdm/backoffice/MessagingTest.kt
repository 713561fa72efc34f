package com.pelmerio.mdm.backoffice

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** E10: cloud messages and a new token, delivered to the manifest's messaging service as Firebase Messaging does. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    @Test
    fun messagesAndTokenStored() = runBlocking {
        val app = PelmerioApp.instance
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>, event).create().get()
        fun deliver(id: String, vararg data: Pair<String, String>) = service.handleIntent(RemoteMessage.Builder("to").setMessageId(id)
            .setData(mapOf("google.sent_time" to "${id.drop(1).toLong() * 60000}", *data)).build().toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"))
        for (i in 1..50) deliver("m$i", "body" to "no action")
        deliver("m51", "action" to "msg", "body" to "Storm warning")
        val thread = AppDatabase.cloudMessagesRepository.getMessagesThread().first()
        assertEquals(listOf("m51" to false, "m50" to null), thread.take(2).map { it.id to it.isRead })
        assertEquals(50 to "m2", thread.size to thread.last().id)
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
        assertEquals("tok-1", AppDatabase.appDetailsRepository.getAppDetails().first().fireID)
    }
}
