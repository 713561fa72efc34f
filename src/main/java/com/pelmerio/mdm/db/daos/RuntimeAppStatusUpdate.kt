package com.pelmerio.mdm.db.daos

import androidx.tracing.Trace
import androidx.work.impl.StartStopTokens

import com.pelmerio.mdm.db.AppDatabase_Impl
import com.pelmerio.mdm.db.entities.RuntimeAppStatus

/**
 * The cast fails with ClassCastException if the lock held by tokens is not an AppDatabase_Impl.
 */
class RuntimeAppStatusUpdate(private val tokens: StartStopTokens, private val value: Boolean, private val classId: Int) {

    // classId 0 sets the first flag, any other value sets the second; an existing status keeps its other flag.
    suspend fun update() {
        val currentAppStatus = tokens.currentAppStatus
        val db = tokens.lock as AppDatabase_Impl
        if (classId == 0) {
            if (currentAppStatus != null) {
                // copy with one argument replaces only the first flag and keeps the stored second
                // flag.
                Trace.execute(db, `AppsDao_Impl$4`(tokens, 27, currentAppStatus.copy(value)))
            } else {
                // With no stored status, the flag that is not being set starts as false.
                Trace.execute(db, `AppsDao_Impl$4`(tokens, 27, RuntimeAppStatus(value, false)))
            }
        } else {
            if (currentAppStatus != null) {
                // The first flag is passed back unchanged so that only the second flag changes.
                Trace.execute(db, `AppsDao_Impl$4`(tokens, 27, currentAppStatus.copy(currentAppStatus.component1(), value)))
            } else {
                Trace.execute(db, `AppsDao_Impl$4`(tokens, 27, RuntimeAppStatus(false, value)))
            }
        }
    }
}
