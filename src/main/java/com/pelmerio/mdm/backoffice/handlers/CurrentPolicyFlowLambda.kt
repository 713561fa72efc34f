package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reads the first stored policy configuration from the repository's flow.
 */
class CurrentPolicyFlowLambda {
    /**
     * Takes only the first emission and then stops collecting. Returns null if the flow completes
     * empty.
     */
    suspend operator fun invoke(): PolicyConfig? =
        AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
}
