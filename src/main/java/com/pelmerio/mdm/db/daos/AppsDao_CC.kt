/*
 * Holds helpers around the app database and restriction handling: bit tests on a cache flags
 * integer, a per-entity insert loop, two error loggers, forwarding overloads that pass null for
 * the last two enforcement arguments, and a purge that keeps only the newest messages. The purge
 * first reads the ids beyond the limit and then deletes them, so the read must come before the
 * deletes.
 */
package com.pelmerio.mdm.db.daos

import android.os.CancellationSignal

import androidx.appcompat.widget.TooltipPopup
import androidx.room.RoomSQLiteQuery
import androidx.tracing.Trace

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.handlers.IRestrictions
import com.pelmerio.mdm.db.AppDatabase_Impl
import com.pelmerio.mdm.db.entities.App

import retrofit2.Retrofit

object AppsDao_CC {
    /**
     * Bit 1 set turns disk cache reads off; for example flags 5 gives false here, true for the
     * write check and true for offline-only.
     */
    fun _shouldReadFromDiskCache(flags: Int): Boolean = (flags).and(1) == 0

    fun _shouldWriteToDiskCache(flags: Int): Boolean = (flags).and(2) == 0

    fun _isOfflineOnly(flags: Int): Boolean = (flags).and(4) != 0

    suspend fun Retrofit.Builder.insertAll(entities: List<App>) {
        if (entities.isEmpty()) return
        // Each entity goes through its own Trace.execute call, so the entities are not written as
        // one batch.
        entities.forEach {
            Trace.execute(callFactory as AppDatabase_Impl, `AppsDao_Impl$4`(this, 0, it))
        }
    }

    fun logError(
        err: Exception,
        msg: String,
        tag: String,
    ) {
        // The message and the exception text are joined with no separator between them.
        LLog.E(tag, msg + err)
    }

    fun appendAndLogError(
        sb: StringBuilder,
        cause: Throwable,
        tag: String,
        err: Exception,
    ) {
        // The cause is appended to the caller's builder, which keeps it after this returns; the
        // stack trace printed is err's, not cause's.
        sb.append(cause)
        LLog.E(tag, sb.toString())
        err.printStackTrace()
    }

    suspend fun IRestrictions.enforceAppInstall(
        polAppsAddOrSet: MutableList<AppPolicy>?,
        polAppsRemove: MutableList<String>?,
    ) {
        // Calls the four-argument member overload with null for both trailing arguments; the
        // execution variant below does the same.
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

    // Delete oldest messages beyond limit
    suspend fun TooltipPopup.purgeExcessMessagesAndStatuses(limit: Int): Int {
        // Get the oldest messages beyond the limit
        val query = RoomSQLiteQuery.acquire(
            1,
            "\n        SELECT id\n        FROM MessageData\n        ORDER BY sendTimestamp DESC\n        LIMIT -1 OFFSET ?\n    "
        )
        // Sorting newest first and skipping limit rows leaves the older ones, and in SQLite LIMIT
        // -1 means no cap, so with 120 messages and limit 100 the 20 oldest ids come back, while
        // limit 0 returns every id.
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
                Trace.execute(mContext as AppDatabase_Impl, `CloudMessagesDao_Impl$9`(this, id, 0))
                Trace.execute(mContext as AppDatabase_Impl, `CloudMessagesDao_Impl$9`(this, id, 1))
            }
        }
        // The count of ids found, which is the number of messages passed to the delete calls.
        return excessMessageIds.size
    }
}
