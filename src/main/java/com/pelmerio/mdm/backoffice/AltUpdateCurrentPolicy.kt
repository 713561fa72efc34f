/*
 * Reads the first stored policy config, giving null when the flow completes without emitting.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.firstOrNull

suspend fun altUpdateCurrentPolicy(): PolicyConfig? = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
