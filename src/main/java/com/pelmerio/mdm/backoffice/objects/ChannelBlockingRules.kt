/*
 * Wraps a list of channel blocking rules as one serializable object, whose list appears under the
 * key "data".
 */
package com.pelmerio.mdm.backoffice.objects

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBlockingRules (
    val data: List<ChannelBlockingRule>
)
