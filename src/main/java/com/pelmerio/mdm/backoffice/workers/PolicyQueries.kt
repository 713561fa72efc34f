package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

internal suspend fun isDebugMode(): Boolean {
    // Only the first emitted status is read, and an empty flow counts as not debug.
    val appStatus = AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().firstOrNull()
    return appStatus?.isDebugModeActive == true
}

internal suspend fun currentPolicy(): PolicyConfig? {
    return withContext(Dispatchers.IO) {
        // Returns null if the flow completes without a policy.
        AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
    }
}
