/*
 * Forwards policy-config writes and reads to PolicyConfigDao. Reads are a Flow of a nullable
 * PolicyConfig, and policyConfig returns that Flow under a Java getter name.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.PolicyConfigDao
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.Flow

class PolicyConfigRepository(private val policyConfigDao: PolicyConfigDao) {

    suspend fun insert(config: PolicyConfig) {
        policyConfigDao.insert(config)
    }
    fun getPolicyConfig(): Flow<PolicyConfig?> {
        return policyConfigDao.getPolicyConfig()
    }

    @get:JvmName("policyConfigFlow") val policyConfig: Flow<PolicyConfig?> get() = getPolicyConfig()
}
