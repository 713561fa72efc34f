package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.first

/**
 * Takes only the first value the flow emits, which can be null.
 */
suspend fun firewallPolicyConfig(): PolicyConfig? {
    return AppDatabase.policyConfigRepository.getPolicyConfig().first()
}
