package com.pelmerio.mdm.db.daos

import android.os.CancellationSignal

import androidx.appcompat.widget.TooltipPopup
import androidx.room.RoomSQLiteQuery
import androidx.tracing.Trace

import com.google.firebase.messaging.RemoteMessage
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.handlers.IRestrictions
import com.pelmerio.mdm.db.AppDatabase_Impl
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.MessageData
import com.pelmerio.mdm.db.entities.ReceivedMessageStatus

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import java.util.UUID

import retrofit2.Retrofit

object AppsDao_CC {
    /**
     * Bit 1 set turns the disk-cache read off; flags 3 gives false here, flags 2 gives true.
     */
    fun _shouldReadFromDiskCache(flags: Int): Boolean = (flags).and(1) == 0

    /**
     * Bit 2 set turns the disk-cache write off.
     */
    fun _shouldWriteToDiskCache(flags: Int): Boolean = (flags).and(2) == 0

    /**
     * Bit 4 set marks offline-only; flags 5 gives true, flags 3 gives false.
     */
    fun _isOfflineOnly(flags: Int): Boolean = (flags).and(4) != 0

    suspend fun Retrofit.Builder.insertAll(entities: List<App>) {
        // An empty list returns before any database call is made.
        if (entities.isEmpty()) return
        entities.forEach {
            // Each entity gets its own execute call rather than one batch call.
            Trace.execute(callFactory as AppDatabase_Impl, `AppsDao_Impl$4`(this, 0, it))
        }
    }

    fun logError(
        err: Exception,
        msg: String,
        tag: String,
    ) {
        LLog.E(tag, msg + err)
    }

    fun appendAndLogError(
        sb: StringBuilder,
        cause: Throwable,
        tag: String,
        err: Exception,
    ) {
        sb.append(cause)
        LLog.E(tag, sb.toString())
        err.printStackTrace()
    }

    suspend fun IRestrictions.enforceAppInstall(
        polAppsAddOrSet: MutableList<AppPolicy>?,
        polAppsRemove: MutableList<String>?,
    ) {
        enforceAppInstall(
            polAppsAddOrSet,
            polAppsRemove,
            null,
            null
        )
    }

    suspend fun IRestrictions.enforceAppExecution(
        polAppsAddOrSet: MutableList<AppPolicy>?,
        polAppsRemove: MutableList<String>?,
    ) {
        enforceAppExecution(
            polAppsAddOrSet,
            polAppsRemove,
            null,
            null
        )
    }

    suspend fun TooltipPopup.insertRemoteMessage(remoteMessage: RemoteMessage) {
        // Extract data from RemoteMessage
        val messageId = remoteMessage.messageId
            ?: UUID.randomUUID().toString()
        // A message without an "action" key is stored as "nothing", so it never gets a status row.
        val action = remoteMessage.data["action"] ?: "nothing"
        val messageType = remoteMessage.messageType
        // HIGH is stored as 1, NORMAL as 2, and any other priority as 0.
        val priority = when (remoteMessage.priority) {
            RemoteMessage.PRIORITY_HIGH -> 1
            RemoteMessage.PRIORITY_NORMAL -> 2
            else -> 0
        }
        val from = remoteMessage.from
        val senderId = remoteMessage.senderId
        // sentTime is epoch milliseconds, turned into local time using the device's current zone.
        val sentTime = remoteMessage.sentTime.let {
            LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault())
        }

        // Create MessageData entity
        val messageData = MessageData(
            messageId,
            messageType,
            priority,
            from,
            senderId,
            sentTime,
            remoteMessage.ttl,
            action,
            remoteMessage.data["body"]
        )

        // The message row is inserted before the status row that reuses its messageId.
        Trace.execute(mContext as AppDatabase_Impl, `AppsDao_Impl$4`(this, 17, messageData))

        // If action is "msg", create and insert ReceivedMessageStatus
        if (action == "msg") {
            // The status time is when this device stored the message, not sentTime.
            val receivedMessageStatus = ReceivedMessageStatus(
                messageId,
                LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(System.currentTimeMillis()),
                    ZoneId.systemDefault()
                )
            )
            Trace.execute(mContext as AppDatabase_Impl, `AppsDao_Impl$4`(this, 18, receivedMessageStatus))
        }
    }

    // Delete oldest messages beyond limit
    suspend fun TooltipPopup.purgeExcessMessagesAndStatuses(limit: Int): Int {
        // Get the oldest messages beyond the limit
        val query = RoomSQLiteQuery.acquire(
            1,
            "\n        SELECT id\n        FROM MessageData\n        ORDER BY sendTimestamp DESC\n        LIMIT -1 OFFSET ?\n    "
        )
        // The limit is bound as OFFSET, and SQLite treats LIMIT -1 as no cap. Every id after the
        // newest `limit` rows by sendTimestamp is returned, so limit 100 with 130 rows gives 30
        // ids.
        query.bindLong(1, limit.toLong())
        @Suppress("UNCHECKED_CAST")
        val excessMessageIds = Trace.execute(
            mContext as AppDatabase_Impl,
            CancellationSignal(),
            `CloudMessagesDao_Impl$12`(this, query, 2)
        ) as List<String>

        // Delete each excess message and its status by ID
        if (excessMessageIds.isNotEmpty()) {
            for (id in excessMessageIds) {
                // Each id goes through two separate calls, variant 0 then variant 1.
                Trace.execute(mContext as AppDatabase_Impl, `CloudMessagesDao_Impl$9`(this, id, 0))
                Trace.execute(mContext as AppDatabase_Impl, `CloudMessagesDao_Impl$9`(this, id, 1))
            }
        }
        // Returns how many ids were found, which is 0 when the table is within the limit.
        return excessMessageIds.size
    }
}
