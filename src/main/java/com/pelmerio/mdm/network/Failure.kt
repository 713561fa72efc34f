/*
 * Represents a failed network result as a NetResponse case, holding a serializable exception and
 * an optional reason.
 */
package com.pelmerio.mdm.network

import java.io.Serializable

data class Failure(
    val exception: Serializable,
    val reason:String?
) : NetResponse()
