/*
 * Serializable wrapper that keeps the per-language AI chat blocking rules in the list named data.
 */
package com.pelmerio.mdm.backoffice.objects

import kotlinx.serialization.Serializable

@Serializable
data class AIChatBlockingRules(
    val data: List<AIChatBlockingRule>
)
