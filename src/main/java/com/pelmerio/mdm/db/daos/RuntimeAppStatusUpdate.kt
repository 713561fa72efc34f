package com.pelmerio.mdm.db.daos

import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import kotlinx.coroutines.flow.firstOrNull

class RuntimeAppStatusUpdate(private val dao: RuntimeAppStatusDao, private val value: Boolean, private val kind: Int) {

    // kind 0 sets the first flag, any other value sets the second; an existing status keeps its other flag.
    suspend fun update() {
        val currentAppStatus = dao.getCurrentAppStatus().firstOrNull()
        if (kind == 0) {
            if (currentAppStatus != null) {
                // copy with one argument replaces only the first flag and keeps the stored second
                // flag.
                dao.insert(currentAppStatus.copy(value))
            } else {
                // With no stored status, the flag that is not being set starts as false.
                dao.insert(RuntimeAppStatus(value, false))
            }
        } else {
            if (currentAppStatus != null) {
                // The first flag is passed back unchanged so that only the second flag changes.
                dao.insert(currentAppStatus.copy(currentAppStatus.isVPNActive, value))
            } else {
                dao.insert(RuntimeAppStatus(false, value))
            }
        }
    }
}
