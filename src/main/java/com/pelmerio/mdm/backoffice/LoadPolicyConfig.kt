package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reads the first emission of the policy config flow, and gives null if the flow emits nothing.
 */
suspend fun loadPolicyConfig(): PolicyConfig? = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
