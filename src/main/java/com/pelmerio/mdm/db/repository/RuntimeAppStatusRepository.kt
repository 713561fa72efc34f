/*
 * Passes the current runtime-status Flow, whose value may be null, straight through from the DAO.
 * Each flag setter builds a new RuntimeAppStatusUpdate and suspends on its update().
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.RuntimeAppStatusDao
import com.pelmerio.mdm.db.daos.RuntimeAppStatusUpdate
import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import kotlinx.coroutines.flow.Flow

class RuntimeAppStatusRepository(private val runtimeAppStatusDao: RuntimeAppStatusDao) {
    fun getCurrentAppStatus(): Flow<RuntimeAppStatus?> = runtimeAppStatusDao.getCurrentAppStatus()
    /**
     * Same as updateDebugModeState except for the last argument: 0 here and 1 there.
     */
    suspend fun updateVPNState(active: Boolean) = RuntimeAppStatusUpdate(runtimeAppStatusDao, active, 0).update()
    suspend fun updateDebugModeState(active: Boolean) = RuntimeAppStatusUpdate(runtimeAppStatusDao, active, 1).update()
}
