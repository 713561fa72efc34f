/*
 * Serializable record of one language's text strings for a channel blocking rule; only the updates
 * string is optional and defaults to null.
 */
package com.pelmerio.mdm.backoffice.objects

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBlockingRule(
    val language: String,
    val updates: String? = null,
    val publicChannel: String,
    val followers: String
)
