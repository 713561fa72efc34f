package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.first

/**
 * Throws if the flow emits nothing, while altUpdateCurrentPolicy returns null.
 */
suspend fun storedPolicyConfig(): PolicyConfig? = AppDatabase.policyConfigRepository.getPolicyConfig().first()
