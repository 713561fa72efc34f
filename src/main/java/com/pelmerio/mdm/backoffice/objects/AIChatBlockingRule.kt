/*
 * Serializable record of one language's text strings for an AI chat blocking rule; the two Meta AI
 * strings may be omitted and default to null.
 */
package com.pelmerio.mdm.backoffice.objects

import kotlinx.serialization.Serializable

@Serializable
data class AIChatBlockingRule(
    val language: String,
    val tapHere: String,
    val chatWithAI: String,
    val metaAI: String? = null,
    val askMetaAIAnything: String? = null
)
