package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.backoffice.workers.PolicyManager
import kotlin.jvm.internal.Ref

/**
 * Recrea el PolicyManager y aplica su configuración; el resultado queda en [wasAllOk].
 */
internal suspend fun altUpdateApplyPolicy(wasAllOk: Ref.BooleanRef) {
    PolicyManager.needsRefresh = true
    PolicyManager.needsRefresh = false
    PolicyManager.instance = PolicyManager()
    val policyManager = PolicyManager.instance ?: PolicyManager()
    // wasAllOk holds only applyConfig's result and overwrites any value the caller set earlier.
    wasAllOk.element = policyManager.applyConfig()
}
